/*
 * Holds two read-only paint flags telling painting code whether to draw the logic page background
 * and the wires of connected nibs.
 */
package com.callazo.logicbuilder.foundation.microblock;

public class PaintWhat
{
    private boolean paintLogicPageBackground;
    private boolean paintConnectedNibWires;

    public PaintWhat(boolean paintLogicPageBackground, boolean paintConnectedNibWires)
    {
        this.paintLogicPageBackground = paintLogicPageBackground;
        this.paintConnectedNibWires = paintConnectedNibWires;
    }

    public boolean paintForLogicPageBackground()
    {
        return paintLogicPageBackground;
    }

    public boolean paintConnectedNibWires()
    {
        return paintConnectedNibWires;
    }

    /**
     * Shared presets: normal sets neither flag, the background preset sets only the first, and the
     * preview preset sets both.
     */
    public static final PaintWhat PAINT_NORMAL = new PaintWhat(false, false);
    public static final PaintWhat PAINT_LOGIC_PAGE_BACKGROUND = new PaintWhat(true, false);
    public static final PaintWhat PAINT_MICROBLOCK_PREVIEW = new PaintWhat(true, true);
}
