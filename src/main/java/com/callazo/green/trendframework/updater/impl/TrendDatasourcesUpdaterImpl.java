/*
 * Writes one DATASOURCES row from a MetaDataObjectBean, using the shared update statement text
 * held by TrendDBBufferedCreatorImpl. Eleven positional parameters are bound, with the TID last as
 * the row key. A result other than exactly one updated row fails with a DatabaseException. On
 * SQLException the call is retried if trendDB re-established the connection; otherwise it is
 * traced and rethrown.
 */
package com.callazo.green.trendframework.updater.impl;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.updater.api.TrendDatasourcesUpdater;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Updates DATASOURCES table rows
 */
public class TrendDatasourcesUpdaterImpl implements TrendDatasourcesUpdater {
    private static final CJTrace trace = new CJTrace(TrendDatasourcesUpdaterImpl.class);

    private final TrendDB trendDB;
    private final DatabaseConnectionAdapter connector;

    public TrendDatasourcesUpdaterImpl(DatabaseConnectionAdapter connector, TrendDB trendDB) {
        this.trendDB = trendDB;
        this.connector = connector;
    }

    /**
     * Uses the bridge's own connector for every statement when no connector is given.
     */
    public TrendDatasourcesUpdaterImpl(TrendDB trendDB) {
        this(trendDB.getBridge().getBridgeConnector(),trendDB);
    }

    @Override
    public int updateMetaData(MetaDataObjectBean mdo) throws DatabaseException {
        PreparedStatement ps = null;
        try {
            try {
                // Parameters 1 to 11 must keep the order of the placeholders in
                // updateDataSourceStr; any change to that statement has to be mirrored here.
                ps = trendDB.getBridge().getPreparedStatement(connector, TrendDBBufferedCreatorImpl.updateDataSourceStr);
                // The cast narrows the equipment dbid to int before it is bound.
                ps.setInt(1,(int) mdo.getEquipmentDbid());
                // The source path is passed through cutStringToLength with the bridge's maximum
                // string length before binding.
                String strSourcePath = CJIO.cutStringToLength(mdo.getTrendLogSourcePath(), trendDB.getBridge().getMaxStringLength());
                ps.setString(2, strSourcePath);
                ps.setString(3, mdo.getSourceProperty());
                ps.setString(4, mdo.getDataSeriesTable());
                // The oldest and newest sample times are dereferenced directly, so they must be
                // non-null, unlike the last controller sample time below.
                ps.setTimestamp(5, new Timestamp(mdo.getOldestSampleTime().getTime()));
                ps.setTimestamp(6, new Timestamp(mdo.getNewestSampleTime().getTime()));
                ps.setInt(7, mdo.getLastSequenceNumber());
                ps.setInt(8, mdo.getRecordCount());
                ps.setInt(9, mdo.getLastControllerSequenceNumber());
                Date lastControllerSampleTime = mdo.getLastControllerSampleTime();
                // A missing last controller sample time is stored as SQL NULL rather than failing.
                ps.setTimestamp(10, lastControllerSampleTime == null ? null : new Timestamp(lastControllerSampleTime.getTime()));
                ps.setInt(11, mdo.getTID());
                int rowsUpdated = trendDB.getBridge().executeUpdate(connector, ps);
                // Both zero rows, meaning no row for this TID, and more than one row count as
                // failure; this DatabaseException is not an SQLException, so it skips the
                // reconnect retry, while the finally block still releases the statement.
                if (rowsUpdated != 1) {
                    throw new DatabaseException("Data source was not updated");
                }
                return rowsUpdated;
            } finally {
                trendDB.getBridge().finishPreparedStatement(connector, ps);
            }
        } catch (SQLException e) {
            // A successful reconnect repeats the whole update, including the one-row check.
            if (trendDB.reestablishConnectionIfNeeded(connector,e)) {
                return updateMetaData(mdo);
            }
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw trendDB.getDatabaseException(ps, e.getMessage(), e);
        }
    }

}
