/*
 * Declares creating and restoring a backup of the CCN controller at an address; restoring returns
 * a list of per-point differences.
 */
package com.callazo.green.ccn.backup;

import com.callazo.green.comm.ccn.CcnAddress;

import java.util.List;

public interface CcnBackupAndRestore
{
    public void createBackup(CcnAddress address) throws CcnBackupException;

    public List<CcnRestoreResult> restoreBackup(CcnAddress address) throws CcnBackupException;

    public boolean isRestorable(CcnAddress address);
}
