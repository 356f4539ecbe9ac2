/*
 * Exercises the static filter and listener state of CJTrace. applyFilter sets the level flags of
 * tracer instances by a class-name pattern, and initConsoleListener attaches an
 * ArrayStoreTraceListener that stores info and error records for later reading. Filters and the
 * console listener are global, so reset runs after each test to remove the console listener and
 * turn every tracer off again.
 */
package com.callazo.green.common;

import com.callazo.green.common.trace.ArrayStoreTraceListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tracing: class name filters set the levels, info is kept only while a tracer is on, errors
 * always; the console listener keeps the records the shell's info and errors commands print.
 */
class CJTraceTest {

    @AfterEach
    void reset() {
        // Without this reset, records and levels left by one test would reach the next one, since
        // both live in static state.
        CJTrace.removeConsoleListener();
        CJTrace.applyFilter(null, CJTrace.OFF);
    }

    @Test
    void filterLevelsReachTheConsoleListener() {
        CJTrace comm = new CJTrace("test.trace.comm.Link");
        CJTrace core = new CJTrace("test.trace.core.Engine");
        // Clears all levels first, so that the single pattern below alone decides which tracers
        // are on.
        CJTrace.applyFilter(null, CJTrace.OFF);
        // The pattern matches test.trace.comm.Link but not test.trace.core.Engine. applyFilter
        // returns true when it accepts a pattern.
        assertTrue(CJTrace.applyFilter("test.trace.comm.*", CJTrace.findLevelByName("detail")));
        ArrayStoreTraceListener console = CJTrace.initConsoleListener();

        // Setting the detail level also sets general, while verbose stays off.
        assertTrue(comm.detail && comm.general && !comm.verbose);
        assertFalse(core.on);

        comm.info("link up");
        // The info record of a tracer that is off is dropped, whereas the error on the next line
        // is kept whatever the level.
        core.info("not kept: tracer off");
        core.error("disk full");

        // Asks for up to 10 records of the given kind, more than this test writes.
        String[] infos = console.getMessages(ArrayStoreTraceListener.INFO, 10);
        String[] errors = console.getMessages(ArrayStoreTraceListener.ERROR, 10);
        assertEquals(1, infos.length);
        // Each record ends with "|<class name>| <message>".
        assertTrue(infos[0].endsWith("|test.trace.comm.Link| link up"), infos[0]);
        assertEquals(1, errors.length);
        assertTrue(errors[0].endsWith("|test.trace.core.Engine| disk full"), errors[0]);
        // the time comes first, in Date.toString() form, as the shell's debug listing cuts it
        assertTrue(errors[0].indexOf('|') >= 20);
    }

    @Test
    void theConsoleKeepsOnlyTheLastRecords() {
        // Has a capacity of 3. After e1 to e5 are written, only the newest three remain, oldest
        // first: e3, e4, e5.
        ArrayStoreTraceListener console = new ArrayStoreTraceListener(3);
        CJTrace.addListener(console);
        try {
            CJTrace t = new CJTrace("test.trace.Ring");
            for (int i = 1; i <= 5; i++)
                t.error("e" + i);
            String[] last = console.getMessages(ArrayStoreTraceListener.ERROR, 10);
            assertEquals(3, last.length);
            assertArrayEquals(new String[]{"e3", "e4", "e5"},
                    java.util.Arrays.stream(last).map(s -> s.substring(s.lastIndexOf("| ") + 2)).toArray());
        } finally {
            CJTrace.removeListener(console);
        }
    }

    @Test
    void badFiltersAndLevelNamesAreRefused() {
        // A pattern containing a semicolon and a space is refused by returning false, not by
        // throwing.
        assertFalse(CJTrace.applyFilter("com.x; rm", CJTrace.DETAIL));
        // An unknown level name throws instead of falling back to some default level.
        assertThrows(IllegalArgumentException.class, () -> CJTrace.findLevelByName("loud"));
    }
}
