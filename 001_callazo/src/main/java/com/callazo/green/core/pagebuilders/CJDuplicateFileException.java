package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * An action set file of the same name is already present.
 */
public class CJDuplicateFileException extends CJException
{
    public CJDuplicateFileException(String message)
    {
        super(message);
    }
}
