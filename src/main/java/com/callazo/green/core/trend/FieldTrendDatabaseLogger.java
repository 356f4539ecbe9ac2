/*
 * Pulls trend samples from field devices through the executor, drops time-change samples whose
 * drift is implausible, and writes the rest into the trend database. The main path is
 * logTrendsWithSave. It reads the stored metadata on a reader connection and decides from the
 * notification time whether a fetch is needed. It then fetches by controller sequence or by time
 * range, with a daylight-saving retry, and filters the samples. Next, under a writer connection
 * keyed by the trend path, it inserts the records, updates the controller sequence position and
 * commits. Filtered-out samples are quarantined afterwards on a separate connection, and
 * communication failures found in an exception's cause chain are swallowed rather than rethrown.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.connection.ConnectionException;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommNoProtocolException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.dbtask.TrendDbTaskHandlerFactory;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.trendframework.SyntheticTrendSample;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.connectionpool.PooledConnectionSemaphoreImpl;
import com.callazo.green.trendframework.connectionpool.TrendDbPooledConnectionAdapterImpl;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;
import com.callazo.green.trendframework.upgrade.TrendIdAuditContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Reads trends from the field and logs them to the trend database.
 */
public class FieldTrendDatabaseLogger {

    /**
     * The trace's verbose and general flags gate every diagnostic message in this class.
     */
    private static final CJTrace trace = new CJTrace(FieldTrendDatabaseLogger.class);

    /**
     * Runs field reads asynchronously and also supplies the record manager used for every insert
     * and metadata lookup.
     */
    private final TrendRequestExecutor exec;
    private final TrendRecordManager trendRecordManager;
    /**
     * Source of the commit calls and of the per-key semaphore manager behind both pooled
     * connection kinds.
     */
    private final TrendDB trendDB;
    private final TrendDbTaskHandlerFactory dbTaskFactory;

    public FieldTrendDatabaseLogger(TrendRequestExecutor exec) {
        this.exec = exec;
        trendRecordManager = exec.getTrendRecordManager();
        trendDB = CoreDatabaseServer.getTrendDB();
        dbTaskFactory = new TrendDbTaskHandlerFactory();
    }

    public CoreDataSession createCoreDataSession(ServiceUserSession serviceUserSession) throws CoreDatabaseException {
        return CoreDataSession.open(serviceUserSession);
    }

    /**
     * Evaluates the path from the session root, so it must be a path that resolves from there.
     */
    public TrendAdapter createTrendAdapterForThisRequest(CoreDataSession coreDataSession, String trendLogGqlPath) throws CJException{
        CoreNode nodeTrendLog = findTrendlogCoreNodeForThisRequest(coreDataSession, trendLogGqlPath);

        return TrendAdapter.getMyAdapter(nodeTrendLog);
    }

    public CoreNode findTrendlogCoreNodeForThisRequest(CoreDataSession coreDataSession, String trendLogGqlPath) throws CoreExpressionException {
        return coreDataSession.getRoot().evalToNode(trendLogGqlPath);
    }

    public TrendAdapter createTrendAdapterForThisRequest(CoreDataSession coreDataSession, SyntheticTrendSample trendSample) throws CJException{
        CoreNode nodeTrendLog = findTrendlogCoreNodeForThisRequest(coreDataSession, trendSample);

        return TrendAdapter.getMyAdapter(nodeTrendLog);
    }

    @SuppressWarnings({"RedundantThrows"})
    CoreNode findTrendlogCoreNodeForThisRequest(CoreDataSession coreDataSession, SyntheticTrendSample trendSample) throws CoreExpressionException, CoreNotFoundException {
        // Finds the equipment node by its database id first, then evaluates the sample's relative
        // path from that node rather than from the root.
        return coreDataSession.getNode(trendSample.getEquipmentDbid()).evalToNode(trendSample.getRelativePath());
    }

