/*
 * Gives LinePattern the lines of its 8x8 tile, with a key and display name.
 */
package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Rising diagonal lines eight pixels apart.
 */
public class Diagonal extends LinePattern
{
    public static final String key = "24";

    /**
     * Runs bottom-left to top-right, and repeated tiles join the lines corner to corner every 8
     * pixels.
     */
    private static final int[][] LINES = {{0, 7, 7, 0}};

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
        return "diagonal";
    }
}
