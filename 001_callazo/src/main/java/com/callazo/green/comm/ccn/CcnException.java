package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.api.CommException;

/**
 * An error of the CCN communication layer, with the reason code of {@link CommException}.
 */
public class CcnException extends CommException
{
    public CcnException(String msg)
    {
        super(msg, 0);
    }

    public CcnException(String msg, int reason)
    {
        super(msg, reason);
    }

    public CcnException(String msg, Throwable cause)
    {
        super(msg, 0);
        initCause(cause);
    }
}
