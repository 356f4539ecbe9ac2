package com.callazo.logicbuilder.foundation;

import java.awt.Color;

/**
 * Enumeration of the error levels available
 * <Pre> 0 None
 *       1 Warning
 *       2 Fatal
 * </pre>
 * <P>Each level has a display name, a severity and a color. Invoking the getSeverity
 * method on a given ErrorLevel returns its severity.
 */
public enum ErrorLevel
{
   NONE("None",         0, Color.white),
   WARNING("Warning",   1, Color.yellow),
   FATAL("Fatal",       2, Color.red) ;

    /**
     * Fixed per constant; ordinal order matches severity order, which ErrorList.sort relies on
     * through compareTo.
     */
    private String type;
    private int severity;
    private Color color;

    ErrorLevel(String type, int severity, Color color)
    {
        this.type = type;
        this.severity = severity;
        this.color = color;
    }

    public String toString()
    {
        return type;
    }

    public int getSeverity()
    {
        return severity;
    }

    public Color getColor()
    {
        return color;
    }

    /**
     * Given 2 error levels, return the one that is the most severe; on a tie the second is returned
     * @param errorLevel1 the first
     * @param errorLevel2 the second
     * @return the one whose severity is greater
     */
    public static ErrorLevel getMostSevereErrorLevel(ErrorLevel errorLevel1, ErrorLevel errorLevel2)
    {
        // Throws NullPointerException if either argument is null.
        if (errorLevel1.severity > errorLevel2.severity)
            return errorLevel1;
        else
            return errorLevel2;
    }
}
