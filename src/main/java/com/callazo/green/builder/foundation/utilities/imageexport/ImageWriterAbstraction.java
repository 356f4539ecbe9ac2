/*
 * Writes image data to a file, either as ready-made bytes or by encoding a BufferedImage through
 * ImageIO. A missing input is reported as an IOException naming the target file.
 */
package com.callazo.green.builder.foundation.utilities.imageexport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes exported images to files, so tests can replace the file system.
 */
public class ImageWriterAbstraction {
    public void writeByteArrayToFile(byte[] bytes, File file) throws IOException {
        if (bytes == null) {
            throw new IOException("No image data to write to " + file.getName());
        }
        Files.write(file.toPath(), bytes);
    }

    public void imageIOWrite(BufferedImage image, String formatName, File file) throws IOException {
        if (image == null) {
            throw new IOException("No image to write to " + file.getName());
        }
        // ImageIO.write returns false rather than throwing when no writer handles the format name,
        // so that result is turned into an exception here.
        if (!ImageIO.write(image, formatName, file)) {
            throw new IOException("No writer for image format " + formatName);
        }
    }
}