    public MetaDataObjectBean findMetaDataCreateIfNotExist(DatabaseConnectionAdapter dbConnection, CoreDataSession coreDataSession, TrendAdapter trendAdapter) throws TrendHistorianServiceException, TrendRecordManagerException, DatabaseException {
        // The true flag lets the task create metadata when none exists. The caller must already
        // hold and acquire the connection.
        return dbTaskFactory.createGetMetaDataDbTask(dbConnection, coreDataSession, trendAdapter, trendRecordManager, true).process();
    }

    public MetaDataObjectBean findMetaDataNoCreate(CoreDataSession coreDataSession, TrendAdapter trendAdapter) throws TrendHistorianServiceException, TrendRecordManagerException, CoreDatabaseException, InterruptedException, SQLException, DatabaseException {
        // Opens a reader connection on the semaphore keyed by the trend's full path;
        // try-with-resources releases it even when the task throws.
        try (PooledConnectionAdapterImpl lockedConnector = createPooledDbReaderConnection(trendAdapter.getFullPath())) {
            lockedConnector.acquireConnection();
            // The false flag means nothing is created, so a trend without metadata yields whatever
            // the task returns for a missing row, which the callers treat as null.
            return dbTaskFactory.createGetMetaDataDbTask(lockedConnector, coreDataSession, trendAdapter, trendRecordManager, false).process();
        }
    }

    public MetaDataObjectBean findMetaDataCreateIfNeeded(DatabaseConnectionAdapter dbConnection, CoreDataSession coreDataSession, TrendAdapter trendAdapter) throws TrendRecordManagerException {
        // Goes straight through the record manager with create set to true instead of through a
        // database task; it is used only while the writer lock is held.
        return trendRecordManager.getMetaData(dbConnection, coreDataSession, trendAdapter.getFullPath(), true);
    }

    public TrendSampleSequenceContainer findFieldTrendsByRangeWithWaitFuture(TrendAdapter trendAdapter, Date startDate, int lastSequenceNumber, Date lastSampleTime) throws ExecutionException, InterruptedException {
        // A null end date leaves the range open, and the sequence number and sample time let the
        // field read resume from the controller's last position.
        Callable<TrendSampleSequenceContainer> getFieldTrends = new GetFieldTrendsByRange(trendAdapter, startDate, null, false, lastSequenceNumber, lastSampleTime);

        Future<TrendSampleSequenceContainer> futureTrends = exec.submitFieldTask(getFieldTrends);

        // Blocks until the field task finishes; a failure inside the task surfaces as
        // ExecutionException.
        return futureTrends.get();
    }

    public TrendSampleSequenceContainer findFieldTrendsByRangeWithWaitFuture(TrendAdapter trendAdapter, Date startDate, Date endDate) throws ExecutionException, InterruptedException {
        // Passes -1 and null as the "no sequence" pair, so this overload always reads purely by
        // time range.
        Callable<TrendSampleSequenceContainer> getFieldTrends = new GetFieldTrendsByRange(trendAdapter, startDate, endDate, false, -1, null);

        Future<TrendSampleSequenceContainer> futureTrends = exec.submitFieldTask(getFieldTrends);

        return futureTrends.get();
    }

    Long findTimeDriftThresholdTolerence() {
        // Default of 172800 seconds, which is 48 hours, read from product properties on every
        // call.
        return CJProduct.getLongProperty("trend.service.timesync.drift.tolerance.threshold.secs", 172800L);
    }

    Long findModuleInitializeTimeChangeThreshold() {
        // Default of 157680000 seconds, which is 5 years of 365 days, read on every call.
        return CJProduct.getLongProperty( "trend.service.timesync.module.initialize.threshold.secs", 157680000L);
    }

