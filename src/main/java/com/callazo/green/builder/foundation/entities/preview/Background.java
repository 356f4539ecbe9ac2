/*
 * Fills a rectangle from the origin with the colour taken from the part definition or preview
 * values, then restores the previous colour. The dimension starts at 0 by 0, so nothing is filled
 * until setDimension is called.
 */
package com.callazo.green.builder.foundation.entities.preview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.HashMap;

import org.jdom.Element;

public class Background extends SegmentPartAbstract
{
    private Color color = null;
    private Dimension dimension = new Dimension();

    public Background(Element partDefinition, HashMap previewValues)
    {
        super(partDefinition, previewValues);
        init();
    }

    protected void init()
    {
        color = SegmentHelper.getColorValue(partDefinition, previewValues, Preview.KEY_BACKGROUND_COLOR_ATTRIBUTE, Preview.BACKGROUND_COLOR_ATTRIBUTE);
    }

    /**
     * Keeps the given object itself, so later changes to it alter the filled area.
     */
    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public void renderPreview(Graphics2D g2D)
    {
        Color currentColor = g2D.getColor();
        g2D.setColor(color);
        g2D.fillRect(0,0, dimension.width, dimension.height);
        g2D.setColor(currentColor);
    }
}
