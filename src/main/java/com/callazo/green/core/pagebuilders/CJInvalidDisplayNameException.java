package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;

/**
 * A display name given for an action set file or view is not valid.
 */
public class CJInvalidDisplayNameException extends CJDataValueException
{
    /**
     * The message is passed unchanged to CJDataValueException.
     */
    public CJInvalidDisplayNameException(String message)
    {
        super(message);
    }
}
