/*
 * Records one finding of an integrity tool: a description, one of three severity constants,
 * whether it may be auto-fixed, and tool data that only the creating tool interprets. A fixing
 * tool casts that data back and fills in the resolution, which starts null; toString returns the
 * description.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.Constant;

public class Problem
{
    public static Constant WARNING = new Constant("Warning");
    public static Constant ERROR = new Constant("Error");
    public static Constant CRITICAL_ERROR = new Constant("Critical Error");


    private String description;

    private Constant severity;
    private boolean fixable;
    /**
     * Depending on the creator, this may be a node, a tool-private record, a session or a plain
     * string.
     */
    private Object toolData;
    private String resolution = null;

    public Problem(String description, Constant severity, boolean fixable, Object toolData)
    {
        this.description = description;
        this.severity = severity;
        this.fixable = fixable;
        this.toolData = toolData;
    }

    public String getDescription()
    {
        return description;
    }

    public String getResolution()
    {
        return resolution;
    }

    public void setResolution(String resolution)
    {
        this.resolution = resolution;
    }

    public Constant getSeverity()
    {
        return severity;
    }

    public boolean isFixable()
    {
        return fixable;
    }

    public Object getToolData()
    {
        return toolData;
    }


    public String toString()
    {
        return description;
    }
}
