package com.callazo.green.core.services;

import com.callazo.green.common.CJException;

/**
 * A time synchronization cannot be done for the chosen location (wrong tree, comm disabled,
 * time sync off for the site, connection down).
 */
public class TimeSyncException extends CJException
{
    public TimeSyncException(String message)
    {
        super(message);
    }

    /**
     * Carries the failure that made the synchronization impossible as the cause.
     */
    public TimeSyncException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
