/*
 * Checks the exact text built for a memory download timestamp mismatch: the type, a heading line,
 * then the database and module times, each on its own line.
 */
package com.callazo.green.discovery.bacnet.progress;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The text a scan prints for a mismatch. */
class MismatchDetailsImplTest {
    @Test
    void memoryDownloadTimesArePrinted() {
        MismatchDetailsImpl details = new MismatchDetailsImpl(MismatchType.MEMORY_DOWNLOAD_TIMESTAMP);
        details.setMemoryDownloadTime("1700000000000", "1700000360000");
        // The second argument, two spaces, is the indent that shows before each "In Database" and
        // "In Module" line in the expected text.
        String text = details.buildDetailInfo("", "  ", new StringBuilder()).toString();
        assertEquals(MismatchType.MEMORY_DOWNLOAD_TIMESTAMP + "\nMemory Download Time: \n"
                + "  In Database = 1700000000000\n  In Module = 1700000360000\n", text);
    }
}
