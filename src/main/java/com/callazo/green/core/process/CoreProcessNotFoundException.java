package com.callazo.green.core.process;

import com.callazo.green.common.CJException;

/**
 * No command class or script of the given name was found on the process path.
 */
public class CoreProcessNotFoundException extends CJException
{
    /**
     * Carries the message only, with no cause.
     */
    public CoreProcessNotFoundException(String message)
    {
        super(message);
    }
}
