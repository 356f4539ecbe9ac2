/*
 * Holds a dbid and level with getters; fields are package-private.
 */
package com.callazo.green.core.event;

public class DbidLevelBean
{
    long dbid;
    int level;

    public long getDbid()
    {
        return dbid;
    }

    public int getLevel()
    {
        return level;
    }
}
