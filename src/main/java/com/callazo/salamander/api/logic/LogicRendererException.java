package com.callazo.salamander.api.logic;

/**
 * A change requested through the logic renderer API was rejected (bad property value, unknown
 * expression or value set, ...). The message is meant for the user.
 */
public class LogicRendererException extends Exception
{
    /**
     * Use when there is no underlying failure to keep as the cause.
     */
    public LogicRendererException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause while the message stays meant for the user.
     */
    public LogicRendererException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
