/*
 * Stores an addressing tree as a zip archive holding a single mobile.json entry, and reads it
 * back. Writing first serializes through the JSON reader-writer, then creates parent directories
 * and the archive. Reading opens the archive, finds that entry and passes its stream to the same
 * reader-writer.
 */
package com.callazo.green.config.foundation.addressing.mobile;

import com.callazo.green.config.foundation.addressing.common.nodes.RootAddressingNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class JobFileReaderWriter {

    public static final String EXTENSION_SANS_DOT = "job";


    private static final String MOBILE_JSON_ENTRY = "mobile.json";

    private final AddressingNodeJsonReaderWriter jsonReaderWriter;

    public JobFileReaderWriter() {
        // default version is greater than version 1
        this.jsonReaderWriter = new AddressingNodeJsonReaderWriter(MobileExportVersion.VERSION_2);
    }

    /**
     * The version affects only what write emits; read accepts any file up to the highest supported
     * version.
     */
    public JobFileReaderWriter(MobileExportVersion version) {
        this.jsonReaderWriter = new AddressingNodeJsonReaderWriter(version);
    }

    public void write(File file, RootAddressingNode root) throws IOException {
        // The JSON is built before the file is opened, so a failure such as a device-instance
        // address under VERSION_1 leaves any existing file untouched.
        String json = jsonReaderWriter.write(root);

        // Creates any missing parent directories. getParentFile() returns null for a bare file
        // name, in which case there is nothing to create.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // Closing the zip stream at the end of this block writes the archive's central directory,
        // without which the file is not a readable zip.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
             ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream)) {

            zipOutputStream.putNextEntry(new ZipEntry(MOBILE_JSON_ENTRY));
            zipOutputStream.write(json.getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();
        }
    }

    public RootAddressingNode read(File file) throws Exception {
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry entry = zipFile.getEntry(MOBILE_JSON_ENTRY);

            // An archive without the entry is rejected with IllegalStateException rather than
            // ReaderException.
            if (entry == null) {
                throw new IllegalStateException("Invalid file");
            }

            // Parsing finishes inside the block, before the archive is closed and the entry stream
            // stops working.
            return jsonReaderWriter.read(zipFile.getInputStream(entry));
        }
    }
}
