package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;

/**
 * An S-record (Motorola S19) firmware file is invalid or cannot be turned into a module image.
 */
public class SRecordException extends CJException
{
    public SRecordException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure behind the invalid file as the cause.
     */
    public SRecordException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
