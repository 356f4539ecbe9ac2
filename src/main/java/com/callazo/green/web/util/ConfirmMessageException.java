/*
 * NotifyUserException subtype whose constructors pass the key, optional parameters and resource
 * straight to the parent.
 */
package com.callazo.green.web.util;

public class ConfirmMessageException extends NotifyUserException
{
    public ConfirmMessageException(String key)
    {
        super(key);
    }

    public ConfirmMessageException(String key, Object[] params)
    {
        super(key, params);
    }

    public ConfirmMessageException(String key, Object[] params, String resource)
    {
        super(key, params, resource);
    }
}
