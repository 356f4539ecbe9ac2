package com.callazo.green.builder.userinterface.graphical.wordprocessor;

import java.awt.font.TextLayout;

/**
 * A run of text laid out on one line: its layout and where to draw it (x from the line's left
 * edge, y at the baseline, both from the top left of the text block).
 */
public class SegmentInfo
{
    private final TextLayout layout;
    private final float xPosition;
    private final float yPosition;

    /**
     * TextBreaker always passes x 0. y is the baseline, which is the line's bottom minus its
     * descent and leading.
     */
    public SegmentInfo(TextLayout layout, float xPosition, float yPosition)
    {
        this.layout = layout;
        this.xPosition = xPosition;
        this.yPosition = yPosition;
    }

    public TextLayout getLayout()
    {
        return layout;
    }

    public float getxPosition()
    {
        return xPosition;
    }

    public float getyPosition()
    {
        return yPosition;
    }

    /**
     * The advance of the text, trailing spaces included.
     */
    public float getWidth()
    {
        return layout.getAdvance();
    }
}
