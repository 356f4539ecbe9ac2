package com.callazo.green.core.process;

import com.callazo.green.common.CJException;

/**
 * A shell process could not be made: recursion too deep, no permission or licence, a command
 * disabled, or a command class or script that cannot be instantiated.
 */
public class CoreProcessCreationException extends CJException
{
    /**
     * Only a message is kept, with no cause.
     */
    public CoreProcessCreationException(String message)
    {
        super(message);
    }
}
