/*
 * Keeps a resource image at a chosen size. Subclasses implement scale to fill scaledImage,
 * scaledWidth and scaledHeight, and the overridden getters return those values instead of the
 * resource's own.
 */
package com.callazo.viewbuilder.touchview.foundation;

import java.awt.image.BufferedImage;

public abstract class InternalScalableImageResource extends InternalImageResource {
    protected int scaledHeight;
    protected int scaledWidth;
    /**
     * Null until a subclass loads or scales the image, so getImage returns null before then.
     */
    protected BufferedImage scaledImage = null;

    protected InternalScalableImageResource(String fileName) {
        super(fileName);
    }

    /**
     * Modify the image to be the desired dimensions.
     * Do not change the underlying resource.
     */
    abstract public void scale(int width, int height);

    @Override
    public BufferedImage getImage() {
        return this.scaledImage;
    }

    @Override
    public int getHeight() {
        return this.scaledHeight;
    }

    @Override
    public int getWidth() {
        return this.scaledWidth;
    }
}
