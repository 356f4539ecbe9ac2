/*
 * Turns a logic-file label into its text and an estimated display box, placed to the right of the
 * anchor for input labels and to the left for the others.
 */
package com.callazo.green.web.controlprogram;

import com.callazo.green.common.foundation.LogicBuilderInfo;

import java.awt.Rectangle;

public class Label
{
    private String text = null;
    private Rectangle extents;
    boolean isInput = false;

    Label(LogicBuilderInfo.Label sourceLabel)
    {
        this.text = sourceLabel.getText();
        this.isInput = sourceLabel.isInput();

        int x = sourceLabel.getX();
        int y = sourceLabel.getY();
        // Width is estimated at 5 per character plus 2. Example: "TEMP" is 22 wide, so an output
        // label at x=100 starts at 78, while an input label starts at 116.
        int width = text.length()*5 + 2;

        if (!isInput)
            x -= width;
        else
            x += 16;

        y += 4;

        extents = new Rectangle(x, y, width, 7);
    }

    public String getText() { return text; }
    public int getX() { return (int) extents.getX(); }
    public int getY() { return (int) extents.getY(); }
    public Rectangle getExtents() { return extents; }
    public boolean isInput() { return isInput; }
}
