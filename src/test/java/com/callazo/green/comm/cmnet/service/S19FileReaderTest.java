/*
 * Writes a small S-record file into a temporary directory and reads it back one record per
 * readRecord call. The blank line between the two records is passed over, and null follows the end
 * record once the file is used up. The file is then rewritten with one checksum digit changed, and
 * a fresh reader refuses that line with an IOException.
 */
package com.callazo.green.comm.cmnet.service;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading the S-record file of a memory download: data records with their addresses, the end
 * record, and a line whose checksum does not match.
 */
class S19FileReaderTest
{
    /**
     * JUnit fills this with a new temporary directory for the test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void recordsAreReadAndABadChecksumIsRefused() throws Exception
    {
        File file = dir.resolve("prog.s19").toFile();
        // The file holds an S1 data record at address 0x0100 with the bytes 00 to 03, a blank
        // line, and an S9 end record.
        Files.write(file.toPath(), ("S107010000010203F1\n\nS9030000FC\n").getBytes(StandardCharsets.US_ASCII));
        S19FileReader reader = new S19FileReader(file);
        S19FileReader.S19Record data = reader.readRecord();
        assertTrue(data.isData());
        assertEquals(0x0100, data.getAddress());
        assertArrayEquals(new byte[]{0, 1, 2, 3}, data.getData());
        assertTrue(reader.readRecord().isEnd());
        assertNull(reader.readRecord());

        // This is the same data record with its last checksum digit changed from F1 to F2.
        // readRecord throws instead of returning the record.
        Files.write(file.toPath(), "S107010000010203F2\n".getBytes(StandardCharsets.US_ASCII));
        assertThrows(IOException.class, () -> new S19FileReader(file).readRecord());
    }
}
