/*
 * Pairs an image with the point giving its offset, as stored by
 * ColorMapControlInfoBuilder.setOriginalImage; both are kept as passed, without copying.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.ImageInfo;

import java.awt.Image;
import java.awt.Point;

public class ImageInfoImpl implements ImageInfo
{
    private Image image;
    private Point offset;

    public ImageInfoImpl(Image image, Point offset)
    {
        this.image = image;
        this.offset = offset;
    }

    public Image getImage()
    {
        return image;
    }

    @Override
    public Point getOffset()
    {
        return offset;
    }
}
