/*
 * Gives LinePattern its 8x8 tile lines, key and display name.
 */
package com.callazo.green.common.foundation.graphics.patterns;

/**
 * One foreground row in every eight.
 */
public class HorizontalStripe extends LinePattern
{
    public static final String key = "16";

    /**
     * Row 0 spans x 0 to 7, and rows 1 to 7 stay background.
     */
    private static final int[][] LINES = {{0, 0, 7, 0}};

    protected int[][] getLines()
    {
        return LINES;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return "horizontal stripe";
    }
}