    /*
    Logs the excluded time change sample to the trends log, and to the error log when the delta is below the module initialize threshold.
     */
    void logSpuriousTimeChangeIncident(@NotNull final CoreTrendRecord trendRecord, final Float timeChangeValue, final Long timeChangeThreshold, final String trendSourceIdentifier){
        String msg = "Trend time change sample has been excluded: A time change sample was collected with a delta value that exceeds the drift tolerance of [" + timeChangeThreshold + "]."
                + FileLogger.LINE_SEPARATOR + "Delta value: [" + timeChangeValue + "]. Sample time (time changed to time): [" + trendRecord.getTimestamp() + "]"
                + FileLogger.LINE_SEPARATOR + "Trend source identifier: [" + trendSourceIdentifier + "]";

        // A fresh Throwable is used only to capture the current stack for the log entry.
        logTrendIncident(msg, new Throwable());

        Long moduleInitializeTimeChangeThreshold = findModuleInitializeTimeChangeThreshold();

        // For example, with the default thresholds a delta of 200000 is excluded and also reported
        // through ErrorManager, while a delta above 157680000 is written only to the trends log.
        if (timeChangeValue < moduleInitializeTimeChangeThreshold)
            ErrorManager.logError(7006, msg);
    }

    private void logTrendIncident(@NotNull String incidentMessage, @NotNull Throwable cause ) {
        try {
            // The stack trace and the cause message are appended only when they are non-empty. If
            // the trends log cannot be written, the message goes to standard error instead of
            // being thrown.
            String stack = CJIO.traceToString(cause);

            FileLogger logger = FileLogger.getLogger(FileLogger.TRENDS);
            logger.print(
                    incidentMessage
                            + FileLogger.LINE_SEPARATOR
                            + (cause.getMessage() == null ? "" : "Cause: " + cause.getMessage() + FileLogger.LINE_SEPARATOR)
                            + (stack.length() == 0 ? "" : stack + FileLogger.LINE_SEPARATOR));
        } catch (IOException e) {
           System.err.println("\nSYSTEM WARNING - Cannot write to trends.txt:" + e.getMessage() + "\n");
        }
    }

    public List<CoreTrendRecord> filterFieldDataByTimeChangeType(List<CoreTrendRecord> fieldData, String trendSourceIdentifier) {
        // Keeps every record that is not a time-change sample. It drops a time-change sample only
        // when its absolute delta is strictly above the threshold, so a delta equal to 172800 is
        // kept.
        Predicate<CoreTrendRecord> timeChangeFilter = (CoreTrendRecord trendRecord) -> {
            if (trendRecord.getValueType() == CoreTrendRecord.DATUM_TYPE_TIME_CHANGE ) {
                Long timeChangeThreshold = findTimeDriftThresholdTolerence();
                Float timeChangeValue = Math.abs(trendRecord.getValueAsTimeChange());
                if (timeChangeValue > timeChangeThreshold) {
                    logSpuriousTimeChangeIncident(trendRecord, timeChangeValue, timeChangeThreshold, trendSourceIdentifier);
                    return false;
                }
            }
            return true;
        };

        // Returns a new list in the original order, so the caller must store it back into the
        // container for the filter to take effect.
        List<CoreTrendRecord> fieldTimeChangeSampleList = fieldData
                .stream()
                .filter(timeChangeFilter)
                .collect(Collectors.toList());

        return fieldTimeChangeSampleList;
    }

    public SimpleResult logTrendsToDatabaseWithSave(DatabaseConnectionAdapter dbConnection, MetaDataObjectBean metaDataForCurrentTrendSource, TrendSampleSequenceContainer fieldTrends, boolean isManualSave)
            throws TrendHistorianServiceException, TrendRecordManagerException, DatabaseException {
        return dbTaskFactory.createLogTrendsWithSaveDbTask(dbConnection, trendRecordManager, metaDataForCurrentTrendSource, fieldTrends, isManualSave).process();
    }

