/*
 * Decides which CCN tables and rows of a device go into a backup and reads them through a
 * CcnDiscoveryHelper; it can also trigger a table rebuild on a device and wait for it to finish.
 * Tables are filtered by type code. POC tables contribute only their filtered data tables as
 * sub-tables, and schedule tables contribute their whole schedule list. Other tables contribute
 * only points with a non-blank name and an editable value. Failures from the CCN layer are
 * rethrown as CcnBackupException.
 */
package com.callazo.green.ccn.backup;

import com.callazo.green.ccn.discovery.notification.StandardCcnTableDiscoveryObserver;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnException;
import com.callazo.green.comm.ccn.CcnPocDefTable;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnSchedulePoint;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnTableRow;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

public class CcnBackupTableReader {

    public static final String UPDATE_DB_TABLE = "UPDATEDB";
    public static final String UPDATE_DB_POINT = "UPDATDB";
    /**
     * Written to start a rebuild; the wait loop keeps polling while the point still reads this
     * value.
     */
    public static final String UPDATEDB_REBUILD_VALUE = "1";

    /**
     * One instance is shared by every getBackupTableList call made through this reader.
     */
    private StandardCcnTableDiscoveryObserver observer = new StandardCcnTableDiscoveryObserver();
    private CcnDiscoveryHelper discoveryHelper;

    public CcnBackupTableReader(CcnDiscoveryHelper discoveryHelper) {
        this.discoveryHelper = discoveryHelper;
    }

    /**
     * Creates a reader whose CcnDiscoveryHelper is built on the given processor.
     */
    public CcnBackupTableReader(CcnClientRequestProcessor processor) {
        discoveryHelper = new CcnDiscoveryHelper(processor);
    }

    /**
     * Rebuilds the tables of a Comfort Controller device by writing the rebuild
     * value to the UPDATDB point of its UPDATEDB table, then waits until
     * the rebuild has finished.
     *
     * @param address the CCN address of the controller.
     * @throws CcnBackupException if there is a problem with reading the CCN data.
     */
    public void rebuildTablesForComfortController(CcnAddress  address) throws CcnBackupException {
        try {
            // get the table that triggers the rebuild
            CcnTable table = discoveryHelper.getTable(address, UPDATE_DB_TABLE);

            CcnPoint point = readUpdateDbPoint(table);

            // set the value of the update db to the rebuild value
            point.setValue(UPDATEDB_REBUILD_VALUE);
            table.saveTableChanges();

            // now we have to wait until the tables rebuild
            waitForTablesToRebuild(table);
        } catch (CJException e) {
            throw new CcnBackupException("Failed to rebuild tables for comfort controller", e);
        }
    }

    /**
     * Starts from the rebuild value, so it always waits once before the first read. It then waits
     * before each read and returns as soon as the point holds any other value; for example, reads
     * of 1, 1, 0 mean three waits, about thirty seconds.
     */
    private void waitForTablesToRebuild(CcnTable table) throws CJException {
        String rebuildValue = UPDATEDB_REBUILD_VALUE;
        while (rebuildValue.equals(UPDATEDB_REBUILD_VALUE)) {
            waitForAWhile();
            CcnPoint updatePoint = readUpdateDbPoint(table);
            rebuildValue = updatePoint.getValue();
        }
    }

    /**
     * Overridable to change the ten-second pause. An interruption is swallowed and the interrupt
     * flag is cleared, so polling simply carries on.
     */
    protected void waitForAWhile() {
        try {
            Thread.sleep(1000 * 10);
        } catch (InterruptedException e) {
            // an interruption just ends this wait early
        }
    }

    /**
     * Calls loadPointList before each lookup, so every poll fetches the point list again instead
     * of reusing an earlier one.
     */
    private CcnPoint readUpdateDbPoint(CcnTable table) throws CJException {
        loadPointList(table);
        return table.getCcnPoint(UPDATE_DB_POINT);
    }

    public CcnDeviceTable readDeviceTable(CcnAddress address) throws CcnBackupException {
        try {
            return discoveryHelper.readDeviceTable(address.getBus(), address.getElement());
        } catch (CJException e) {
            throw new CcnBackupException("Failed to read device table for " + address, e);
        }
    }

