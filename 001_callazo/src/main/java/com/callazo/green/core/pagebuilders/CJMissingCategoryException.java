package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * An action refers to an action category the system does not have.
 */
public class CJMissingCategoryException extends CJException
{
    public CJMissingCategoryException(String message)
    {
        super(message);
    }
}
