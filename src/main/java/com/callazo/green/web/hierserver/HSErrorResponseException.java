/*
 * Validation failure for an unusable reply from the other server, or an operator that cannot be
 * serialized.
 */
package com.callazo.green.web.hierserver;

public class HSErrorResponseException extends HSValidationException
{
    public HSErrorResponseException(String hsMessage, String host)
    {
        super(hsMessage, host);
    }
}
