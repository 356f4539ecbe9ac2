/*
 * Writes the total trend data source count and the total sample count for one system into a JSON
 * node. It opens the product and the database read-only the same way DatabaseStats does. The
 * counts are queried over a pooled connection opened on the system directory. Any of the caught
 * errors is recorded as an "error" field instead of the counts.
 */
package com.callazo.green.core.metrics;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.trendframework.TrendDataAccessException;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Closeable;
import java.sql.SQLException;
import java.text.DecimalFormat;

public class TrendStats implements Closeable {
    private final String systemName;

    public TrendStats(String sysName) {
        this.systemName = sysName;

        open();
    }

    public void open() {

        try {
            CoreApp.initCJProduct();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            CoreDatabaseServer.open(systemName,true,true,CoreDatabaseServer.READ_ONLY_MODE);
        } catch (CoreDatabaseException e) {
            e.printStackTrace();
        }
    }

    public void something(ObjectNode node) {
        // try-with-resources closes the pooled connection even when a query fails.
        try (PooledConnection connector = new PooledConnectionAdapterImpl(Core.getSystemDirectory().getPath())) {
            TrendDB trendDB = CoreDatabaseServer.getTrendDB();
            // A connection is acquired before either count query uses the connector.
            connector.acquireConnection();
            long trendSourceCount = CoreDatabaseServer.getTrendDB().getDbActionFactory().createTrendDatasourcesRetriever(connector).getTotalDatasourcesCount();
            long totalSampleCount = trendDB.getTotalTrendSampleCount(connector);
            // The counts are written as grouped strings rather than numbers, so 1234567 becomes
            // "1,234,567".
            DecimalFormat formatter = new DecimalFormat("#,###");
            node.put("total-trend-sources", formatter.format(trendSourceCount));
            node.put("total-trend-samples", formatter.format(totalSampleCount));
        } catch (SQLException | InterruptedException | CoreDatabaseException | DatabaseException |
                 TrendDataAccessException e) {
            node.put("error", e.getMessage());
        }
    }

    @Override
    public void close() {
        // Skips closing when the database never became available, for example after a failed open.
        if (CoreDatabaseServer.isDatabaseAvailable()) {
            CoreDatabaseServer.close();
        }
    }
}
