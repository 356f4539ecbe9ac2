package com.callazo.green.common.htmlrenderer.svgtopng;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Wraps ImageIO reading so tests can replace it.
 */
public class ImageIOAbstraction {

    /**
     * @return the image, or null if no reader recognises the bytes
     */
    public BufferedImage read(InputStream inputStream) throws IOException {
        // Callers must check for null. An IOException means the stream itself failed.
        return ImageIO.read(inputStream);
    }
}