    public SimpleResult insertSingleTrendRecordIntoDatabaseWithSave(DatabaseConnectionAdapter dbConnection, MetaDataObjectBean metadata,
                                                          CoreTrendRecord coreTrendRecord) throws Exception {
        // Adds one record and commits on the caller's connection, so the caller is responsible for
        // having acquired the writer lock.
        TrendDB trendDB = CoreDatabaseServer.getTrendDB();

        boolean isSaveOperation = true;

        trendRecordManager.addRecords(dbConnection, metadata, new TrendSampleSequenceContainer(Collections.singletonList(coreTrendRecord)));

        trendDB.commit(dbConnection);

        // Always reports a save operation, since the method has no non-save path.
        return new SimpleResult(isSaveOperation);
    }

    public void logSpecialTrendRecordsToDatabaseWithSave(DatabaseConnectionAdapter dbConnection, int specialRecordType, CoreNode trendLogCoreNode, MetaDataObjectBean metadata) throws ExecutionException, InterruptedException, TrendRecordManagerException, DatabaseException, TrendHistorianServiceException {
        dbTaskFactory.createAddSpecialRecordDbTask(dbConnection, trendRecordManager, specialRecordType, trendLogCoreNode, metadata).process();
    }

    String getSystemName() {
        return Core.getSystemDirectory().getPath();
    }

    public PooledConnectionAdapterImpl createPooledDbWriterConnection(String key) throws CoreDatabaseException, InterruptedException, SQLException {
        // Reader and writer connections for the same key both come from the semaphore created for
        // that key, which is how reads and writes of one trend path coordinate.
        PooledConnectionSemaphoreImpl tidSpecificSemaphore = trendDB.getPooledConnectionSemaphoreManager().createConnectionSemaphore(key);
        return new TrendDbPooledConnectionAdapterImpl(tidSpecificSemaphore.findWriterSemaphore(), getSystemName());
    }

    PooledConnectionAdapterImpl createPooledDbReaderConnection(String key) throws CoreDatabaseException, InterruptedException, SQLException {
        PooledConnectionSemaphoreImpl tidSpecificSemaphore = trendDB.getPooledConnectionSemaphoreManager().createConnectionSemaphore(key);
        return new TrendDbPooledConnectionAdapterImpl(tidSpecificSemaphore.findReaderSemaphore(), getSystemName());
    }

    public void commit(DatabaseConnectionAdapter connector) throws DatabaseException {
        trendDB.commit(connector);
    }

