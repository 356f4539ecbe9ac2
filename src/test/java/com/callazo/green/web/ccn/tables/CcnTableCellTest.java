/*
 * Tests how CCN table cells read and write a row, with the row faked by a dynamic proxy that keeps
 * its column values in a map. Each test seeds or inspects that map directly and compares it with
 * what the cell reports. The proxy's numeric format stands in for the point's real format.
 */
package com.callazo.green.web.ccn.tables;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.ccn.tables.formats.CcnFormat;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The cells of a CCN table row as the web tables read and write them, over a row of a point with a
 * numeric (data type 2) format.
 */
class CcnTableCellTest
{
    /**
     * Backing store for the proxy row's get and set. JUnit Jupiter makes a new test instance per
     * method by default, so each test starts with an empty map.
     */
    private final Map<CcnColumn, String> columns = new HashMap<>();

    /**
     * Only get, set and getFormat are answered; any other CcnRow call throws
     * UnsupportedOperationException naming the method, so a cell that starts using another row
     * method fails here.
     */
    private final CcnRow row = (CcnRow) Proxy.newProxyInstance(CcnRow.class.getClassLoader(), new Class<?>[] { CcnRow.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "get": return columns.get((CcnColumn) args[0]);
                    case "set": return columns.put((CcnColumn) args[0], (String) args[1]);
                    // Each call builds a new format: data type 2, length 8, magnitude and
                    // precision 0, not discrete, no definition map.
                    case "getFormat": return new CcnFormat() {
                        public short getDataType() { return 2; }
                        public int getMagnitude() { return 0; }
                        public int getPrecision() { return 0; }
                        public boolean isDiscrete() { return false; }
                        public int getLength() { return 8; }
                        public Map getDefMap() { return null; }
                        public int getDependency() { return 0; }
                        protected int getDiscrete() { return 0; }
                    };
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });

    @Test
    void releasedRowReadsAsNotForced() throws Exception
    {
        // A force level of -1, the released case the test is named for, must read as "false"
        // through the FORCED cell and as "0" rather than "-1" through the real column cell.
        columns.put(CcnColumn.FORCE_LEVEL, "-1");
        assertEquals("false", new CcnImaginaryTableCell(row, CcnTableCell.FORCED).get());
        assertEquals("0", new CcnRealTableCell(row, CcnColumn.FORCE_LEVEL, null).get());
    }

    @Test
    void descriptionIsWrittenAsTyped() throws Exception
    {
        // The text written through the cell must reach the row map unchanged.
        new CcnRealTableCell(row, CcnColumn.DESCRIPTION, null).set("Fan 1");
        assertEquals("Fan 1", columns.get(CcnColumn.DESCRIPTION));
    }
}
