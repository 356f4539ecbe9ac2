/*
 * Wraps a CJException as a communication failure with error number 4004, keeping the cause and
 * appending its message.
 */
package com.callazo.green.commbase.api;

import com.callazo.green.common.CJException;

public class CommDeadException extends CommException
{
    private Exception original;

    public CommDeadException(String additionalInfo, CJException ex)
    {
        super(4004, additionalInfo);
        original = ex;
    }

    public final Exception getOriginal()
    {
        return original;
    }

    @Override
    public String getMessage()
    {
        // Without a cause, for example when ex is null, only the base message is returned.
        if (original != null)
            return super.getMessage() + ": " + original.getMessage();
        return super.getMessage();
    }
}
