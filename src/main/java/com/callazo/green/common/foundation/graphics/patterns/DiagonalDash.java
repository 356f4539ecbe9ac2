package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Short rising diagonal dashes, offset from row to row.
 */
public class DiagonalDash extends LinePattern
{
    public static final String key = "6";

    /**
     * One segment in the top left quarter and one in the bottom right, both along x + y = 3 modulo
     * 8.
     */
    private static final int[][] LINES = {{0, 3, 3, 0}, {4, 7, 7, 4}};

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
        return "diagonal dash";
    }
}
