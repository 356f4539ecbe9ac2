/*
 * Encodes a 3 by 2 PNG as MIME base64 with short lines. The helper's decoder, byte stream and
 * image reader must give back an image of the same width, with the one green pixel intact.
 */
package com.callazo.green.common.htmlrenderer;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 21: a screen capture arrives as base64 text, possibly broken into lines; it decodes to the
 * image.
 */
class HtmlSnapshotRendererHelperTest {

    @Test
    void lineWrappedBase64CaptureDecodesToTheImage() throws Exception {
        BufferedImage capture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        capture.setRGB(2, 1, 0x00ff00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(capture, "png", png);
        // Lines of 16 characters end with CRLF, so the text holds several line breaks that the
        // decoder must skip.
        String response = Base64.getMimeEncoder(16, "\r\n".getBytes()).encodeToString(png.toByteArray());

        HtmlSnapshotRendererHelper helper = new HtmlSnapshotRendererHelper();
        byte[] bytes = helper.createBase64Decoder().decode(response);
        BufferedImage image = helper.getImage(helper.createByteArrayInputStream(bytes));

        assertEquals(3, image.getWidth());
        assertEquals(0x00ff00, image.getRGB(2, 1) & 0xffffff);
    }
}
