package com.callazo.green.builder.foundation.utilities.imageexport.wrapper;

import com.callazo.green.builder.foundation.association.ImageMap;

import java.awt.image.BufferedImage;

/**
 * Exports the source image of a colour map: the image resource stored with the view, or the
 * source image rendered.
 */
public class ImageMapWrapper implements ExportableImageWrapper {
    private final ImageMap imageMap;

    public ImageMapWrapper(ImageMap imageMap) {
        this.imageMap = imageMap;
    }

    @Override
    public String getImageResourceName() {
        // The stored source image name, the same image that getImage returns.
        return imageMap.getStoredSourceImageName();
    }

    @Override
    public BufferedImage getImage() {
        return imageMap.getSourceImage();
    }
}
