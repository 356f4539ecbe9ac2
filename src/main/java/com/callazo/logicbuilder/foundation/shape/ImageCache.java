/*
 * Wraps an ARGB off-screen image that callers draw into and later copy onto another surface,
 * subtracting stored offsets when it is painted at its natural size.
 */
package com.callazo.logicbuilder.foundation.shape;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageCache
{
    private BufferedImage image;
    private int xOffset, yOffset;

    public ImageCache(int xOffset, int yOffset, int width, int height)
    {
        this.xOffset = xOffset;
        this.yOffset = yOffset;

        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public Graphics2D getGraphics()
    {
        // Each call creates a new Graphics2D on the image.
        return image.createGraphics();
    }

    public void paint(Graphics2D graphics, int x, int y)
    {
        // With offsets (4, 2), painting at (10, 10) draws the image's corner at (6, 8).
        graphics.drawImage(image, x - xOffset, y - yOffset, null);
    }

    public void paint(Graphics2D graphics, int x, int y, Dimension size)
    {
        // The scaled variant ignores the offsets and stretches the image to the given size.
        graphics.drawImage(image, x, y, size.width, size.height, null);
    }

    public void dispose()
    {
        image.flush();
    }

    public BufferedImage getImage()
    {
        return image;
    }
}
