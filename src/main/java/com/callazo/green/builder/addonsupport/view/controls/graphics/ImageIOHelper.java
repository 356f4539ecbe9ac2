/*
 * Wraps ImageIO.read in an instance method, so ReaderHelper's second constructor can take a
 * substitute decoder.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageIOHelper {

    public Image read(InputStream inputStream) throws IOException {
        return ImageIO.read(inputStream);
    }
}
