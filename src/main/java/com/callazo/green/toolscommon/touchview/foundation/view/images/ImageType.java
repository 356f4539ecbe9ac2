/*
 * Picks an image type by testing the lower-cased name's ending against each constant in
 * declaration order and falls back to unknown. "photo.JPEG" gives jpeg, and any name ending in one
 * of the listed words matches, with or without a dot.
 */
package com.callazo.green.toolscommon.touchview.foundation.view.images;

import java.io.File;

public enum ImageType
{
    png,
    jpg,
    jpeg,
    gif,
    bmp,
    svg,
    unknown;

    public static ImageType getType(File imageFile)
    {
        String fileName = imageFile.getName();
        return ImageType.getType(fileName);
    }

    public static ImageType getType(String imageName)
    {
        for (ImageType type : values())
        {
            if (imageName.toLowerCase().endsWith(type.name().toLowerCase()))
                return type;
        }

        return unknown;
    }
}
