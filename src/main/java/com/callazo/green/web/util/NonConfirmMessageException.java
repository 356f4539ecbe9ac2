/*
 * Carries a message key, optional parameters and an optional resource name straight to
 * NotifyUserException and adds no state, so its text resolves the same way, from "StaticText" when
 * no resource is given.
 */
package com.callazo.green.web.util;

/**
 * A {@link NotifyUserException} whose message needs no confirmation.
 */
public class NonConfirmMessageException extends NotifyUserException
{
    public NonConfirmMessageException(String key)
    {
        super(key);
    }

    public NonConfirmMessageException(String key, Object[] params)
    {
        super(key, params);
    }

    public NonConfirmMessageException(String key, Object[] params, String resource)
    {
        super(key, params, resource);
    }
}
