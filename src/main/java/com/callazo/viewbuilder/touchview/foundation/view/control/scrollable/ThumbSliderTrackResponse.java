package com.callazo.viewbuilder.touchview.foundation.view.control.scrollable;

import java.awt.image.BufferedImage;

/**
 * A track image plus whether it must be tiled. It is only constructed within this package.
 */
public class ThumbSliderTrackResponse {
    public final BufferedImage image;
    // if true, painting method will know to tile this image. If false, it's been stretched to config width
    public final boolean tileIt;

    ThumbSliderTrackResponse(BufferedImage image, boolean tileIt) {
        this.image = image;
        this.tileIt = tileIt;
    }
}
