/*
 * Supplies the lines of LinePattern's 8x8 tile, plus its key and name.
 */
package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Rising diagonal lines two pixels thick, eight pixels apart.
 */
public class Diagonal3 extends LinePattern
{
    public static final String key = "26";

    /**
     * The lines cover x+y equal to 7 and 6; the (7,7) dot has x+y 14, repeats as 6, and closes the
     * inner line at the corner.
     */
    private static final int[][] LINES = {{0, 7, 7, 0}, {0, 6, 6, 0}, {7, 7, 7, 7}};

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
        return "diagonal3";
    }
}
