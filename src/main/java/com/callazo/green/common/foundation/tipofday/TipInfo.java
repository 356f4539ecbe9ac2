package com.callazo.green.common.foundation.tipofday;

/**
 * One tip read from a tip file, known by the name of its entry in that file.
 */
public abstract class TipInfo
{
    private final String tipEntryName;

    protected TipInfo(String tipEntryName)
    {
        // The entry name is also what toString returns.
        this.tipEntryName = tipEntryName;
    }

    public String getTipEntryName()
    {
        return tipEntryName;
    }

    public String toString()
    {
        return tipEntryName;
    }
}
