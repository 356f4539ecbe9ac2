package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Brick wall: rows of bricks four pixels high, each row's joints shifted by half a brick.
 */
public class Brick extends LinePattern
{
    public static final String key = "29";

    /**
     * Mortar rows 0 and 4. The joint is column 0 in rows 1 to 3 and column 4 in rows 5 to 7.
     */
    private static final int[][] LINES = {{0, 0, 7, 0}, {0, 1, 0, 3}, {0, 4, 7, 4}, {4, 5, 4, 7}};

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
        return "brick";
    }
}
