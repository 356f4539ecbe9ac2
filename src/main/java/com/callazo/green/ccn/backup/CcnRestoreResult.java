package com.callazo.green.ccn.backup;

/**
 * interface, intended to hold information about a differences between current CCN value and value
 * in its backup.
 * Exposes all data as Strings: the CCN coordinate (table name, point name) coupled with old and current values.
 */
public interface CcnRestoreResult
{
    /**
     * Together with getPointName, this names the CCN point the result refers to.
     */
    public String getTableName();

    public String getPointName();

    /**
     * The from and to values are plain Strings, so they compare as text, not as numbers.
     */
    public String getFromValue();

    public String getToValue();
}
