/*
 * General CJException subtype for the CJX layer, carrying a message and an optional cause.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJException;

public class CjxException extends CJException {
	public CjxException(String msg) {
		super(msg);
	}

	public CjxException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
