package com.callazo.green.builder.userinterface.graphical.wordprocessor;

import java.util.ArrayList;

/**
 * The segments of one wrapped line and the y of the line's bottom edge (below the descent and
 * leading), so the last line of a block tells the block's height.
 */
public class LineInfo extends ArrayList<SegmentInfo>
{
    private final float maximumYPosition;

    /**
     * The value is the line's bottom edge, not its baseline. Segments are added after
     * construction.
     */
    public LineInfo(float maximumYPosition)
    {
        this.maximumYPosition = maximumYPosition;
    }

    public float getMaximumYPosition()
    {
        return maximumYPosition;
    }
}