    /**
     * Drops tables of types 17, 18 and 21 or 64 and 67, which isBackupTable excludes. The kept
     * tables stay in the order the helper returned them.
     */
    public List<CcnTable> readTables(CcnAddress address) throws CcnBackupException {
        try {
            List<CcnTable> tables = discoveryHelper.getBackupTableList(address, observer);
            List<CcnTable> filteredTables = new ArrayList<>();
            for (CcnTable table : tables) {
                if (isBackupTable(table)) {
                    filteredTables.add(table);
                }
            }
            return filteredTables;
        } catch (CJException e) {
            throw new CcnBackupException("Failed to read tables for " + address, e);
        }
    }

    /**
     * Only POC-type tables yield sub-tables, and the cast to CcnPocDefTable depends on that flag;
     * any other table gets an empty list. Sub-tables pass the same type filter as top-level
     * tables.
     */
    public List<CcnTable> readSubTables(CcnTable table) throws CcnBackupException {
        List<CcnTable> filteredSubTables = new ArrayList<>();
        if (table.isPOCType()) {
            CcnPocDefTable pocDef = (CcnPocDefTable)table;
            List<CcnTable> subTables = readSubTables(pocDef);
            for (CcnTable subTable : subTables) {
                if (isBackupTable(subTable)) {
                    filteredSubTables.add(subTable);
                }
            }
        }
        return filteredSubTables;
    }

    private List<CcnTable> readSubTables(CcnPocDefTable table) throws CcnBackupException {
        try {
            return table.getDataTables();
        } catch (CJException e) {
            throw new CcnBackupException("Failed to read sub-tables for table " + table.getName(), e);
        }
    }

    /**
     * POC tables have no rows of their own, so CcnBackup keeps them only when some sub-table kept
     * content. Type 1556 returns its schedule list unfiltered, and any other type returns the
     * filtered point list.
     */
    public List<CcnTableRow> readRows(CcnTable table) throws CcnBackupException {
        if (!table.isPOCType()) {
            if (isScheduleTable(table))
                return readSchedules(table);
            else
                return readPoints(table);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Copies into a List<CcnTableRow> because a List<CcnSchedulePoint> cannot be returned as that
     * type directly.
     */
    private List<CcnTableRow> readSchedules(CcnTable table) throws CcnBackupException {
        List<CcnTableRow> filteredScheduleList = new ArrayList<>();
        List<CcnSchedulePoint> scheduleList = loadScheduleList(table);
        filteredScheduleList.addAll(scheduleList);
        return filteredScheduleList;
    }

    /**
     * A RuntimeException from one point is printed and that point is left out. A CcnException
     * becomes a CcnBackupException and aborts the whole table.
     */
    private List<CcnTableRow> readPoints(CcnTable table) throws CcnBackupException {
        List<CcnTableRow> filteredPointsList = new ArrayList<>();
        List<CcnPoint> pointsList = loadPointList(table);
        for (CcnPoint point : pointsList) {
            try {
                if (isBackupPoint(point, table)) {
                    filteredPointsList.add(point);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return filteredPointsList;
    }

    private boolean isBackupTable(CcnTable table) {
        return !isReadOnlyTable(table) && !isAlarmTable(table);
    }

    private boolean isScheduleTable(CcnTable table) {
        int tableType = table.getType();
        return tableType == 1556;
    }

    private boolean isAlarmTable(CcnTable table) {
        int tableType = table.getType();
        return tableType == 67 || tableType == 64;
    }

    private boolean isReadOnlyTable(CcnTable table) {
        int tableType = table.getType();
        return tableType == 17 || tableType == 18 || tableType == 21;
    }

    /**
     * A name made only of spaces counts as blank, so such a point is skipped even when its value
     * is editable.
     */
    private boolean isBackupPoint(CcnPoint point, CcnTable table) throws CcnBackupException {
        try {
            return !point.getName().trim().isEmpty() && point.isValueEditable();
        } catch (CcnException e) {
            throw new CcnBackupException("table " + table.getName() + " has not loaded points properly", e);
        }
    }

    private List<CcnPoint> loadPointList(CcnTable table) throws CcnBackupException {
        try {
            return table.getPointList(true, null, null, false);
        } catch (CJException e) {
            throw new CcnBackupException("Failed to read points for table " + table.getName(), e);
        }
    }

    private List<CcnSchedulePoint> loadScheduleList(CcnTable table) throws CcnBackupException {
        try {
            return table.getPointList(true, null, null, false);
        } catch (CJException e) {
            throw new CcnBackupException("Failed to read points for table " + table.getName(), e);
        }
    }
}
