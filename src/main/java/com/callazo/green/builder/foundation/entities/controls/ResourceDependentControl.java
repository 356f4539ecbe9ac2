/*
 * Lets a control list its images and replace one image with another.
 */
package com.callazo.green.builder.foundation.entities.controls;

import java.awt.Image;

public interface ResourceDependentControl
{
    public Image[] getImages();
    public void reassignImage(Image oldImage, Image newImage);
}
