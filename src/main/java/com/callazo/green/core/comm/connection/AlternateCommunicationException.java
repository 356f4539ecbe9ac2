package com.callazo.green.core.comm.connection;

/**
 * Signals a connection failure specific to alternate communication; it is a ConnectionException,
 * so callers catching that type also catch this one.
 */
public class AlternateCommunicationException extends ConnectionException
{

    /**
     * Instantiates a new Alternate communication exception.
     *
     * @param message the message
     */
    public AlternateCommunicationException(String message) {
        super(message);
    }

}
