package com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap;

import java.awt.Image;
import java.awt.Point;

/**
 * Information about an image that is related to a color map.
 */
public interface ImageInfo {
    /** Gets the AWT version of the image. */
    public Image getImage();

    /** Gets the offset position of the image. */
    public Point getOffset();
}
