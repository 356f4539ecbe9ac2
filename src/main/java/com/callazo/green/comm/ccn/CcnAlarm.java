package com.callazo.green.comm.ccn;

/**
 * One entry of the alarm history table (type 0x43) of a CCN device: who raised it, of what type,
 * level and source, when, its texts, and the variable with its value and the limit it exceeded.
 */
public class CcnAlarm
{
    /** Name of the device that raised the alarm. */
    private String deviceName;
    /** True for a return to normal. */
    private boolean returnFlag;
    /** 0 for an alarm, otherwise an alert. */
    private int alarmType;
    /** Level 0 to 7. */
    private int alarmLevel;
    /** Source number. */
    private int alarmSource;
    /** Time of the alarm as the device gives it. */
    private String time;
    /** Date of the alarm as the device gives it. */
    private String date;
    /** Custom text, with placeholders #1 to #4; empty if none. */
    private String customText;
    /** Number of the indexed text, 0 if none. */
    private int indexedText;
    /** Value of the variable. */
    private float value;
    /** Limit the value exceeded. */
    private float exceededLimit;
    /** Name of the variable. */
    private String variableName;
    /** Name of the table holding the variable. */
    private String tableName;
    /** Units code of the value. */
    private int units;
    /** Number of integer digits of the value. */
    private int magnitude;
    /** Number of decimal digits of the value. */
    private int precision;
    /** True if the value is discrete. */
    private boolean discrete;
    /** Discrete value number, for discrete values. */
    private int discreteValue;

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceNameValue)
    {
        this.deviceName = deviceNameValue;
    }

    /**
     * True for a return to normal, false for a new alarm or alert.
     */
    public boolean isReturn()
    {
        return returnFlag;
    }

    public void setReturn(boolean returnValue)
    {
        this.returnFlag = returnValue;
    }

    /**
     * 0 means an alarm; any other value means an alert.
     */
    public int getAlarmType()
    {
        return alarmType;
    }

    public void setAlarmType(int alarmTypeValue)
    {
        this.alarmType = alarmTypeValue;
    }

    public int getAlarmLevel()
    {
        return alarmLevel;
    }

    public void setAlarmLevel(int alarmLevelValue)
    {
        this.alarmLevel = alarmLevelValue;
    }

    public int getAlarmSource()
    {
        return alarmSource;
    }

    public void setAlarmSource(int alarmSourceValue)
    {
        this.alarmSource = alarmSourceValue;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String timeValue)
    {
        this.time = timeValue;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String dateValue)
    {
        this.date = dateValue;
    }

    public String getCustomText()
    {
        return customText;
    }

    public void setCustomText(String customTextValue)
    {
        this.customText = customTextValue;
    }

    public int getIndexedText()
    {
        return indexedText;
    }

    public void setIndexedText(int indexedTextValue)
    {
        this.indexedText = indexedTextValue;
    }

    public float getValue()
    {
        return value;
    }

    public void setValue(float valueValue)
    {
        this.value = valueValue;
    }

    public float getExceededLimit()
    {
        return exceededLimit;
    }

    public void setExceededLimit(float exceededLimitValue)
    {
        this.exceededLimit = exceededLimitValue;
    }

    public String getVariableName()
    {
        return variableName;
    }

    public void setVariableName(String variableNameValue)
    {
        this.variableName = variableNameValue;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableNameValue)
    {
        this.tableName = tableNameValue;
    }

    public int getUnits()
    {
        return units;
    }

    public void setUnits(int unitsValue)
    {
        this.units = unitsValue;
    }

    public int getMagnitude()
    {
        return magnitude;
    }

    public void setMagnitude(int magnitudeValue)
    {
        this.magnitude = magnitudeValue;
    }

    public int getPrecision()
    {
        return precision;
    }

    public void setPrecision(int precisionValue)
    {
        this.precision = precisionValue;
    }

    public boolean isDiscrete()
    {
        return discrete;
    }

    /**
     * Overloaded with setDiscrete(int): a boolean sets the discrete flag, an int sets the discrete
     * value number, so a literal 1 goes to the value, not the flag.
     */
    public void setDiscrete(boolean discreteValue)
    {
        this.discrete = discreteValue;
    }

    /**
     * Returns the discrete value number, not the flag; the flag is read with isDiscrete.
     */
    public int getDiscrete()
    {
        return discreteValue;
    }

    /**
     * The parameter has the field's name, so the field must be reached through this.
     */
    public void setDiscrete(int discreteValue)
    {
        this.discreteValue = discreteValue;
    }

    @Override
    public String toString()
    {
        // Only device, variable, date and time are printed, so two alarms that differ in level,
        // type or value can print alike.
        return "CcnAlarm[" + deviceName + " " + variableName + " " + date + " " + time + "]";
    }
}
