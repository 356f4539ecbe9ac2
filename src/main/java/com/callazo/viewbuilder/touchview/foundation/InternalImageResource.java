package com.callazo.viewbuilder.touchview.foundation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An image that ships with the builder, read from the class path by its relative path (e.g.
 * "touchview/unassigned_header_button.png"). The bytes and the image are read on first use; a
 * missing or unreadable resource gives a null image of size 0 x 0.
 */
public class InternalImageResource {
    protected final String fileName;
    private byte[] bytes;
    private BufferedImage image;
    private boolean loaded;

    public InternalImageResource(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The resource's path relative to the class path root.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * The resource file's bytes as stored; empty when the resource is missing.
     */
    public byte[] getByteArray() {
        load();
        // A copy is returned so that callers cannot change the cached bytes.
        return bytes.clone();
    }

    public BufferedImage getImage() {
        load();
        return image;
    }

    public int getWidth() {
        BufferedImage loadedImage = getImage();
        return loadedImage == null ? 0 : loadedImage.getWidth();
    }

    public int getHeight() {
        BufferedImage loadedImage = getImage();
        return loadedImage == null ? 0 : loadedImage.getHeight();
    }

    /**
     * The resource is loaded once per instance. Because loaded is set before reading, a missing or
     * failed resource is not retried.
     */
    private synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        // The bytes start out empty so that getByteArray has an array to clone even when the
        // resource is missing or cannot be read.
        bytes = new byte[0];
        // The leading "/" resolves the path from the class path root; without it, the lookup would
        // be relative to this class's package.
        try (InputStream in = InternalImageResource.class.getResourceAsStream("/" + fileName)) {
            if (in == null) {
                return;
            }
            bytes = in.readAllBytes();
            // ImageIO.read returns null for a format it has no reader for; the image then stays
            // null and its size is 0 x 0.
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
