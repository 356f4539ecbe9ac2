package com.callazo.green.core.comm.bbmd;

/**
 * A line of a BDT (broadcast distribution table) file that could not be read, with the reason.
 */
public class BdtError
{
    private final int lineIndex;
    private final String message;

    public BdtError(int lineIndex, String message)
    {
        this.lineIndex = lineIndex;
        this.message = message;
    }

    public int getLineNumber()
    {
        return lineIndex;
    }

    public String getError()
    {
        return message;
    }

    /**
     * Gives only the message; callers read the line number through getLineNumber.
     */
    public String toString()
    {
        return message;
    }
}
