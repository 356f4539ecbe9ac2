/*
 * Keeps a logic-file text figure's text and box, shifted by 8 on both axes to match the lines
 * ControlProgramInfo collects, and records whether any of those horizontal lines crosses it.
 */
package com.callazo.green.web.controlprogram;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.LogicBuilderInfo;

import java.awt.Rectangle;
import java.util.List;

public class TextFigure
{
    private static final CJTrace trace = new CJTrace(TextFigure.class);

    private String text = null;
    private Rectangle extents;
    boolean onALine;

    TextFigure(LogicBuilderInfo.TextFigure sourceFigure, List<ControlProgramInfo.HorizontalLine> lines)
    {
        this.text = sourceFigure.getText();
        this.extents = new Rectangle(sourceFigure.getX() + 8, sourceFigure.getY() + 8, sourceFigure.getWidth(), sourceFigure.getHeight());
        this.onALine = false;

        // The lines must already be complete when this runs, since onALine is set once here. The
        // loop stops at the first line that meets the box, using HorizontalLine.intersects with
        // its inclusive edges.
        for (ControlProgramInfo.HorizontalLine line : lines)
        {
            if (line.intersects(extents))
            {
                onALine = true;
                break;
            }
        }
    }

    public String getText() { return text; }
    public int getX() { return (int) extents.getX(); }
    public int getY() { return (int) extents.getY(); }
    public int getWidth() { return (int) extents.getWidth(); }
    public int getHeight() { return (int) extents.getHeight(); }
    public boolean isOnALine() { return onALine; }
    public Rectangle getExtents() { return extents; }
}
