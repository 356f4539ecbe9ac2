package com.callazo.salamander.api.equipmentbuilder;

import java.util.Objects;

/**
 * CCN (PIC controller) settings attached to equipment, an ICE or an engineering option in a SAL
 * library: which table and point of the controller a selection writes, the value (data) and its
 * hash, and the controller type and model. Missing values are empty strings.
 */
public class CcnPicProperties
{
    private String picType;
    private String tableType;
    private String tableName;
    private String pointName;
    private String data;
    /**
     * A value carried with the settings, distinct from this object's hashCode().
     */
    private String hashCode;
    private String model;

    /**
     * Every field starts as an empty string.
     */
    public CcnPicProperties()
    {
        this("", "", "", "", "", "", "");
    }

    /**
     * Null arguments become empty strings, so the comparisons below never meet null. Values are
     * not trimmed.
     */
    public CcnPicProperties(String picType, String tableType, String tableName, String pointName, String data, String hashCode, String model)
    {
        this.picType = clean(picType);
        this.tableType = clean(tableType);
        this.tableName = clean(tableName);
        this.pointName = clean(pointName);
        this.data = clean(data);
        this.hashCode = clean(hashCode);
        this.model = clean(model);
    }

    private static String clean(String value)
    {
        return value == null ? "" : value;
    }

    public String getPicType()
    {
        return picType;
    }

    public void setPicType(String picType)
    {
        this.picType = clean(picType);
    }

    public String getTableType()
    {
        return tableType;
    }

    public void setTableType(String tableType)
    {
        this.tableType = clean(tableType);
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = clean(tableName);
    }

    public String getPointName()
    {
        return pointName;
    }

    public void setPointName(String pointName)
    {
        this.pointName = clean(pointName);
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = clean(data);
    }

    public String getHashCode()
    {
        return hashCode;
    }

    public void setHashCode(String hashCode)
    {
        this.hashCode = clean(hashCode);
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = clean(model);
    }

    /**
     * A decision (a value written to the controller) needs both a table and a point.
     */
    public boolean isValidDecision()
    {
        // Only this check trims: a table or point of blanks counts as missing here, but equals
        // compares the untrimmed text.
        return tableName.trim().length() > 0 && pointName.trim().length() > 0;
    }

    /**
     * @param compareValues whether data and hash code must match too; without them two entries
     *                      naming the same table and point of the same controller are equal
     */
    public boolean equals(CcnPicProperties other, boolean compareValues)
    {
        if (other == null)
            return false;
        if (!picType.equals(other.picType) || !tableType.equals(other.tableType) || !tableName.equals(other.tableName)
            || !pointName.equals(other.pointName) || !model.equals(other.model))
            return false;
        // Data and hash code are the only fields compareValues can skip.
        return !compareValues || (data.equals(other.data) && hashCode.equals(other.hashCode));
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CcnPicProperties && equals((CcnPicProperties) o, true);
    }

    @Override
    public int hashCode()
    {
        // Matches equals(Object), which compares values. Two entries equal with compareValues
        // false may still hash differently, so that looser equality cannot key a hash.
        return Objects.hash(picType, tableType, tableName, pointName, data, hashCode, model);
    }

    @Override
    public String toString()
    {
        // Leaves out the hash code field.
        return "CcnPicProperties[picType=" + picType + ", table=" + tableType + ":" + tableName + ", point=" + pointName
               + ", data=" + data + ", model=" + model + "]";
    }
}
