/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the work is done here.
 */
package com.java.ctrlspecbuilder.odt.document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a filled document as an ODT file: the "mimetype" entry first and uncompressed, as the
 * OpenDocument package format requires, then the other entries.
 */
public class Writer {
    private static final String MIMETYPE = "mimetype";

    /**
     * @return the written file, named after the document with the .odt extension
     * @throws IllegalStateException when the file cannot be written
     */
    public static File writeOut(Document document, File directory) {
        Map<String, byte[]> entries = document.finish();
        directory.mkdirs();
        File file = new File(directory, document.getName() + ".odt");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] mimetype = entries.remove(MIMETYPE);
            if (mimetype == null)
                mimetype = "application/vnd.oasis.opendocument.text".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            ZipEntry mimeEntry = new ZipEntry(MIMETYPE);
            mimeEntry.setMethod(ZipEntry.STORED);
            mimeEntry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            mimeEntry.setCrc(crc.getValue());
            out.putNextEntry(mimeEntry);
            out.write(mimetype);
            out.closeEntry();
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        return file;
    }
}
