/*
 * Unchecked exception holding only a message, so callers need not declare or catch it.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

public class UsingDeletedLogicItemException extends RuntimeException
{
    public UsingDeletedLogicItemException(String message)
    {
        super(message);
    }
}
