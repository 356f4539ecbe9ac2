/*
 * Checks that reducing a correctly signed equipment archive with no source/source.xml entry
 * reports the wrong type once and returns null. The archive is written through
 * SecureSignedZipStreamDataOutputter and holds a single ahu.xml entry. The interaction records
 * each report under its own prefix, which shows which branch ran, and allows overwriting so that
 * no prompt stops the run.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Shrinking a signed .equipment file to .logicsource: a correctly signed file that holds no
 * source/source.xml is reported as the wrong type and gives no reduced file.
 */
class SourceFileSizeReducerServiceTest
{
    @Test
    void signedFileWithoutSource(@TempDir Path dir) throws Exception
    {
        File equipment = dir.resolve("ahu.equipment").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(equipment)))
        {
            // The outputter is closed inside the try, so it finishes writing while the zip stream
            // is still open; the try then closes the zip.
            SecureSignedZipStreamDataOutputter outputter = new SecureSignedZipStreamDataOutputter(zip);
            outputter.writeEntry("ahu.xml", "<DIR reference-name=\"ahu\"/>".getBytes(StandardCharsets.UTF_8));
            outputter.close();
        }
        List<String> reports = new ArrayList<>();
        File reduced = SourceFileSizeReducerService.reduceFileSize(equipment, new SourceFileSizeReducerService.ReducerInteraction()
        {
            public void reportFileIsNotCorrectType(File file) { reports.add("wrong type: " + file.getName()); }
            public void reportFileSignatureIsInvalid(File file) { reports.add("bad signature: " + file.getName()); }
            public boolean shouldOverwriteFile(File file) { return true; }
            public void reportUnknownError(Exception e) { reports.add(e.toString()); }
        });

        // Only the wrong-type report is present: the absence of a signature report shows the
        // signature check passed, and the absence of exception text shows nothing else failed.
        assertEquals(List.of("wrong type: ahu.equipment"), reports);
        assertNull(reduced);
    }
}
