package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Stripes two rows thick, one in every eight rows.
 */
public class HorizontalStripe2 extends LinePattern
{
    public static final String key = "17";

    /**
     * Rows 7 and 0 meet when tiled, giving one two-row stripe across the tile edge.
     */
    private static final int[][] LINES = {{0, 0, 7, 0}, {0, 7, 7, 7}};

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
        return "horizontal stripe2";
    }
}
