package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

/**
 * Thrown when dialling or hanging up the RAS connection for reporting actions fails; the error number is the negative dial result.
 */
public class DialManagerException extends CJException
{
    public DialManagerException()
    {
        super();
    }

    public DialManagerException(String msg)
    {
        super(msg);
    }

    public DialManagerException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * errorNumber is passed to CJException along with the message.
     */
    public DialManagerException(int errorNumber, String msg)
    {
        super(errorNumber, msg);
    }
}
