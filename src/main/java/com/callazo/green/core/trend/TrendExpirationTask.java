package com.callazo.green.core.trend;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.trendframework.deleter.api.TrendDeleter;

/**
 * Class to manage trend database specific tasks of a trend expiration run.
 */

public class TrendExpirationTask implements TrendDeleter.TrendExpirationTask {
    private static final CJTrace trace = new CJTrace(TrendExpirationTask.class);
    /**
     * 86,400,000 ms. This fits in int, but products with day counts must be computed in long.
     */
    private static final long MILLIS_IN_A_DAY = 24 * 60 * 60 * 1000;

    /**
     * Process the initial task of deleting old TID trend samples. During the initial task, if necessary,
     * re-determine and store the number of days to keep trends and the trend source sourcepath.
     * Then determine the newest expired sequence number for the Tid.
     *
     * @param connector DatabaseConnectionAdapter from the connector that triggered the start task delete.
     * @param metadata Metadata bean for the Tid being deleted.
     * @param state TrendExpirationState for this TID delete.
     * @param fIgnoreExpirationDays True if the start task sequence number should be recomputed without considering
     *                              number of trend days to keep.
     * @throws CJException If the temporary session cannot be created or the database cannot be accessed.
     */
    public void processTidAutoDeletionInitialTask(DatabaseConnectionAdapter connector, MetaDataObjectBean metadata,
                                                  TrendExpirationState state, boolean fIgnoreExpirationDays)
                                                                                               throws CJException {
        TrendDB trendDb;

        try {
            trendDb = CoreDatabaseServer.getTrendDB();

            if (!fIgnoreExpirationDays) {
                // This value is kept whenever reading the days to keep fails with
                // CJDataValueException, so on such a fault the samples are effectively never
                // expired.
                int expirationDays = 9999;
                // Use a temporary session to determine the trend expiration days and trend source "sourcepath"
                try (CoreDataSession tempSession = CoreDataSession.open()) {
                    CoreNode nodeTrendLog = ((MetaDataObject) metadata).getTrendLogObject(tempSession);
                    String trendLogPath = nodeTrendLog.getFullPath();
                    // NOTE: If an exception occurs while getting the expiration days, the default expiration days of 9999
                    //       (set above) will be used.
                    int maxTrendDays = CoreProduct.getMaxTrendDays();
                    // A product-wide maximum other than -1 overrides the per trend log setting.
                    // Only -1 makes the trend log's own days to keep apply.
                    if (maxTrendDays == -1) {
                        expirationDays = getExpirationDays(nodeTrendLog, state.getDefaultExpirationDays());
                    } else {
                        expirationDays = maxTrendDays;
                    }
                    // The stored source path is rewritten and committed only when the trend log
                    // has moved, which avoids a metadata write on every run.
                    if (!metadata.getTrendLogSourcePath().equals(trendLogPath)) {
                        metadata.setTrendLogSourcePath(trendLogPath);
                        trendDb.getDbActionFactory().createTrendDatasourcesUpdater(connector).updateMetaData(metadata);
                        trendDb.commit(connector);
                    }

                } catch (CJDataValueException e) {
                    // This is logged and not rethrown, so the run goes on with the default
                    // expiration days instead of stopping this Tid.
                    CJProduct.logFault("Cannot determine trend log expiration days for Tid " + metadata.getTID(), e);
                } catch (CoreDatabaseException e) {
                    // A failure to open the session stops the task for this Tid, unlike a bad days
                    // value, which falls back to the default.
                    throw new TrendRecordManagerException("Cannot create temporary session to determine trend log expiration days and trend log path"
                                                          + " for Tid " + metadata.getTID(), e);
                }

                // Start time minus (number of days * milliseconds in a day) to determine delete start time
                long beforeTime = state.getStartTime() - ((long)expirationDays * MILLIS_IN_A_DAY);
                state.setNewestExpiredSeqNum(trendDb.getDbActionFactory().createTrendAggregationRetriever(connector).
                                             getNewestExpiredSeqNum(metadata,beforeTime));
            } else {
                // Ignoring the days to keep means every sample older than the run start time
                // counts as expired.
                state.setNewestExpiredSeqNum(trendDb.getDbActionFactory().createTrendAggregationRetriever(connector).
                                             getNewestExpiredSeqNum(metadata, state.getStartTime()));
            }
        } catch (CoreExpressionException e) {
            // Reached when the trend source expression cannot be resolved, so the samples are
            // treated as orphaned and are expired only after the orphan grace period.
            expireAndAuditOrphanedTrendSamples(connector, metadata, state);
        }
    }

    private void expireAndAuditOrphanedTrendSamples(DatabaseConnectionAdapter connector, MetaDataObjectBean metaData,
                                                    TrendExpirationState expirationState)
                                                                        throws DatabaseException {
        // Defaults to 7 days after the newest sample when the property is unset.
        int deleteOrphanedTrendsAfterDays = CoreProduct.getIntProperty("delete.orphaned.trends.after.days", 7);
        long newestSampleTimePlusOrphanedExpiryDays = metaData.getNewestSampleTime().getTime()
                + ((long)deleteOrphanedTrendsAfterDays * MILLIS_IN_A_DAY);

        // Orphaned samples are deleted only once the run starts after the newest sample time plus
        // the grace period. Before that, the expired sequence number is left unchanged.
        if (expirationState.getStartTime() > newestSampleTimePlusOrphanedExpiryDays) {
            // Uses the run start time as the cutoff, so all samples of the orphaned source are
            // expired at once.
            expirationState.setNewestExpiredSeqNum(CoreDatabaseServer.getTrendDB().getDbActionFactory().
                    createTrendAggregationRetriever(connector).getNewestExpiredSeqNum(metaData, expirationState.getStartTime()));
            StringBuffer strBuffer = new StringBuffer(256);
            strBuffer.append("Auto-Delete: Deleting all trend samples for non-existent trend source: ");
            strBuffer.append("TID = " + metaData.getTID() + " trend source, " + metaData.getTrendLogSourcePath());
            // Records the bulk deletion in the audit log, because no trend source remains that
            // would explain it.
            AuditLog.logComment(null,null,strBuffer.toString(),"");
        }
    }

    /**
     * Get the expiration days for the passed in trend log.
     * @param nodeTrendLog The trend log to get the expiration days for.
     * @param defaultExpirationDays the default expiration days, used when the trend log has none set.
     * @return The expiration days for the passed in trend log.
     * @throws CoreNotFoundException If the days-to-keep node cannot be found under the trend log.
     * @throws CJDataValueException If the expiration days cannot be determined for the passed in trend log.
     */
    private int getExpirationDays(CoreNode nodeTrendLog, int defaultExpirationDays)
                                                               throws CoreNotFoundException, CJDataValueException {
        // Throws CoreNotFoundException if the child is missing and ClassCastException if the child
        // is not an integer node.
        CoreIntegerNode histTrendDays = (CoreIntegerNode) nodeTrendLog.getChild("Days_To_Keep_Historical_Trends");
        int expirationDays = histTrendDays.getValue();
        // Zero means the trend log has no days to keep of its own, so the run default applies.
        if (expirationDays == 0) {
            expirationDays = defaultExpirationDays;
        }

        if (trace.general) {
            trace.info("Trend Log expiration days for " + nodeTrendLog + " = " + expirationDays);
        }

        return expirationDays;
    }
}
