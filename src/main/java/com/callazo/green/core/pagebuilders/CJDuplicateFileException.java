package com.callazo.green.core.pagebuilders;

/**
 * An action set file of the same name is already present.
 */
public class CJDuplicateFileException extends CJInvalidFileException
{
    /**
     * Handlers of CJInvalidFileException also catch this one.
     */
    public CJDuplicateFileException(String message)
    {
        super(message);
    }
}
