/*
 * Gives LinePattern the lines of its 8x8 tile, along with the key and display name that identify
 * this pattern.
 */
package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Vertical stripes four pixels wide with four pixel gaps.
 */
public class BigStripe extends LinePattern
{
    public static final String key = "9";

    /**
     * Columns 0 to 3 run the full tile height and columns 4 to 7 stay background.
     */
    private static final int[][] LINES = {{0, 0, 0, 7}, {1, 0, 1, 7}, {2, 0, 2, 7}, {3, 0, 3, 7}};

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
        return "big stripe";
    }
}
