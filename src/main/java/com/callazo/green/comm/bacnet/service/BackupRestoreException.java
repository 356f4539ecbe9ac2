package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJException;

/**
 * Failure of a BACnet backup or restore of a device (see BACnetBackupRestore).
 */
public class BackupRestoreException extends CJException
{
    public BackupRestoreException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays available.
     */
    public BackupRestoreException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
