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
     * Without an explicit cause, getCause returns null, so code that walks a chain of causes stops
     * at this exception.
     */
    @Override
    public Throwable getCause()
    {
        // without an explicit cause null is returned
        return this.cause;
    }
}
