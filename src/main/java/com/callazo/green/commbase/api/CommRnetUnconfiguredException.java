/*
 * Communication error with error number 4025 and the caller's detail text.
 */
package com.callazo.green.commbase.api;

public class CommRnetUnconfiguredException extends CommException {

    public CommRnetUnconfiguredException(String addinftext)
    {
        super(4025, addinftext);
    }
}
