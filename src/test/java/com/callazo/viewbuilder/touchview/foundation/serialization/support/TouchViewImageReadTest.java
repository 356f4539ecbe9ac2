/*
 * Feeds raw bytes to ImageIOUtility.createBufferedImage and checks the result for three inputs: an
 * SVG document that must render at its declared size, a PNG encoded in memory by ImageIO, and
 * plain text that must raise TouchViewIOException.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Images stored in a touch view are read back through ImageIO: SVG through the registered SVG
 * reader, PNG through the JDK's reader as before; bytes no reader knows are refused.
 */
class TouchViewImageReadTest
{
    /**
     * JUnit creates a new test instance for each method by default, so each test gets its own
     * utility.
     */
    private final ImageIOUtility utility = new ImageIOUtility(new ByteEncryptor());

    @Test
    void readsSvgAndPng() throws Exception
    {
        String svg = "<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\">"
                + "<rect width=\"40\" height=\"30\" fill=\"#ff0000\"/></svg>";
        BufferedImage fromSvg = utility.createBufferedImage(svg.getBytes(StandardCharsets.UTF_8));
        assertEquals(40, fromSvg.getWidth());
        assertEquals(30, fromSvg.getHeight());
        // Pixel (20, 15) lies inside the 40 by 30 red rectangle, and because getRGB returns ARGB,
        // opaque red reads as 0xffff0000.
        assertEquals(0xffff0000, fromSvg.getRGB(20, 15));

        BufferedImage png = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha channel, so green written as 0x00ff00 reads back as opaque
        // 0xff00ff00.
        png.setRGB(3, 2, 0x00ff00);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        BufferedImage fromPng = utility.createBufferedImage(bytes.toByteArray());
        assertEquals(7, fromPng.getWidth());
        assertEquals(0xff00ff00, fromPng.getRGB(3, 2));
    }

    @Test
    void unknownBytesAreRefused()
    {
        assertThrows(TouchViewIOException.class, () -> utility.createBufferedImage("plain text".getBytes(StandardCharsets.UTF_8)));
    }
}
