/*
 * Writes a two-column table through TableSerializer to a file or reads one from a string, using
 * NumberTable as both source and target. NumberTable hands out its headers and rows when written
 * and collects rows when read, refusing any row that is not exactly two values with an integer
 * second value. That refusal lets the serializer's imported count and failed-row list be checked.
 * Reads go into a fresh NumberTable whose headers already start as Name and Number.
 */
package com.callazo.green.builderutils.foundation.serialize.table;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 19: tables are written as delimited text and read back; values holding the delimiter are
 * quoted, and rows the table refuses are kept as failed.
 */
class TableSerializerTest {

    /** A table of names and numbers that refuses rows whose number is not an integer. */
    private static class NumberTable implements TableData {
        /**
         * The header list must be a resizable copy because setColumnsAs clears and refills it, and
         * a bare Arrays.asList list would throw on clear.
         */
        final List<String> headers = new ArrayList<>(Arrays.asList("Name", "Number"));
        final List<List<String>> rows = new ArrayList<>();
        boolean withHeaders = true;

        public boolean serializeHeaders() { return withHeaders; }
        public String getHeaderValue(int column) { return headers.get(column); }
        public int getNumberOfRows() { return rows.size(); }
        public int getNumberOfColumns() { return headers.size(); }
        public String getStringValueAt(int row, int column) { return rows.get(row).get(column); }
        public void setColumnsAs(List<String> columns) { headers.clear(); headers.addAll(columns); }
        public boolean setRowValues(List<String> rowValues) { return setRowValues(rowValues, rows.size()); }
        /**
         * rowIndex is ignored, so every accepted row is appended at the end. The size check runs
         * first, so a short row is refused before get(1) could throw. The value is trimmed, so "
         * 12" passes while "1.5" and "open" do not.
         */
        public boolean setRowValues(List<String> rowValues, int rowIndex) {
            if (rowValues.size() != 2 || !rowValues.get(1).trim().matches("-?\\d+")) {
                return false;
            }
            // The values are copied so a later change to the list the serializer passed in cannot
            // alter the stored row.
            rows.add(new ArrayList<>(rowValues));
            return true;
        }
        public void update() { }
    }

    @Test
    void writesAndReadsBackADelimitedTable(@TempDir File dir) throws Exception {
        NumberTable written = new NumberTable();
        // The comma inside "Fan, supply" is the delimiter, so this value has to be quoted on
        // write; reading back the same row proves the quoting round-trips.
        written.rows.add(Arrays.asList("Fan, supply", "12"));
        written.rows.add(Arrays.asList("Damper", "40"));
        File file = new File(dir, "table.csv");
        TableSerializer serializer = new TableSerializer();
        assertTrue(serializer.write(file, written));

        NumberTable read = new NumberTable();
        new TableSerializer().read(file, read);

        assertEquals(written.rows, read.rows);
        assertEquals(Arrays.asList("Name", "Number"), read.headers);
    }

    @Test
    void keepsTheRowsTheTableRefuses() throws Exception {
        TableSerializer serializer = new TableSerializer();
        NumberTable table = new NumberTable();
        // Of the lines after the header, only "Pump,3" passes NumberTable's check, so one row is
        // imported; "Valve,open" is refused because "open" does not match -?\d+.
        serializer.read("Name,Number\nPump,3\nValve,open\n", table);

        assertEquals(1, serializer.getNumberOfImportedRows());
        List<List<String>> failed = serializer.getRowsThatFailedToImport();
        // the header row comes first, then the refused row
        assertEquals(Arrays.asList(Arrays.asList("Name", "Number"), Arrays.asList("Valve", "open")), failed);
    }

    @Test
    void readsTheFirstLineAsARowWhenHeadersAreOff() throws Exception {
        NumberTable table = new NumberTable();
        // With serializeHeaders false, the expected rows show that "Pump,3" is kept as data rather
        // than taken as a header line.
        table.withHeaders = false;
        new TableSerializer().read("Pump,3\nFan,4\n", table);

        assertEquals(Arrays.asList(Arrays.asList("Pump", "3"), Arrays.asList("Fan", "4")), table.rows);
    }
}
