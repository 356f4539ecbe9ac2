/*
 * Declares one accessor through which an implementer exposes its BufferedImage.
 */
package com.callazo.green.builder.foundation.entities.controls;

import java.awt.image.BufferedImage;

public interface ImageContainer
{
    public BufferedImage getImage();
}
