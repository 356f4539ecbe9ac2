package com.callazo.green.common;

/**
 * Thrown when an entry is added to a zip file under a name it already has.
 */
public class ZipEntryAlreadyExistsException extends java.util.zip.ZipException
{
    /**
     * A ZipException, so handlers for ZipException or IOException catch it.
     */
    public ZipEntryAlreadyExistsException(String message)
    {
        super(message);
    }
}
