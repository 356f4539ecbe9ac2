/*
 * Round-trips small payloads through the project's archive writers and readers. writeSignedZip
 * builds a signed zip in memory, and three tests reuse it: one reads it with the signature check,
 * one copies it with one entry's bytes swapped so that the check fails, and one reads it with the
 * plain zip stream reader. A fourth test writes a compressed archive to a temporary file and reads
 * it back lazily from the file and fully from a stream. It then overwrites the archive's leading
 * int so that the lazy reader refuses the file.
 */
package com.callazo.green.builderutils.foundation.serialize;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 19: signed zip archives (views, equipment) and compressed archives (libraries) are written and
 * read back through the project's outputters and inputters.
 */
class SignedArchiveTest {

    private static final byte[] SOURCE = "<view><screen/></view>".getBytes(StandardCharsets.UTF_8);
    /**
     * Binary payload with a zero byte and bytes above 0x7f, which a text-based round trip would
     * not reproduce.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 7};

    /**
     * Builds a fresh archive on each call, so every test starts from an untouched copy; close runs
     * before toByteArray so that the archive is complete in the buffer.
     */
    private static byte[] writeSignedZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SignedZipStreamDataOutputter outputter = new SignedZipStreamDataOutputter(new ZipOutputStream(bytes));
        outputter.writeEntry("source.cjv", SOURCE);
        outputter.writeEntry("additions/image.png", IMAGE);
        outputter.close();
        return bytes.toByteArray();
    }

    @Test
    void signedZipReadsBackItsEntriesAndPassesItsSignatureCheck() throws Exception {
        ViewBuilderInputterInteraction interaction = new ViewBuilderInputterInteraction();
        SignedZipStreamDataInputter inputter = new SignedZipStreamDataInputter(
                new ZipInputStream(new ByteArrayInputStream(writeSignedZip())), interaction);

        assertTrue(inputter.isValid());
        assertTrue(interaction.isValid());
        assertEquals(2, inputter.getEntryNames().size());
        // Entries can be read through the DataIOUtility helper or through the inputter's own
        // getBytes, and a name that was never written gives null rather than an exception.
        assertArrayEquals(SOURCE, DataIOUtility.getBytes(inputter, "source.cjv"));
        assertArrayEquals(IMAGE, inputter.getBytes("additions/image.png"));
        assertNull(inputter.getInputStream("missing"));
    }

    @Test
    void aChangedEntryFailsTheSignatureCheck() throws Exception {
        // copy the archive, replacing the bytes of one entry but keeping the stored signatures
        ByteArrayOutputStream tampered = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(writeSignedZip()));
             ZipOutputStream out = new ZipOutputStream(tampered)) {
            // After getNextEntry, readAllBytes reads only the current entry's data, up to that
            // entry's end.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] content = in.readAllBytes();
                if (entry.getName().equals("source.cjv")) {
                    content = "<view><screen hidden='true'/></view>".getBytes(StandardCharsets.UTF_8);
                }
                // A new ZipEntry that holds only the name lets ZipOutputStream work out the size
                // and CRC from the bytes written, including the replaced content.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(content);
                out.closeEntry();
            }
        }

        ViewBuilderInputterInteraction interaction = new ViewBuilderInputterInteraction();
        SignedZipStreamDataInputter inputter = new SignedZipStreamDataInputter(
                new ZipInputStream(new ByteArrayInputStream(tampered.toByteArray())), interaction);

        assertFalse(inputter.isValid());
        assertFalse(interaction.isValid());
        // Only the entry whose bytes changed is named; the untouched image entry still passes.
        assertEquals(java.util.List.of("source.cjv"), interaction.getFailedSignatures());
    }

    @Test
    void zipStreamInputterReadsEveryEntryOfADeflatedArchive() throws Exception {
        // deflated entries keep their sizes after the data, so the stream reports them as unknown
        ZipStreamDataInputter inputter = new ZipStreamDataInputter(
                new ZipInputStream(new ByteArrayInputStream(writeSignedZip())));

        // Both deflated entries come back complete through the stream inputter, even though their
        // sizes are unknown while reading.
        assertArrayEquals(SOURCE, DataIOUtility.getBytes(inputter, "source.cjv"));
        assertArrayEquals(IMAGE, DataIOUtility.getBytes(inputter, "additions/image.png"));
    }

    @Test
    void compressedArchiveRoundTripsAndRejectsAForeignFile(@TempDir File dir) throws Exception {
        File archive = new File(dir, "library.sal");
        try (FileOutputStream out = new FileOutputStream(archive)) {
            CompressedArchiveDataOutputter outputter = new CompressedArchiveDataOutputter(out);
            outputter.writeEntry("manifest.xml", SOURCE);
            outputter.writeEntry("blocks/pid.combined", IMAGE);
            outputter.close();
        }

        // Entry names come back in write order, and the lazy inputter is closed in finally even
        // when an assertion fails.
        CompressedArchiveDataLazyInputter lazy = new CompressedArchiveDataLazyInputter(archive);
        try {
            assertEquals(java.util.List.of("manifest.xml", "blocks/pid.combined"), lazy.getEntryNames());
            assertArrayEquals(IMAGE, DataIOUtility.getBytes(lazy, "blocks/pid.combined"));
        } finally {
            lazy.close();
        }
        // Reading the same file a second way, from a stream rather than from the File, must give
        // the same bytes.
        CompressedArchiveDataInputter inMemory = new CompressedArchiveDataInputter(new java.io.FileInputStream(archive));
        assertArrayEquals(SOURCE, DataIOUtility.getBytes(inMemory, "manifest.xml"));

        // a plain archive has another magic number
        try (RandomAccessFile file = new RandomAccessFile(archive, "rw")) {
            // A new RandomAccessFile is positioned at 0, so writeInt overwrites exactly the first
            // four bytes with the plain archive's magic number; opening the file then fails with
            // the message checked below.
            file.writeInt(ArchiveDataOutputter.MAGIC_NUMBER);
        }
        IOException e = assertThrows(IOException.class, () -> new CompressedArchiveDataLazyInputter(archive));
        assertEquals("Invalid File Format.", e.getMessage());
    }
}
