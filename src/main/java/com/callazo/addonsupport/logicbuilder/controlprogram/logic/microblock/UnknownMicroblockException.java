/*
 * Checked exception with constructors for a message alone or a message with an underlying cause to
 * chain.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock;

public class UnknownMicroblockException extends Exception
{
    public UnknownMicroblockException(String message)
    {
        super(message);
    }

    public UnknownMicroblockException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
