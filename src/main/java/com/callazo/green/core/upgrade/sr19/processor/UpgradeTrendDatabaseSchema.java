/*
 * Runs a threaded upgrade of legacy trend data, then tidies up. execute builds an upgrade process
 * over one trend database resolver, starts the global progress operation and runs the upgrade. If
 * the process reports that the source may be deleted, dropTrendData removes the legacy trend data
 * and metadata tables. updateAuditLogMessages then copies each trend id's audit messages into the
 * core audit log. Both helpers retry after a re-established trend database connection and
 * otherwise throw. A trend-framework cancel becomes an upgrade cancellation, and reporting errors
 * and CJException become upgrade failures.
 */
package com.callazo.green.core.upgrade.sr19.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.CoreTrendUpgradeIntegrityCheckerFactoryImpl;
import com.callazo.green.core.trend.CoreTrendUpgradeProgressReporterFactoryImpl;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeCancelledException;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportCreatorImpl;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;
import com.callazo.green.trendframework.resolver.impl.TrendDbResolverImpl;
import com.callazo.green.trendframework.upgrade.TrendIdAuditContext;
import com.callazo.green.trendframework.upgrade.TrendReportingRuntimeException;
import com.callazo.green.trendframework.upgrade.TrendUpgradeAuditLogDb;
import com.callazo.green.trendframework.upgrade.TrendUpgradeCancelException;
import com.callazo.green.trendframework.upgrade.TrendUpgradeIntegrityCheckerFactory;
import com.callazo.green.trendframework.upgrade.TrendUpgradeProcess;
import com.callazo.green.trendframework.upgrade.TrendUpgradeProcessImpl;
import com.callazo.green.trendframework.upgrade.TrendUpgradeProgressReporterFactory;
import com.callazo.green.trendframework.upgrade.TrendUpgradeThreaded;
import com.callazo.green.trendframework.upgrade.TrendUpgradeThrottle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

public class UpgradeTrendDatabaseSchema implements Processor {



    @Override
    public void execute(CoreNode node) {

        TrendUpgradeProgressReporterFactory coreTrendFactoryImpl = null;
        TrendUpgradeIntegrityCheckerFactory integrityCheckerFactoryImpl = null;

        // One resolver is shared by the upgrade process and both cleanup helpers, so they all work
        // on the same trend database.
        TrendDbResolver trendDbResolver = new TrendDbResolverImpl(CoreDatabaseServer.getTrendDB(), Core.getSystemDirectory().getPath());

        TrendUpgradeThreaded upgradeThreads = new TrendUpgradeThreaded(8);

        // Cleaning of upgraded data is turned on only when CJProduct.isAOpen() is true.
        boolean cleanUpgradedData = CJProduct.isAOpen();
        boolean deleteSource = !CJProduct.isDeveloper();   // Users we delete it developers don't

        try {
            coreTrendFactoryImpl = new CoreTrendUpgradeProgressReporterFactoryImpl();
            integrityCheckerFactoryImpl = new CoreTrendUpgradeIntegrityCheckerFactoryImpl();
            TrendUpgradeProcess threadedUpgrader = new TrendUpgradeProcessImpl(
                    trendDbResolver,
                    coreTrendFactoryImpl,
                    integrityCheckerFactoryImpl,
                    true,
                    cleanUpgradedData,
                    deleteSource,
                    true,
                    TrendUpgradeThrottle.Priority.PRIORITY_HIGH,
                    false,
                    false
            );

            coreTrendFactoryImpl.getGlobalUpgradeProgressReporter().startOperation();
            upgradeThreads.upgradeTrendsThreaded(threadedUpgrader);

            //If the source can be deleted we can
            // remove the trend metadata and trend data tables then update
            // the trend auditlog summary and message entries
            if (threadedUpgrader.sourceCanBeDeleted(coreTrendFactoryImpl.getGlobalUpgradeProgressReporter())) {

                coreTrendFactoryImpl
                        .getGlobalUpgradeProgressReporter()
                        .reportProgress(
                                "Please wait....Dropping Legacy Trend Data.");
                dropTrendData(trendDbResolver);
            }


            coreTrendFactoryImpl
                    .getGlobalUpgradeProgressReporter()
                    .reportProgress(
                            "Please wait....Updating Trend Upgrade audit information.");

            // Runs whether or not the legacy tables were dropped, using the per-trend-id audit
            // contexts gathered during the upgrade.
            updateAuditLogMessages(trendDbResolver,
                    threadedUpgrader.getTrendIdContexts());

        } catch (TrendUpgradeCancelException e) {
            throw new UpgradeCancelledException(e.getMessage());
        } catch (TrendReportingRuntimeException | CJException e) {
            throw new UpgradeFailedException(e.getMessage());
        }
    }


