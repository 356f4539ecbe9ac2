/*
 * Checked exception carrying only a message; it has no constructor that takes a cause.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors;

public class UnknownLabelGroupException extends Exception
{
    public UnknownLabelGroupException(final String message)
    {
        super(message);
    }
}
