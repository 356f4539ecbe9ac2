/*
 * Supplies the lines of LinePattern's 8x8 tile, plus its key and name.
 */
package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Rising diagonal lines four pixels apart.
 */
public class Diagonal2 extends LinePattern
{
    public static final String key = "25";

    /**
     * The corner segments (0,3)-(3,0) and (4,7)-(7,4) meet across tile edges, forming a second
     * diagonal midway between the main ones.
     */
    private static final int[][] LINES = {{0, 3, 3, 0}, {0, 7, 7, 0}, {4, 7, 7, 4}};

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
        return "diagonal2";
    }
}
