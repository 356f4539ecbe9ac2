/*
 * Adapts a Mask to the VariableColorMask interface. It reports the mask's bounds and visits each
 * set pixel, passing both that pixel and the same pixel shifted by the original image offset.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.variablecolor;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.VariableColorMask;
import com.callazo.green.builder.foundation.association.Mask;

import java.awt.Point;
import java.awt.Rectangle;

public class VariableColorMaskImpl implements VariableColorMask {
    private Mask mask;
    private Point originalImageOffset;

    public VariableColorMaskImpl(Mask mask, Point originalImageOffset) {
        this.mask = mask;
        this.originalImageOffset = originalImageOffset;
    }

    public Rectangle getBounds() {
        return new Rectangle(mask.getXOffset(), mask.getYOffset(), mask.getMaskOnlyWidth(), mask.getMaskOnlyHeight());
    }

    public void visitVariableColorPixels(PixelVisitor pixelVisitor) {
        Rectangle bounds = getBounds();
        // Scans column by column over the half-open bounds. For bounds (2, 3, 4, 5), x runs from 2
        // to 5 and y from 3 to 7, and a set pixel (2, 3) with offset (10, 0) is reported as (2, 3)
        // and (12, 3).
        for (int x = bounds.x; x < bounds.getMaxX(); x++) {
            for (int y = bounds.y; y < bounds.getMaxY(); y++) {
                if (mask.get(x, y)) {
                    Point offsetPoint = new Point(x + originalImageOffset.x, y + originalImageOffset.y);
                    pixelVisitor.visitVariableColorPixel(new Point(x, y), offsetPoint);
                }
            }
        }
    }
}
