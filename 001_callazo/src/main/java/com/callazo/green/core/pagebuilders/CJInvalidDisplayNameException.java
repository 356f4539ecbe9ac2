package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * A display name given for an action set file or view is not valid.
 */
public class CJInvalidDisplayNameException extends CJException
{
    public CJInvalidDisplayNameException(String message)
    {
        super(message);
    }
}
