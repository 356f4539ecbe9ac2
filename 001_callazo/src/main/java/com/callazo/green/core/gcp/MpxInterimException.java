package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.core.download.api.NetworkFailureDetail;

public class MpxInterimException extends CJException
{

    private NetworkFailureDetail detail;
    private Throwable cause;

    public MpxInterimException(NetworkFailureDetail detail)
    {
        // An empty message is used; callers get the failure information from getDetail.
        super("");
        this.detail = detail;
    }

    public MpxInterimException(NetworkFailureDetail detail, String description)
    {
        super(description);
        this.detail = detail;
    }

    public MpxInterimException(NetworkFailureDetail detail, Throwable cause)
    {
        super("");
        this.detail = detail;
        this.cause = cause;
    }

    public NetworkFailureDetail getDetail()
    {
        return this.detail;
    }

    /**
     * Without an explicit cause, this exception is reported as its own cause, so code that walks a
     * chain of causes needs to stop when getCause returns the same object.
     */
    @Override
    public Throwable getCause()
    {
        // without an explicit cause this exception is reported as its own cause
        return this.cause == null ? this : this.cause;
    }
}
