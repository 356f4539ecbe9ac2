/*
 * Communication error with error number 4004 and the caller's detail text.
 */
package com.callazo.green.commbase.api;

public class CommNoProtocolException extends CommException
{
    public  CommNoProtocolException(String addinftext)
    {
        super(4004, addinftext);
    }
}
