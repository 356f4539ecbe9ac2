package com.callazo.green.common;

import java.util.Date;
import java.util.Objects;

/**
 * The lock a program holds on a system database (a row of the CJ_LOCK table): which run mode of
 * which system took it, and when. Two locks are equal when all three match.
 */
public class DBLock
{
    private final String runmode;
    private final String systemId;
    /**
     * Milliseconds since the epoch.
     */
    private final long lockTime;

    public DBLock(String runmode, String systemId, long lockTime)
    {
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

    /** Milliseconds since the epoch. */
    public long getLockTime()
    {
        return lockTime;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof DBLock))
            return false;
        DBLock that = (DBLock) o;
        // Same system and run mode with another time is another lock. Null run mode or system id
        // compare equal to null.
        return lockTime == that.lockTime && Objects.equals(runmode, that.runmode) && Objects.equals(systemId, that.systemId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(runmode, systemId, lockTime);
    }

    @Override
    public String toString()
    {
        // Date prints the time in this JVM's default zone.
        return runmode + " of system " + systemId + " since " + new Date(lockTime);
    }
}
