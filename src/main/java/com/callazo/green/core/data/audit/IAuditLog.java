package com.callazo.green.core.data.audit;

import java.util.Date;
import java.util.List;

/**
 * A place audit log entries are written to (database, file, console); see AuditLog.
 */
public interface IAuditLog
{
    /**
     * Writes one entry.
     *
     * @param dateStamp     when the change was made
     * @param operator      who made it
     * @param fullPath      the path of the node changed
     * @param displayName   the display name of the node changed
     * @param contd         true when the entry continues the previous one
     * @param summary       what was done
     * @param changeDetails lines (String) of detail
     * @param changeReason  why, as the operator gave it
     */
    public void writeToConsumer(Date dateStamp, String operator, String fullPath, String displayName, boolean contd,
                                String summary, List changeDetails, String changeReason) throws AuditLogException;

    /**
     * Stops writing; releases what the log holds.
     */
    public void stop();
}
