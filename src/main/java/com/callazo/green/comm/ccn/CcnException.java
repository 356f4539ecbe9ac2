package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

/**
 * An error of the CCN communication layer. It stands beside CommException (callers catch both
 * separately), with an optional reason code.
 */
public class CcnException extends CJException
{
    /**
     * Stays 0 unless the constructor with a reason code was used.
     */
    private int reason;

    public CcnException(String msg)
    {
        super(msg);
    }

    public CcnException(String msg, int reason)
    {
        super(msg);
        this.reason = reason;
    }

    public CcnException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public int getReason()
    {
        return reason;
    }
}
