/*
 * Writes the image held by an ImageContainer to a file in PNG format through ImageIO. Its title
 * key, tooltip key and icon all return null.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.entities.controls.ImageContainer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ExportImageActuator implements Actuator {

    /**
     * Any IOException from the write goes to the caller, and ImageIO.write throws
     * IllegalArgumentException if the container gives a null image.
     */
    public void exportImage(ImageContainer imageContainer, File exportFile) throws IOException {
        BufferedImage bufferedImage = imageContainer.getImage();
        //Write the image as PNG image using ImageIO
        ImageIO.write(bufferedImage, "png", exportFile);
    }

    @Override
    public String getToolTipResourceKey() {
        return null;
    }

    @Override
    public String getTitleResourceKey() {
        return null;
    }

    @Override
    public ImageIcon getIcon() {
        return null;
    }
}
