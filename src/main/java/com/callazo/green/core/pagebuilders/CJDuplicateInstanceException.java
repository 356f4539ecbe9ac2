package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;

/**
 * A value (reference name, action instance) is already used where it must be unique.
 */
public class CJDuplicateInstanceException extends CJDataValueException
{
    /**
     * Handlers of CJDataValueException also catch this one.
     */
    public CJDuplicateInstanceException(String message)
    {
        super(message);
    }
}
