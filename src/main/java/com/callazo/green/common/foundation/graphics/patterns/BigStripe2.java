/*
 * Gives LinePattern its 8x8 tile lines, key and name; the tile is BigStripe's with x and y
 * swapped.
 */
package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Horizontal stripes four pixels high with four pixel gaps.
 */
public class BigStripe2 extends LinePattern
{
    public static final String key = "14";

    /**
     * Rows 0 to 3 span x 0 to 7, and rows 4 to 7 stay background.
     */
    private static final int[][] LINES = {{0, 0, 7, 0}, {0, 1, 7, 1}, {0, 2, 7, 2}, {0, 3, 7, 3}};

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
        return "big stripe2";
    }
}
