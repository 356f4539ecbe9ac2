package com.callazo.green.comm.ccn;

/**
 * An entry of a time schedule table (type 0x614): a period setting (day-of-week flags, override
 * or time of day, by its data type code 80, 81 or 87) with its name, description and value as
 * text. Setting a value keeps it and marks the table changed; the table's save writes it.
 */
public class CcnSchedulePoint implements CcnTableRow
{
    private final CcnTable table;
    private final String name;
    /**
     * Name and data type are fixed when the entry is made; only description and value change.
     */
    private final byte dataType;
    private String description;
    private String value;
    private int units;
    private String lowLimit;
    private String highLimit;
    private int forceLevel;
    private int status;
    private String url;
    private boolean systemMetric;

    public CcnSchedulePoint(CcnTable table, String name, byte dataType, String description, String value)
    {
        this.table = table;
        this.name = name;
        this.dataType = dataType;
        this.description = description;
        this.value = value;
    }

    public CcnTable getTable()
    {
        return table;
    }

    public String getName()
    {
        return name;
    }

    /** Returns the data type code (80 day-of-week flags, 81 override, 87 time of day). */
    public byte getDataType()
    {
        return dataType;
    }

    public int getType()
    {
        return dataType;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        // There is no editability check here. Any call marks the table changed, even with the same
        // text.
        this.description = description;
        if (table != null)
            table.setTableChanged();
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        // The value is kept as text. Without a table, no change is marked.
        this.value = value;
        if (table != null)
            table.setTableChanged();
    }

    public int getUnits()
    {
        return units;
    }

    public void setUnits(int units)
    {
        // Units, limits, status and URL setters do not mark the table changed.
        this.units = units;
    }

    public String getLowLimit()
    {
        return lowLimit;
    }

    public String getHighLimit()
    {
        return highLimit;
    }

    public void setLimits(String lowLimit, String highLimit)
    {
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
    }

    public int getForceLevel()
    {
        return forceLevel;
    }

    public String getStatus()
    {
        return CcnStatus.Status.getStatusText(status);
    }

    public void setStatus(int status, int forceLevel)
    {
        // Both start at 0, the same as CcnPoint.NOT_FORCED.
        this.status = status;
        this.forceLevel = forceLevel;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public boolean isSystemMetric()
    {
        return systemMetric;
    }

    public void setSystemMetric(boolean systemMetric)
    {
        this.systemMetric = systemMetric;
    }

    @Override
    public String toString()
    {
        return name + (table != null ? " of " + table.getName() : "");
    }
}