    @SuppressWarnings("SameParameterValue")
    public void logTrendsWithSave(CoreDataSession session, TrendAdapter ta, Date dateCurrentNotificationTime, boolean isManualSave) throws TrendHistorianServiceException {
        try {
            MetaDataObjectBean metadata;

            // Uses a short-lived reader connection here, so the writer lock is taken only when
            // there is actually something to write.
            metadata = findMetaDataNoCreate(session, ta);
            // With no metadata the newest sample time falls back to the epoch, so the fetch starts
            // from the beginning of the field's data.
            Date newestSampleTime = metadata != null ? metadata.getNewestSampleTime() : new Date(0);
            if (dateCurrentNotificationTime != null && dateCurrentNotificationTime.compareTo(newestSampleTime) <= 0) {
                TimeZone tz = ((CoreSiteNode) ta.getNode().findMySite()).getTimeZoneForSite();
                // TimeZoneComparator returns the site's raw offset minus the server's. For
                // example, a server at UTC-5 and a site at UTC+1 give a positive value, so the
                // notification time is cleared and the fetch goes ahead.
                if (new TimeZoneComparator().compare(TimeZone.getDefault(), tz) > 0) {
                    if(trace.verbose){
                        trace.info("Trend source timezone " + tz.getDisplayName() + " is later than server timezone " + TimeZone.getDefault() + "so retrieving all trends since last sample time");
                    }
                    dateCurrentNotificationTime = null;
                }
            }

            if(trace.verbose) {
                trace.info( ta.getFullPath() + " currentNotificationTime=[" + dateCurrentNotificationTime
                                                             + "] metadata.getNewestSampleTime()=[" + ((metadata != null) ? metadata.getNewestSampleTime().toString() : "N/A") + "]");
            }

            // This rechecks the same condition after the possible clearing above, so a
            // notification at or before the newest stored sample skips the fetch only when the
            // site is not ahead of the server.
            if (dateCurrentNotificationTime != null &&   dateCurrentNotificationTime.compareTo(newestSampleTime) <= 0) {
                if(trace.general) {
                    trace.info( ta.getFullPath() + " Trends not logged, notification time is before latest trend time.");
                }
            } else { //start trends fetching process.
                // Starts 100 ms after the newest stored sample so that sample is not read again in
                // a time-range fetch.
                Date startDate = new Date(newestSampleTime.getTime() + 100);

                // Without metadata there is no controller position, so -1 and null force a
                // time-range read.
                int lastSequenceNumber = (metadata == null) ? -1 : metadata.getLastControllerSequenceNumber();
                Date lastControllerSampleTime = (metadata == null) ? null : metadata.getLastControllerSampleTime();

                Result result = getFieldTrends(ta, newestSampleTime, startDate, lastSequenceNumber, lastControllerSampleTime);

                // The log source path is empty when there is no metadata yet, and it is used only
                // to identify the trend source in incident messages.
                result.fieldTrends.setResultList(filterFieldDataByTimeChangeType(result.fieldTrends.getResultList(), metadata != null ? metadata.getTrendLogSourcePath() : ""));

                boolean hasResults = !result.fieldTrends.getResultList().isEmpty();

                // A sequence read can move the controller position without returning any usable
                // records, for example when all of them were filtered out. The metadata must still
                // be advanced in that case, so a write happens.
                boolean bySequenceReadSomething = result.readingBySequence && result.fieldTrends.getLastRecordInRange() != null;

                if(!hasResults && !bySequenceReadSomething){
                    if(trace.general) {
                        trace.info( ta.getFullPath() + " Trends not logged, no trends read from field.");
                    }
                }else {
                    try (PooledConnectionAdapterImpl lockedConnection = createPooledDbWriterConnection(ta.getFullPath())) {
                        lockedConnection.acquireConnection();

                        // Metadata is created only here, under the writer lock and only once there
                        // is data to store, so trends that never produce samples get no metadata
                        // row.
                        if (metadata == null) {
                            metadata = findMetaDataCreateIfNeeded(lockedConnection, session, ta);
                        }

                        if(hasResults) {
                            logTrendsToDatabaseWithSave(lockedConnection, metadata, result.fieldTrends, isManualSave);
                        }

                        // Reads the metadata again after the insert, without creating it, so the
                        // sequence fields are set on the stored state instead of on the copy read
                        // before the fetch.
                        MetaDataObjectBean updatedMetadata = dbTaskFactory.createGetMetaDataDbTask(lockedConnection, session, ta, trendRecordManager, false).process();

                        if(updatedMetadata != null) {
                            setLastRecordInMetaData(updatedMetadata, result.fieldTrends);
                            updateMetadata(updatedMetadata, lockedConnection);
                        }
                        // One commit on the locked connection covers both the inserted records and
                        // the metadata update.
                        commit(lockedConnection);
                    }
                }
                //do this outside the semaphore management.
                if(metadata != null) {
                    // Runs after the writer connection is closed so that quarantine writes do not
                    // hold the trend path's lock. It is skipped when no metadata was ever found or
                    // created.
                    logFilteredOutSamples(metadata, result.fieldTrends.getFilteredOutList(), ta);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt is only traced here and is not rethrown to the caller.
            String strErr = "Could not log trends for trend log: " + ta.getFullPath();
            if(trace.general) {
                trace.error(strErr, e);
            }
        }catch (SQLException | DatabaseException | CoreDatabaseException | TrendRecordManagerException | ExecutionException e){
            // Communication failures anywhere in the cause chain end the method quietly;
            // everything else is wrapped and rethrown.
            if(shouldExceptionBeThrown(e)) {
                String strErr = "Could not log trends for trend log: " + ta.getFullPath();
                if(trace.general) {
                    trace.error(strErr, e);
                }
                throw new TrendHistorianServiceException(strErr + " " + e.getMessage(), e);
            }
        }
    }

    @NotNull
    protected Result getFieldTrends(TrendAdapter ta, Date newestSampleTime, Date startDate, int lastSequenceNumber, Date lastControllerSampleTime) throws ExecutionException, InterruptedException, TrendRecordManagerException {
        // The first fetch uses the controller sequence when it is known and the time range
        // otherwise.
        TrendSampleSequenceContainer fieldTrends = findFieldTrendsByRangeWithWaitFuture(ta, startDate, lastSequenceNumber, lastControllerSampleTime);

        // Reading by sequence needs both a real sequence number and a sample time; either one
        // missing means a time-range read.
        boolean readingBySequence = lastSequenceNumber != -1 && lastControllerSampleTime != null;

        // The daylight-saving retry applies only to time-range reads, because sequence reads do
        // not depend on wall-clock order.
        if(!readingBySequence && needsAdditionalTimeTransitionRequest(fieldTrends, ta, startDate)){
            //the last trend may be affected by a daylight savings time transition. I need to
            //get the trends with a slightly earlier start date here to resolve it.
            startDate = new Date(newestSampleTime.getTime() - 3600000); //new startdate is now one hour earlier
            // The retry drops the sequence position and leaves the end date open, replacing the
            // first result entirely.
            fieldTrends = findFieldTrendsByRangeWithWaitFuture(ta, startDate, null);
        }

        Result result = new Result(fieldTrends, readingBySequence);
        return result;
    }

    /**
     * Pairs the fetched samples with how they were read, since the caller decides about writing
     * and metadata updates differently for sequence reads.
     */
    protected static class Result{
        public final TrendSampleSequenceContainer fieldTrends;
        public final boolean readingBySequence;

        public Result(TrendSampleSequenceContainer fieldTrends, boolean readingBySequence) {
            this.fieldTrends = fieldTrends;
            this.readingBySequence = readingBySequence;
        }
    }

    private static void updateMetadata(MetaDataObjectBean metadata, PooledConnectionAdapterImpl lockedConnection) throws DatabaseException {
        // Builds a new updater on the caller's locked connection and does not commit; the caller
        // commits.
        CoreDatabaseServer.getTrendDB().getDbActionFactory().createTrendDatasourcesUpdater(lockedConnection).updateMetaData(metadata);
    }

    private static void setLastRecordInMetaData(MetaDataObjectBean metadata, TrendSampleSequenceContainer fieldTrends) {
        CoreTrendRecord lastRecordInRange = fieldTrends.getLastRecordInRange();
        // A record without a sequence number (-1) clears both fields, so the next poll falls back
        // to a time-range read instead of resuming from a stale position.
        if (lastRecordInRange != null && lastRecordInRange.getSequenceNumber() != -1) {
            metadata.setLastControllerSequenceNumber(lastRecordInRange.getSequenceNumber());
            metadata.setLastControllerSampleTime(lastRecordInRange.getTimestamp());
        }else{
            metadata.setLastControllerSequenceNumber(-1);
            metadata.setLastControllerSampleTime(null);
        }
    }

    private boolean needsAdditionalTimeTransitionRequest(TrendSampleSequenceContainer fieldTrends, TrendAdapter ta, Date startDate) {
        Date dateChecked = startDate;
        List<CoreTrendRecord> resultList = fieldTrends.getResultList();
        // With results in order, where the first timestamp is not after the last, no transition is
        // assumed. For example, records at 01:30, 01:45 and 01:10 have the last before the first,
        // so 01:10 is checked.
        if (!resultList.isEmpty()) {
            CoreTrendRecord firstRecord = resultList.get(0);
            CoreTrendRecord lastRecord = resultList.get(fieldTrends.getResultList().size()-1);
            if(firstRecord.getTimestamp().getTime() <= lastRecord.getTimestamp().getTime()) {
                return false;
            }

            // With no results, startDate stays the checked date.
            dateChecked = lastRecord.getTimestamp();
        }

        //with no results the start date is checked. If time of day goes back 1 hour, then we are in a transition.

        try {
            CoreNode trendNode = ta.getNode();
            CoreSiteNode siteNode = (CoreSiteNode) trendNode.findMySite();
            TimeZone timeZone = siteNode.getTimeZoneForSite();
            // Reports a transition whenever the site's zone is in daylight time at the checked
            // instant. A missing site node counts as no transition.
            return timeZone.inDaylightTime(dateChecked);
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    private boolean shouldExceptionBeThrown(Throwable e) {
        // Walks the whole cause chain and stops at the first communication failure found. It
        // returns true, meaning rethrow, when none is found.
        boolean retVal = true;
        Throwable current = e;
        String strErr = "Ignoring communication failure while attempting to retrieve field trends.";
        while (current != null) {
            if (current instanceof CommNoProtocolException || current instanceof CommNoResponseException || current instanceof ConnectionException) {
                if(trace.general) {
                    trace.error( strErr, e);
                }
                retVal = false;
                break;
            } else if (current instanceof CommDeadException) {
                CommDeadException newException = (CommDeadException)current;
                Exception original = newException.getOriginal();
                if (original instanceof CommNoProtocolException || original instanceof CommNoResponseException) {
                    if(trace.general) {
                        trace.error( strErr, e);
                    }
                    retVal = false;
                    break;
                }
            }

            current = current.getCause();
        }

        return retVal;
    }

    public TrendRecordManager getTrendRecordManager() {
        return trendRecordManager;
    }

    void logFilteredOutSamples(MetaDataObjectBean mdob, List<CoreTrendRecord> filteredOutList, TrendAdapter trendAdapter) throws DatabaseException, InterruptedException, CoreDatabaseException, SQLException {
        // Uses a plain pooled connection that is not tied to the trend path's semaphore, so these
        // writes do not wait for other writers of the same trend.
        if(shouldQuanratinedSamplesBeCapturedInDatabase(filteredOutList, trendAdapter)){
            try (PooledConnectionAdapterImpl lockedConnection = new PooledConnectionAdapterImpl(getSystemName())) {
                lockedConnection.acquireConnection();
                TrendIdAuditContext trendIdAuditContext = new TrendIdAuditContext(mdob.getTID());
                trendIdAuditContext.setSourcePath(mdob.getTrendLogSourcePath());
                TrendDataHistoryProcessor trendHistoryWorker = new TrendDataHistoryProcessor(trendDB);
                // Commits after each record, so a failure part way through leaves the earlier
                // quarantined records stored.
                for (CoreTrendRecord coreTrendRecord : filteredOutList) {
                    trendHistoryWorker.insertTrendDataHistoryRecord(lockedConnection, trendIdAuditContext, coreTrendRecord);
                    commit(lockedConnection);
                }
            }
        }
    }

    boolean shouldQuanratinedSamplesBeCapturedInDatabase(List<CoreTrendRecord> filteredOutList, TrendAdapter trendAdapter) {
        // Nothing is captured for an empty list or when the isAOpen product check is true.
        // Otherwise records are captured when the capture-all property is set or when the trend
        // node requires a change reason.
        if(filteredOutList.size() <= 0)
            return false;
        else if(CJProduct.isAOpen()){
            return false;
        }else {
            boolean captureAllOrphanedSamples = CJProduct.getBooleanProperty("trend.service.captureallorphanedsamples", false);

            if(!captureAllOrphanedSamples && !trendAdapter.getNode().getRequiresChangeReason()){
                return false;
            }else {
                return true;
            }
        }
    }

    /**
     * Compares raw offsets only and ignores daylight saving. Offsets in milliseconds stay small
     * enough that the subtraction cannot overflow an int.
     */
    private class TimeZoneComparator implements Comparator<TimeZone> {
        @Override
        public int compare(TimeZone tz1, TimeZone tz2) {
            return tz2.getRawOffset() - tz1.getRawOffset();
        }
    }
}
