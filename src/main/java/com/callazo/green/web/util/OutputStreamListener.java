package com.callazo.green.web.util;

/**
 * An interface for receiving notification of the reading of bytes from an output stream
 */
public

interface OutputStreamListener
{
    /**
     * Indicates the beginning of the transmission
     */
    public void startListening();

    /**
     * Indicates number of bytes read since last fileBytesRead value
     */
    public void bytesRead(int fileBytesRead);

    /**
     * Indicates that a fatal error has occurred
     */
    public void error(String message);

    /**
     * Indicates the end of transmission has been reached
     */
    public void done();
}
