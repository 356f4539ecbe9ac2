/*
 * Pairs a theme image's file name with its raw bytes and the picture decoded from them. Decoding
 * happens once in the constructor through ImageIO. Bytes that no installed reader can decode make
 * the constructor throw IOException, so every instance holds a non-null image. Equality and hash
 * use only the name.
 */
package com.callazo.viewbuilder.touchview.foundation.view.themes;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

public class TouchViewThemeImage {
    private String name;
    private byte[] fileContent;
    private BufferedImage image;

    public TouchViewThemeImage(@NotNull String fileName, @NotNull byte[] fileContent) throws IOException {
        this.name = fileName;
        this.fileContent = fileContent;
        try (ByteArrayInputStream input = new ByteArrayInputStream(fileContent)) {
            image = ImageIO.read(input);
            if (image == null) {
                throw new IOException("Failed to load theme image for " + name + " file may be corrupt or not a recognized image format");
            }
        }
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public byte[] getFileContent() {
        return fileContent;
    }

    @NotNull
    public BufferedImage getImage() {
        return image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TouchViewThemeImage that = (TouchViewThemeImage) o;

        // Two images with the same name but different bytes are equal.
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
