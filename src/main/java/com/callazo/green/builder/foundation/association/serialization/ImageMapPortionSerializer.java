/*
 * Static helpers that write images or raw bytes into zip entries, copy a byte array to a file, and
 * read an entry back as bytes or a decoded image. IOExceptions in the zip and image helpers are
 * printed, then turned into a null result or a plain return rather than thrown. Only
 * writeByteArrayToFile throws.
 */
package com.callazo.green.builder.foundation.association.serialization;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ImageMapPortionSerializer {
    /**
     * Directory prefix for resource entries inside the zip, including its trailing slash.
     */
    public static String RESOUCES_ZIP_DIRECTORY = CJVSerializer.VIEW_FILE_RESOURCES_DIRECTORY + "/";

    /**
     * Each call opens a new entry, writes the bytes and closes that entry, so calls can follow one
     * another on the same stream.
     */
    public static void writeImage(byte[] image, String entryName, ZipOutputStream outStream) {
        try {
            outStream.putNextEntry(new ZipEntry(entryName));
            outStream.write(image);
            outStream.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the image as PNG straight into the open entry.
     */
    public static void writeImage(BufferedImage image, String entryName, ZipOutputStream outStream) {
        try {
            outStream.putNextEntry(new ZipEntry(entryName));
            ImageIO.write(image, "PNG", outStream);
            outStream.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both streams are closed by try-with-resources; an existing file at the destination is
     * overwritten.
     */
    public static void writeByteArrayToFile(byte[] fileByteBuffer, File destinationFile) throws IOException {
        try (FileOutputStream outStream = new FileOutputStream(destinationFile);
             InputStream inStream = new ByteArrayInputStream(fileByteBuffer)) {
            copyStream(inStream, outStream);
        }
    }

    /**
     * Copies in 4096-byte blocks until read returns -1.
     */
    private static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
        byte[] data = new byte[4096];
        int bytesRead;
        while ((bytesRead = inStream.read(data)) != -1) {
            outStream.write(data, 0, bytesRead);
        }
    }

    public static byte[] readFileArray(String path, ZipFile zipFile) {
        ZipEntry entry = zipFile.getEntry(path);
        if (entry == null) {
            return null;
        }
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry))) {
            // The array is sized from the entry's recorded uncompressed size. If the stream ends
            // early, the unread tail stays zero.
            int length = (int) entry.getSize();
            byte[] fileArray = new byte[length];
            // Reads repeatedly until the array is full or the stream ends.
            int offset = 0;
            int bytesRead;
            while (offset < length
                    && (bytesRead = bufferedInputStream.read(fileArray, offset, length - offset)) != -1) {
                offset += bytesRead;
            }
            return fileArray;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for null input, on IOException, or when ImageIO finds no reader for the bytes.
     */
    public static BufferedImage extractSourceImageFromByteArray(byte[] fileByteArray) {
        if (fileByteArray == null) {
            return null;
        }

        try (ByteArrayInputStream inStream = new ByteArrayInputStream(fileByteArray);
             BufferedInputStream buffer = new BufferedInputStream(inStream)) {
            return ImageIO.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
