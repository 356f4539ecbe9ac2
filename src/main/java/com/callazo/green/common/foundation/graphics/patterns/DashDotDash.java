/*
 * Builds a one pixel wide AWT stroke that repeats a long dash, a gap, a one pixel dot and another
 * gap.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * A dash dot dash line: long dashes separated by one dot.
 */
public class DashDotDash extends Dash
{
    public static String key = "3";
    /**
     * These fields hide the ones in Dash, so getStroke reads dash 12 and gap 4, giving a 12, 4, 1,
     * 4 cycle.
     */
    protected int dash = 12;
    protected int gap = 4;

    public Stroke getStroke()
    {
        return new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[] {dash, gap, 1, gap}, 1);
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return "dash dot dash";
    }
}
