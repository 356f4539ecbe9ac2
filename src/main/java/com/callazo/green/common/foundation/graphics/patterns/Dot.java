/*
 * Supplies LinePattern's 8x8 tile, key and name.
 */
package com.callazo.green.common.foundation.graphics.patterns;

/**
 * One dot in every four by four pixels.
 */
public class Dot extends LinePattern
{
    public static final String key = "31";

    /**
     * Zero-length lines give single pixels at (0,0), (4,0), (0,4) and (4,4), spaced 4 apart in
     * both directions across tiles.
     */
    private static final int[][] LINES = {{0, 0, 0, 0}, {4, 0, 4, 0}, {0, 4, 0, 4}, {4, 4, 4, 4}};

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
        return "dot";
    }
}
