package com.callazo.logicbuilder.foundation.shape;

import java.awt.Graphics2D;
import java.awt.Image;

/**
 * Image read from a GIF or PNG file; its ID is the lowercased file name. The image may be null
 * when the file format was not readable, in which case it paints nothing and has no size.
 */
public class BitmapImage implements LBImage
{
    private String id;
    private Image image;

    public BitmapImage(String id, Image image)
    {
        this.id = id;
        this.image = image;
    }

    public String getID()
    {
        return id;
    }

    public Image getImage()
    {
        return image;
    }

    public void paint(Graphics2D graphics, int x, int y)
    {
        // No image observer is passed, so an image that is still loading is not repainted when it
        // finishes.
        if (image != null)
            graphics.drawImage(image, x, y, null);
    }

    public int getHeight()
    {
        // Image.getHeight and getWidth give -1 while the size is not yet known.
        return image == null ? 0 : image.getHeight(null);
    }

    public int getWidth()
    {
        return image == null ? 0 : image.getWidth(null);
    }
}
