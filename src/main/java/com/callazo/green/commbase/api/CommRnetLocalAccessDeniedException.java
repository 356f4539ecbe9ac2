/*
 * Communication error with error number 4019 and the caller's detail text.
 */
package com.callazo.green.commbase.api;

public class CommRnetLocalAccessDeniedException extends CommException {
	public CommRnetLocalAccessDeniedException(String addinftext) {
		super(4019, addinftext);

	}
}
