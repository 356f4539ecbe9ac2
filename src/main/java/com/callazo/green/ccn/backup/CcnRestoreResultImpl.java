package com.callazo.green.ccn.backup;

/**
 * The change a restore made to one point: the table and point, the value found in the device and
 * the value written from the backup.
 */
public class CcnRestoreResultImpl implements CcnRestoreResult
{
    /**
     * All fields are final, so a result never changes after it is built.
     */
    private final String tableName;
    private final String pointName;
    private final String fromValue;
    private final String toValue;

    public CcnRestoreResultImpl(String tableName, String pointName, String fromValue, String toValue)
    {
        this.tableName = tableName;
        this.pointName = pointName;
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getPointName()
    {
        return pointName;
    }

    public String getFromValue()
    {
        return fromValue;
    }

    public String getToValue()
    {
        return toValue;
    }

    @Override
    public String toString()
    {
        // Example: "TBL.PT: 1 -> 2". A null value prints as "null".
        return tableName + "." + pointName + ": " + fromValue + " -> " + toValue;
    }
}
