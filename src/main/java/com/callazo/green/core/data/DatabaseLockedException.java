/*
 * Reports a locked database, keeping the run mode, system id and lock time both in the message and
 * as fields the getters return unchanged.
 */
package com.callazo.green.core.data;

import java.util.Date;

/**
 * Raised when a database is locked by another program (run mode) or another system.
 */
public class DatabaseLockedException extends CoreDatabaseException
{
    private final String runmode;
    private final String systemId;
    private final Date lockTime;

    public DatabaseLockedException(final String runmode, final String systemId, final Date lockTime)
    {
        // String concatenation prints a null run mode, system id or lock time as "null" instead of
        // failing.
        super("The database is locked by " + runmode + " for system " + systemId + " since " + lockTime);
        this.runmode = runmode;
        this.systemId = systemId;
        this.lockTime = lockTime;
    }

    public String getRunmode()
    {
        return runmode;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public Date getLockTime()
    {
        return lockTime;
    }
}
