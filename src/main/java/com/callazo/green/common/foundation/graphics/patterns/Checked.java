/*
 * Hands LinePattern an 8x8 tile of single dots, each drawn as a zero-length line, together with
 * the key and display name.
 */
package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Single pixel checkerboard.
 */
public class Checked extends LinePattern
{
    public static final String key = "2";

    /**
     * Dots sit where x plus y is even: even columns on even rows and odd columns on odd rows, four
     * per row and 32 in all.
     */
    private static final int[][] LINES = {{0, 0, 0, 0}, {2, 0, 2, 0}, {4, 0, 4, 0}, {6, 0, 6, 0}, {1, 1, 1, 1}, {3, 1, 3, 1}, {5, 1, 5, 1}, {7, 1, 7, 1}, {0, 2, 0, 2}, {2, 2, 2, 2}, {4, 2, 4, 2}, {6, 2, 6, 2}, {1, 3, 1, 3}, {3, 3, 3, 3}, {5, 3, 5, 3}, {7, 3, 7, 3}, {0, 4, 0, 4}, {2, 4, 2, 4}, {4, 4, 4, 4}, {6, 4, 6, 4}, {1, 5, 1, 5}, {3, 5, 3, 5}, {5, 5, 5, 5}, {7, 5, 7, 5}, {0, 6, 0, 6}, {2, 6, 2, 6}, {4, 6, 4, 6}, {6, 6, 6, 6}, {1, 7, 1, 7}, {3, 7, 3, 7}, {5, 7, 5, 7}, {7, 7, 7, 7}};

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
        return "checked";
    }
}
