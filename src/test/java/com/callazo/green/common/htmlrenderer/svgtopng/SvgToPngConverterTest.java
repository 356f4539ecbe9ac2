/*
 * Renders a 10 by 10 SVG, red on its left half and blue on its right, through SvgToPngConverter at
 * 40 by 40. The test checks the size and one pixel from each half.
 */
package com.callazo.green.common.htmlrenderer.svgtopng;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 21: the SVG answer of the preview server is rasterised locally, at the requested size.
 */
class SvgToPngConverterTest {

    @Test
    void svgIsRasterisedAtTheRequestedSize() throws Exception {
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'>" +
                "<rect x='0' y='0' width='5' height='10' fill='#ff0000'/>" +
                "<rect x='5' y='0' width='5' height='10' fill='#0000ff'/></svg>";
        SvgToPngConverter converter = new SvgToPngConverter(new TranscoderFactory(), new ImageIOAbstraction());

        BufferedImage image = converter.convertSVGToPNG(
                new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)), new Dimension(40, 40));

        assertEquals(40, image.getWidth());
        assertEquals(40, image.getHeight());
        // Scaled by 4, red covers x 0 to 19 and blue covers x 20 to 39, so x 5 and x 35 lie well
        // inside each half. ORing with 0xff000000 forces full alpha, so only the colour is
        // compared.
        assertEquals(Color.RED.getRGB(), image.getRGB(5, 20) | 0xff000000);
        assertEquals(Color.BLUE.getRGB(), image.getRGB(35, 20) | 0xff000000);
    }
}
