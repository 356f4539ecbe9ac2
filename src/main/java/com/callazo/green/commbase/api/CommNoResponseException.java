/*
 * Communication failure with error number 4004 that carries the caller's detail text; the reason
 * stays 0.
 */
package com.callazo.green.commbase.api;

public class CommNoResponseException extends CommException
{
    public  CommNoResponseException(String addinftext)
    {
        super(4004, addinftext);
    }
}
