/*
 * Draws a rectangular border: topColor paints the top and left edges and bottomColor paints the
 * bottom and right, each falling back to the foreground colour. determineRenderedSize grows the
 * content size by the thickness on every side and stores the result as actualSize. renderPreview
 * uses actualSize to place the edges, so determineRenderedSize must run first.
 */
package com.callazo.green.builder.foundation.entities.preview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.HashMap;

import org.jdom.Element;

public class Border extends SegmentPartAbstract implements SegmentSizeDependantPart
{
    private int thickness = 1;

    public int getThickness() {
        return thickness;
    }

    private Color color = null;
    private Color topColor = null;
    private Color bottomColor = null;

    public Border(Element partDefinition, HashMap previewValues) {
        super(partDefinition, previewValues);
        init();
    }

    protected void init()
    {
        color = SegmentHelper.getColorValue(partDefinition, previewValues, Preview.KEY_FOREGROUND_COLOR_ATTRIBUTE, Preview.FOREGROUND_COLOR_ATTRIBUTE);
        topColor = SegmentHelper.getColorValue(partDefinition, previewValues, null, Preview.BORDER_COLOR_TOP_ATTRIBUTE);
        bottomColor = SegmentHelper.getColorValue(partDefinition, previewValues, null, Preview.BORDER_COLOR_BOTTOM_ATTRIBUTE);

        // The foreground colour may still be null here; renderPreview then fills any remaining
        // null from the current graphics colour.
        if (topColor == null) {
            topColor = color;
        }

        if (bottomColor == null) {
            bottomColor = color;
        }

        Integer thicknessValue = SegmentHelper.getIntegerValue(partDefinition, previewValues, null, Preview.THICKNESS_ATTRIBUTE);
        if (thicknessValue != null) {
            this.thickness = thicknessValue;
        }
    }

    @Override
    public void renderPreview(Graphics2D g2D)
    {
        g2D.translate(offset.width, offset.height);

        Color currentColor = g2D.getColor();

        // These fallbacks write into the fields, so the graphics colour seen on the first render
        // stays fixed for later renders.
        if (color == null) {
            color = currentColor;
        }

        if (topColor == null) {
            topColor = color;
        }

        if (bottomColor == null) {
            bottomColor = color;
        }

        Stroke currentStroke = g2D.getStroke();

        if (thickness != 1) {
            g2D.setStroke(new BasicStroke(thickness));
        }

        // A stroke is centred on its line, so an inset of half the thickness keeps it inside; with
        // thickness 3 the top line runs at y = 1 from x = 1 to width - 2.
        int originAdjustment = thickness / 2;
        g2D.setColor(topColor);
        g2D.drawLine(originAdjustment, originAdjustment, actualSize.width - originAdjustment - 1, originAdjustment);
        g2D.drawLine(originAdjustment, originAdjustment, originAdjustment, actualSize.height - originAdjustment - 1);

        // The far edges add the odd remainder: thickness 3 gives 1 + 1 = 2, so the bottom line
        // sits at height - 2; thickness 1 puts it on the last pixel row.
        originAdjustment = (thickness / 2) + (thickness % 2);
        g2D.setColor(bottomColor);
        g2D.drawLine(originAdjustment, actualSize.height - originAdjustment, actualSize.width - originAdjustment, actualSize.height - originAdjustment);
        g2D.drawLine(actualSize.width - originAdjustment, actualSize.height - originAdjustment, actualSize.width - originAdjustment, originAdjustment);


        // Added on top of the offset translation, so whatever draws next starts inside the border;
        // only colour and stroke are restored.
        g2D.translate(thickness, thickness);
        g2D.setColor(currentColor);
        g2D.setStroke(currentStroke);
    }

    @Override
    public void determineRenderedSize(Dimension previewSize)
    {
        // Changes the caller's dimension in place: 100 by 20 with thickness 2 becomes 104 by 24.
        previewSize.width += thickness * 2;
        previewSize.height += thickness * 2;
        actualSize = (Dimension)previewSize.clone();
    }
}