    /**
     * Copies the audit rows of every legacy trend id, plus id -1, into the audit log with the user
     * field set to System. The -1 entry is added to the caller's map. Each id gets its own retry
     * loop.
     */
    public void updateAuditLogMessages(TrendDbResolver trendDbResolver, HashMap<Integer, TrendIdAuditContext> auditContexts
    ) throws DatabaseException {

        TrendDB trendDb = trendDbResolver.getTrendDB();
        AuditDB dbAuditLog = CoreDatabaseServer.getAuditDB();

        // Add an entry for trend id -1
        auditContexts.put(-1, new TrendIdAuditContext(-1));

        for (TrendIdAuditContext auditContext : auditContexts.values()) {
            // Counts this trend id's rows already inserted and survives retries, so a re-read does
            // not insert them twice. For example, after a drop following 3 rows, the next pass
            // skips rows 0 to 2 and inserts from the fourth.
            int copied = 0;
            while (true) {
                // A fresh pooled connection is taken for each attempt and closed when that attempt
                // ends, whether it succeeded or threw.
                try (PooledConnection connector = new PooledConnectionAdapterImpl(trendDbResolver.getSystemName())) {

                    PreparedStatement ps = null;
                    try {

                        connector.acquireConnection();

                        // read  trend messages for each legacy trend id
                        ps = trendDb.getBridge().getPreparedStatement(connector, TrendUpgradeAuditLogDb.selectAuditStr);
                        // The statement's first parameter is bound to the legacy trend id.
                        ps.setInt(1, auditContext.getId());
                        JdbcBridge.JdbcStatementContext stmtCtx = trendDb.getBridge().executeQueryPreparedStmt(connector, ps);

                        // get a resultset from our statement

                        try (ResultSet trendResultSet = stmtCtx.getResultSet()) {
                            // add the trend audit log messages to the auditlog

                            int row = 0;
                            while (trendResultSet.next()) {
                                if (row++ < copied) {
                                    continue;
                                }
                                //Timestamp
                                Date ts = trendResultSet.getTimestamp(2);
                                //summary
                                String summary = trendResultSet.getString(4);
                                //message
                                String message = trendResultSet.getString(5);

                                // Each row is inserted as soon as it is read, which is why copied
                                // is bumped right after the insert rather than at the end.
                                dbAuditLog.insertAuditLogRecord(ts, "System", "-", "-", summary, message, "");
                                copied++;
                            }
                        }
                    } finally {
                        trendDb.getBridge().finishPreparedStatement(connector, ps);
                    }
                } catch (SQLException | InterruptedException | CoreDatabaseException e) {
                    // After a reconnect only this trend id is read again, skipping the rows
                    // already copied.
                    if (trendDb.reestablishConnectionIfNeeded()) {
                        // Retries the same trend id from the top of the while loop; ids already
                        // finished are not revisited.
                        continue;
                    }
                    // When no reconnection happens the whole copy stops here, leaving later trend
                    // ids unprocessed.
                    throw new DatabaseException("Error attempting to read the Trend Auditlog messages." + e.getMessage());
                }
                // Reached only after a pass that read this trend id's rows to the end without
                // error.
                break;
            }
        }
    }


    /**
     * Drops the legacy trend data table and then the metadata table, committing after each.
     * dataDropped records whether the first drop finished, so a retry after reconnecting skips it.
     * If the metadata drop fails, only that drop is retried; if the data drop fails, both are.
     * Errors during the retry are not caught here.
     */
    public void dropTrendData(TrendDbResolver trendDbResolver) throws DatabaseException {

        TrendDB trendDb = trendDbResolver.getTrendDB();
        boolean dataDropped = false;
        try {

            trendDb.executeUpdate("DROP TABLE " + TrendLegacySupportCreatorImpl.trendDataTD.getName());
            trendDb.commit();
            dataDropped = true;

            trendDb.executeUpdate("DROP TABLE " + TrendLegacySupportCreatorImpl.metaDataTD.getName());
            trendDb.commit();
        } catch (DatabaseException e) {
            // After a reconnect only the drops not yet done are attempted again.
            if (trendDb.reestablishConnectionIfNeeded()) {
                if (!dataDropped) {
                    trendDb.executeUpdate("DROP TABLE " + TrendLegacySupportCreatorImpl.trendDataTD.getName());
                    trendDb.commit();
                }
                trendDb.executeUpdate("DROP TABLE " + TrendLegacySupportCreatorImpl.metaDataTD.getName());
                trendDb.commit();
                return;
            }
            // Thrown when reestablishConnectionIfNeeded reports no reconnection.
            throw new DatabaseException("Error attempting to read the Trend Auditlog messages." + e.getMessage());
        }
    }
}
