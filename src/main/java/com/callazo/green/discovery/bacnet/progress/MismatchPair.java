/*
 * Holds one compared value as stored in the database and in the module, either as two strings or
 * as two dates, and writes them out as two indented lines.
 */
package com.callazo.green.discovery.bacnet.progress;

import java.util.Date;

public class MismatchPair
{

    /**
     * Empty by default, so a pair built from dates prints empty string values; the string
     * constructor replaces them, with null if given null.
     */
    private String dbString = "";
    private String moduleString = "";

    /**
     * Stay null for a pair built from strings, so buildDateInfo then prints "null" for both.
     */
    private Date dbDate = null;
    private Date moduleDate = null;

    public MismatchPair(String dbValue, String moduleValue)
    {
        this.dbString = dbValue;
        this.moduleString = moduleValue;
    }

    public MismatchPair(Date dbValue, Date moduleValue)
    {
        this.dbDate = dbValue;
        this.moduleDate = moduleValue;
    }

    public String getDbString()
    {
        return dbString;
    }

    public String getModuleString()
    {
        return moduleString;
    }

    public Date getDbDate()
    {
        return dbDate;
    }

    public Date getModuleDate()
    {
        return moduleDate;
    }

    /**
     * With tab "  " and values A and B it appends "  In Database = A" and "  In Module = B", each
     * ending in a newline, and returns the same builder.
     */
    public StringBuilder buildStringInfo(String tab, StringBuilder sb)
    {
        sb.append(tab);
        sb.append("In Database = ").append(dbString).append("\n");
        sb.append(tab).append("In Module = ").append(moduleString).append("\n");

        return sb;
    }

    public StringBuilder buildDateInfo(String tab, StringBuilder sb)
    {
        sb.append(tab);
        sb.append("In Database = ").append(dbDate).append("\n");
        sb.append(tab).append("In Module = ").append(moduleDate).append("\n");

        return sb;
    }

}
