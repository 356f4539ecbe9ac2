package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;

/**
 * A reference name given for an action set file or view is not valid.
 */
public class CJInvalidReferenceNameException extends CJDataValueException
{
    /**
     * Caught along with other CJDataValueException failures.
     */
    public CJInvalidReferenceNameException(String message)
    {
        super(message);
    }
}
