package com.callazo.green.common;

/**
 * Thrown when a zip file has no entry of the name asked for.
 */
public class ZipEntryNotFoundException extends java.util.zip.ZipException
{
    /**
     * A ZipException, so handlers for ZipException or IOException catch it.
     */
    public ZipEntryNotFoundException(String message)
    {
        super(message);
    }
}
