/*
 * Checks S-record handling on in-memory streams and temporary files: writing a four-byte image,
 * finding the version record in a stream that has a record count before it, and failing on a
 * stream that never ends.
 */
package com.callazo.green.core.gcp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The S-record files of the controllers' firmware: written with their checksums, read back whole. */
class SRecordManagerTest
{
    private static SRecordManager manager(String... lines)
    {
        // Lines are joined with newlines and end with one, in ASCII, since the manager is handed a
        // byte stream.
        return new SRecordManager(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void writtenRecordsCarryTheirChecksums(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "main.s");
        SRecordManager.writeSRecordsToFile(file, new byte[] {1, 2, 3, 4});
        // Only the first two lines are compared: the header record and the one data record that
        // holds the four bytes.
        assertEquals(List.of("S00600004844521B", "S3090000000001020304EC"), Files.readAllLines(file.toPath()).subList(0, 2));
    }

    @Test
    void versionRecordIsFoundBehindARecordCount() throws Exception
    {
        SRecordManager srecords = manager("S00600004844521B", "S5030001FB",
                "S30EA6972A9EDED545FD616A89A13E08BB3F64", "S70500000000FA");
        assertEquals("MAIN(id=7,ver=1.19i:18a,crc=0x699F)", srecords.getVersionRecord(SRecordManager.FIRMWARE_MAIN).getFullVersion());
    }

    @Test
    void fileWithoutEndRecordIsReportedAsAnError()
    {
        SRecordManager.SRecordReader reader = new SRecordManager.SRecordReader(
                manager("S00600004844521B", "S30EA6972A9EDED545FD616A89A13E08BB3F64"));
        // With no end record the reader runs out of input and throws SRecordException.
        assertThrows(SRecordException.class, reader::waitForMpxImage);
    }
}
