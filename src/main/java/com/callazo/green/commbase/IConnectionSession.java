package com.callazo.green.commbase;

/**
 * A Connection Session interface for app specific connection session data.
 */
public interface IConnectionSession
{
    /**
     * Resets the session data.
     */
    public void reset();
}
