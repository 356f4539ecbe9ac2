/*
 * Reads image entries from a signed zip inputter, optionally decrypting them with the injected
 * ByteEncryptor, and turns byte arrays into BufferedImages through ImageIO. readImageBytes yields
 * raw or decrypted bytes of the kind that createBufferedImage accepts, and any decode problem
 * comes out as an unchecked TouchViewIOException.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImageIOUtility {
    private final ByteEncryptor encryptor;

    @Autowired
    public ImageIOUtility(ByteEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    public byte[] readImageBytes(SignedZipStreamDataInputter dataInputter, String entryName, boolean decrypt) {
        byte[] imageBytes = dataInputter.getBytes(entryName);

        // The flag must match whether the entry was stored encrypted; otherwise the returned bytes
        // will not be a readable image.
        return decrypt ? encryptor.decrypt(imageBytes) : imageBytes;
    }

    public BufferedImage createBufferedImage(byte[] imageBytes) throws TouchViewIOException {
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(imageBytes);

            BufferedImage image = ImageIO.read(byteArrayInputStream);

            // ImageIO.read returns null rather than throwing when no registered reader accepts the
            // data, so that case is turned into an exception here.
            if (image == null) {
                throw new TouchViewIOException("Unknown image type");
            }

            return image;
        } catch (IOException e) {
            throw new TouchViewIOException("Error creating image.", e);
        } finally {
            // closeQuietly tolerates null and swallows close errors, so it cannot mask the
            // exception being thrown.
            IOUtils.closeQuietly(byteArrayInputStream);
        }
    }
}
