package com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Pixel-level form of a variable color region, an alternative to its outline.
 */
public interface VariableColorMask {
    Rectangle getBounds();

    /**
     * Calls the visitor once per variable color pixel, passing both view and control coordinates.
     */
    void visitVariableColorPixels(PixelVisitor visitor);

    public interface PixelVisitor {
        /**
         * Provide information about a particular pixel.
         * @param relativeToView the position of the pixel relative to the enclosing view
         * @param relativeToControl the position of the pixel relative to the control
         */
        void visitVariableColorPixel(Point relativeToView, Point relativeToControl);
    }

}
