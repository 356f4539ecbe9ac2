package com.callazo.green.common;

/**
 * Holds a message broadcast to a user session until the session's page fetches it. A new
 * message replaces one not yet fetched.
 */
public class BroadcastManager
{
    private String message;

    public synchronized void setBroadcastMessage(String message)
    {
        this.message = message;
    }

    /**
     * Null means no message is waiting.
     */
    public synchronized boolean hasBroadcastMessage()
    {
        return message != null;
    }

    /**
     * Reading does not clear the message. Until clearBroadcastMessage is called, every fetch
     * returns it again.
     */
    public synchronized String getBroadcastMessage()
    {
        return message;
    }

    public synchronized void clearBroadcastMessage()
    {
        message = null;
    }
}
