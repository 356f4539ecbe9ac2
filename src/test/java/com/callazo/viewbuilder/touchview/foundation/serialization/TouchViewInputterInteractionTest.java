/*
 * Builds several touch view archives and checks whether opening each one reports it as valid. One
 * file is written by the signed outputter; one copies it with the encrypted source swapped for a
 * plain one; one has an encrypted builder source without signatures; one is a plain unsigned save.
 * opensAsValid builds the interaction from the file, reads the file through the secure signed
 * inputter with that interaction, and returns its verdict.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataOutputter;
import com.callazo.green.common.ZippedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening a touch view file: a signed or encrypted file is accepted only when its signatures
 * match; an unencrypted save, which is written unsigned, is accepted as it is.
 */
class TouchViewInputterInteractionTest
{
    /**
     * Small payload used as the content of every source entry.
     */
    private static final byte[] SOURCE = "{\"type\":\"equipment\"}".getBytes(StandardCharsets.UTF_8);

    /**
     * A signed file whose encrypted source entry was swapped for a plain one, and a file with an
     * encrypted builder source but no signatures, are not valid.
     */
    @Test
    void signedOrEncryptedFileWithoutEncryptedSourceIsChecked(@TempDir Path dir) throws Exception
    {
        File signed = dir.resolve("signed.touch").toFile();
        SignedZipStreamDataOutputter outputter = new SignedZipStreamDataOutputter(new ZipOutputStream(new FileOutputStream(signed)));
        outputter.writeEntry("source.json_t", SOURCE);
        outputter.writeEntry("revisions.json", "[]".getBytes(StandardCharsets.UTF_8));
        // The archive is closed before it is opened for reading.
        outputter.close();
        // Baseline: the untouched signed file must pass.
        assertTrue(opensAsValid(signed));

        File plainSource = dir.resolve("plain-source.touch").toFile();
        try (ZipFile original = new ZipFile(signed);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(plainSource)))
        {
            for (Enumeration<? extends ZipEntry> entries = original.entries(); entries.hasMoreElements(); )
            {
                ZipEntry entry = entries.nextElement();
                // Every other entry of the signed file, including whatever the outputter added
                // besides the two written here, is copied unchanged.
                if (!entry.getName().equals("source.json_t"))
                {
                    put(out, entry.getName(), original.getInputStream(entry).readAllBytes());
                }
            }
            // Same bytes as before, so only the entry's name differs from the valid file.
            put(out, "source.json", SOURCE);
        }
        assertFalse(opensAsValid(plainSource));

        File builderEncrypted = dir.resolve("builder-encrypted.touch").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(builderEncrypted)))
        {
            put(out, "builderSource.json_t", SOURCE);
        }
        // The archive holds only the encrypted builder source and nothing signed.
        assertFalse(opensAsValid(builderEncrypted));

        File unencryptedSave = dir.resolve("unencrypted.touch").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unencryptedSave)))
        {
            put(out, "builderSource.json", SOURCE);
            put(out, "source.json", SOURCE);
        }
        // Both sources are plain and unsigned, which must still open as valid.
        assertTrue(opensAsValid(unencryptedSave));
    }

    /**
     * Closes each entry after writing, so consecutive calls add separate entries.
     */
    private static void put(ZipOutputStream out, String name, byte[] bytes) throws Exception
    {
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    /**
     * Reads the file as ZipUtilityFactory.createSecureSignedZipStreamDataInputter does.
     */
    private static boolean opensAsValid(File file) throws Exception
    {
        TouchViewInputterInteraction interaction;
        try (ZippedFile zippedFile = new ZippedFile(file))
        {
            // The ZippedFile is closed once the interaction is built; reading below opens the file
            // again as a stream.
            interaction = new TouchViewInputterInteraction(zippedFile);
        }
        try (SecureSignedZipStreamDataInputter inputter = new SecureSignedZipStreamDataInputter(new ZipInputStream(new FileInputStream(file)), interaction))
        {
            // The verdict is read inside the try, while the inputter is still open.
            return interaction.isValid();
        }
    }
}
