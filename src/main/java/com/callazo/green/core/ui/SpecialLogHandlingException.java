/*
 * Subclass of CJException that only passes a message and a cause to its parent.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;

public class SpecialLogHandlingException extends CJException
{
    public SpecialLogHandlingException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
