package com.callazo.green.builder.foundation.utilities.imageexport.wrapper;

import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;

import java.awt.image.BufferedImage;

/**
 * Exports the image of an image control: its image resource, or its image rendered.
 */
public class ImageControlWrapper implements ExportableImageWrapper {
    private final ImageControl imageControl;

    public ImageControlWrapper(ImageControl imageControl) {
        this.imageControl = imageControl;
    }

    /**
     * The control's image file path is what names its image resource for export.
     */
    @Override
    public String getImageResourceName() {
        return imageControl.getImageFilePath();
    }

    @Override
    public BufferedImage getImage() {
        // The image as the control holds it.
        return imageControl.getImage();
    }
}
