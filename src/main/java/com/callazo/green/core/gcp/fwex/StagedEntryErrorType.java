/*
 * Error kinds reported for staged entries, each flagged recoverable or not. The key is the ordinal
 * as text (INVALID_KEY gives "2"), and StagedEntryStatus looks kinds up by that ordinal.
 */
package com.callazo.green.core.gcp.fwex;

public enum StagedEntryErrorType
{
    NO_ERROR(true),
    INVALID_MD5(true),
    INVALID_KEY(false),
    INVALID_BUNDLE(false),
    UNKNOWN_FILE(true),
    UNEXPECTED_FILE_ERROR(false);

    private final boolean recoverable;

    StagedEntryErrorType(final boolean recoverable)
    {
        this.recoverable = recoverable;
    }

    public boolean isRecoverableError()
    {
        return recoverable;
    }

    public String getKey()
    {
        return String.valueOf(this.ordinal());
    }

}
