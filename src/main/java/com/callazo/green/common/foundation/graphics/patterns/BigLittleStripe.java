package com.callazo.green.common.foundation.graphics.patterns;

/**
 * A three pixel wide vertical stripe and a one pixel wide one in each tile.
 */
public class BigLittleStripe extends LinePattern
{
    public static final String key = "10";

    /**
     * Columns 0 to 2 form the big stripe and column 5 the little one; the rest stays background.
     */
    private static final int[][] LINES = {{0, 0, 0, 7}, {1, 0, 1, 7}, {2, 0, 2, 7}, {5, 0, 5, 7}};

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
        return "big little stripe";
    }
}
