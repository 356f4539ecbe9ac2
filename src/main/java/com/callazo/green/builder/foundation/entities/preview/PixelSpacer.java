/*
 * Reserves empty space in a segment preview: init reads a size and plane from the part definition,
 * and rendering draws nothing but shifts the graphics origin past the gap.
 */
package com.callazo.green.builder.foundation.entities.preview;

import java.awt.Graphics2D;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Defines a fixed space
 */
public class PixelSpacer extends SegmentPartAbstract
    {
    /**
     * One pixel each way unless a size is given, which sets one axis and zeroes the other.
     */
    private int width = 1;
    private int height = 1;

    public PixelSpacer(Element partDefinition, HashMap previewValues)
        {
        super(partDefinition, previewValues);
        init();
        }

    protected void init()
        {
        Integer sizeValue = SegmentHelper.getIntegerValue(partDefinition, null, null, Preview.SIZE_ATTRIBUTE);
        String planeValue = SegmentHelper.getStringValue(partDefinition, null, null, Preview.PLANE_ATTRIBUTE);
        if (sizeValue != null)
            {
            // Only the exact value vertical makes the gap vertical; otherwise a size of 6 gives 6
            // wide by 0 high.
            if (planeValue != null && planeValue.equals(Preview.PLANE_VERTICAL_VALUE))
                {
                height = sizeValue.intValue();
                width = 0;
                }
            else
                {
                width = sizeValue.intValue();
                height = 0;
                }
            }
        calculateActualSize();
        }

    public void renderPreview(Graphics2D g2D)
        {
        // The shift persists on the shared context, so every part drawn afterwards starts past the
        // gap.
        g2D.translate(actualSize.width, actualSize.height);
        }

    public void calculateActualSize()
        {
        actualSize.width = width;
        actualSize.height = height;
        }

    }
