/*
 * Deletes rows from the TRENDDATA_HISTORY table through the trend database bridge, either the rows
 * for one TID or every row, and commits after each delete.
 */
package com.callazo.green.core.process.util;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.TrendDB;

import java.sql.SQLException;

public class TrendFailedUpgradeDeleteHelper {

    private final DatabaseConnectionAdapter connector;
    private final TrendDB trendDB;

    public TrendFailedUpgradeDeleteHelper(DatabaseConnectionAdapter connector, TrendDB trendDB) {
        this.connector = connector;
        this.trendDB = trendDB;
    }

    public void deleteFromTrendDataHistoryTablebyTid(int tid) {

        try {
            // The commit runs only if the update succeeds. A SQLException from either call is
            // printed and swallowed, so callers get no failure signal.
            trendDB.getBridge().executeUpdate(connector, "DELETE FROM TRENDDATA_HISTORY WHERE TID_ = " + tid);
            trendDB.getBridge().commit();
        } catch (SQLException sq) {
            sq.printStackTrace();
        }
    }

    public void deleteFromTrendDataHistoryTable() {

        try {
            trendDB.getBridge().executeUpdate(connector, "DELETE FROM TRENDDATA_HISTORY");
            trendDB.getBridge().commit();
        } catch (SQLException sq) {
            sq.printStackTrace();
        }
    }
}
