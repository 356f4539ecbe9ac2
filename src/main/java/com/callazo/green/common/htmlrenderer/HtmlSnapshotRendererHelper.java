/*
 * Wraps the base64 decoder, the byte stream and the ImageIO read used by HtmlSnapshotRenderer, so
 * each step can be overridden in a subclass.
 */
package com.callazo.green.common.htmlrenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class HtmlSnapshotRendererHelper {

    public Base64.Decoder createBase64Decoder(){
        // the MIME decoder skips line breaks, as sun.misc.BASE64Decoder did
        return Base64.getMimeDecoder();
    }

    
    public ByteArrayInputStream createByteArrayInputStream(byte[] imageByte){
        return new ByteArrayInputStream(imageByte);
    }

    public BufferedImage getImage(ByteArrayInputStream byteArrayInputStream) throws IOException {
        // ImageIO.read returns null when no registered reader recognises the bytes.
        return ImageIO.read(byteArrayInputStream);
    }
}
