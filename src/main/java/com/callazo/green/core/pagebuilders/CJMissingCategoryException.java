package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;

/**
 * An action refers to an action category the system does not have.
 */
public class CJMissingCategoryException extends CJDataValueException
{
    /**
     * A CJDataValueException subtype, passed the message as given.
     */
    public CJMissingCategoryException(String message)
    {
        super(message);
    }
}
