/*
 * Builds a test table container whose rows are 100 generated MockCcnRow objects, each wrapping a
 * MockCcnPoint numbered by its row index. getTestTable is the entry point: it constructs the
 * table, runs init, then makeFresh, which fills the rows list that getRows hands out. A few early
 * rows are linked as dependents of earlier ones. Name, type, instance and number are fixed
 * strings, hasColumn accepts every column, commit does nothing and needsMakeFresh reports false.
 */
package com.callazo.green.web.ccn;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnTableContainer;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnHeader;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Mock CcnTableContainer for testing
 * This will do a make fresh and display a contained list of mock CcnRows
 */
public class MockCcnTable extends CcnTableContainer
{
    /**
     * Rows are held as MockCcnRow objects; the list stays null until makeFresh runs and is
     * replaced on each call.
     */
    private List rows;

    /**
     * The only way to get a populated table here, since it runs makeFresh before returning.
     */
    public static MockCcnTable getTestTable(CoreNode tableNode) throws CcnException {
        MockCcnTable table = new MockCcnTable();
        table.init(tableNode);

        table.makeFresh();
        return table;
    }

    private void init(CoreNode tableNode)
    {
        tableNode.getDisplayName();
    }

    @Override
    public void makeFresh() throws CcnException {
        generateRows();
    }

    /**
     * Create 100 mock rows, each with its own MockCcnPoint; rows 1 to 3 depend on earlier rows
     */
    private void generateRows() {
        int numberOfRows = 100;

        rows = new ArrayList();

        // Every point is built with this null comm table.
        MockCcnCommTable commTable = null;

        for (int i=0; i<numberOfRows; i++) {
            MockCcnPoint point = new MockCcnPoint(commTable, i);
            MockCcnRow row = new MockCcnRow(point, this, "mock_row_" + i);
            rows.add(row);

            // Rows 1 and 2 are registered as dependents of row 0, and row 3 of row 1; the point is
            // given the parent's index as a byte, so row 3 gets 1.
            if (i<4) {
                switch (i) {
                    case 0:
                        break;
                    case 1:
                        ((MockCcnRow)rows.get(0)).addDependency(row);
                        point.setDependency((byte)0);
                        break;
                    case 2:
                        ((MockCcnRow)rows.get(0)).addDependency(row);
                        point.setDependency((byte)0);
                        break;
                    case 3:
                        ((MockCcnRow)rows.get(1)).addDependency(row);
                        point.setDependency((byte)1);
                        break;
                }
            }
        }
    }

    public String getName() {
        return "Name";
    }

    public String getType() {
        return "Type";
    }

    public String getInstance() {
        return "Instance";
    }

    public String getNumber() {
        return "Number";
    }

    /**
     * Reports true for any column, including null.
     */
    public boolean hasColumn(CcnColumn col) {
        return true;
    }

    @Override
    public List getRows() {
        return rows;
    }

    @Override
    public void commit() {

    }

    public class MockCcnCommTable extends CcnTable
    {
        protected MockCcnCommTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int instance)
        {
            super(service, header, bus, address, instance);
        }
    }

    /**
     * Returning false means callers that check this flag do not regenerate the rows.
     */
    @Override
    public boolean needsMakeFresh()
    {
        return false;
    }
}
