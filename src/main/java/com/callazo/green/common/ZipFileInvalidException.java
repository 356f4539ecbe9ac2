package com.callazo.green.common;

/**
 * Thrown when a zip file fails its check, e.g. an entry whose CRC does not match.
 */
public class ZipFileInvalidException extends java.util.zip.ZipException
{
    /**
     * A ZipException, so handlers for ZipException or IOException catch it.
     */
    public ZipFileInvalidException(String message)
    {
        super(message);
    }
}
