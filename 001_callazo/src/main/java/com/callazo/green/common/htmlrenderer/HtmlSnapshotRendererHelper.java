package com.callazo.green.common.htmlrenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import sun.misc.BASE64Decoder;

/**
 * Wraps the decoder, stream and ImageIO creation so tests can substitute them.
 */
public class HtmlSnapshotRendererHelper {

    public BASE64Decoder createBase64Decoder(){
        return new BASE64Decoder();
    }

    
    public ByteArrayInputStream createByteArrayInputStream(byte[] imageByte){
        return new ByteArrayInputStream(imageByte);
    }

    public BufferedImage getImage(ByteArrayInputStream byteArrayInputStream) throws IOException {
        // ImageIO.read returns null when no registered reader recognises the bytes. That null is
        // passed on to the caller.
        return ImageIO.read(byteArrayInputStream);
    }
}
