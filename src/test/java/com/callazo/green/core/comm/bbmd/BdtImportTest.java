package com.callazo.green.core.comm.bbmd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Importing a broadcast distribution table for an IPv4 port, as the driver's BBMD import reads it:
 * good lines become entries, each bad line is reported with its line number in the file (comment
 * and blank lines counted) and does not stop the rest.
 */
class BdtImportTest
{
    @Test
    void badLinesAreReportedByLineNumber() throws Exception
    {
        String content = "# table for site A\n"
                + "192.168.1.10:47808 255.255.255.255\n"
                + "\n"
                + "not-an-address\n"
                + "\"bbmd.example\":47809\n"
                + "[fe80::1]:47808\n"
                + "1,0A000005,47810,FFFFFF00\n";
        List<Integer> errorLines = new ArrayList<>();

        List<BdtEntry> entries = new BdtReaderWriter().read(new StringReader(content), 4, error -> errorLines.add(error.getLineNumber()));

        assertEquals(List.of(4, 6), errorLines);
        assertEquals(3, entries.size());
        assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 1, 10 }, entries.get(0).getAddress());
        assertEquals(47808, entries.get(0).getPort());
        assertEquals("bbmd.example", entries.get(1).getHostName());
        assertEquals(47809, entries.get(1).getPort());
        assertArrayEquals(new byte[] { 10, 0, 0, 5 }, entries.get(2).getAddress());
        assertArrayEquals(new byte[] { (byte) 255, (byte) 255, (byte) 255, 0 }, entries.get(2).getMask());
    }

    @Test
    void aPortOrHexDigitsThatDoNotParseAreReportedOnTheirLine() throws Exception
    {
        String content = "[fe80::1]:port\n"
                + "\"bbmd.example\":port\n"
                + "1,0A00000G,47808\n"
                + "1,0A000005,47808,FFFFFF0G\n"
                + "192.168.1.10:47808\n";
        List<Integer> errorLines = new ArrayList<>();

        List<BdtEntry> entries = new BdtReaderWriter().read(new StringReader(content), -1, error -> errorLines.add(error.getLineNumber()));

        assertEquals(List.of(1, 2, 3, 4), errorLines);
        assertEquals(1, entries.size());
    }
}
