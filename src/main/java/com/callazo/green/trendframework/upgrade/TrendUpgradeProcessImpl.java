/*
 * Migrates legacy trend samples into the enhanced trend tables one trend ID (TID) at a time. It
 * keeps an audit table recording how far each TID got, so a later run can resume. A constructor
 * does all the preparation: it opens the trend database, creates or extends the audit, log,
 * history and data-source tables, and either rolls back earlier output (fresh start) or
 * prevalidates it. It then builds trendIdContexts by merging each TID's legacy sequence range with
 * its audit row and dropping TIDs that are already finished. Callers then invoke upgradeTrendData
 * per TID, which reads the legacy range in slices, quarantines samples whose time runs backwards,
 * inserts the rest and optionally verifies them. Cancellation, live expiration, critical database
 * failures and log-file errors are latched in shared flags or the global reporter, and
 * checkForInterruption re-checks them before each TID and each slice.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendMetaDataObject;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.trendframework.UpdateMetadataInsertionHandler;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionDataSourceManager;
import com.callazo.green.trendframework.deleter.api.TrendDeleter;
import com.callazo.green.trendframework.deleter.impl.TrendDeleterImpl;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;
import com.callazo.green.trendframework.inserter.api.TrendInserter;
import com.callazo.green.trendframework.inserter.impl.TrendDescriptorImpl;
import com.callazo.green.trendframework.inserter.impl.TrendInserterImpl;
import com.callazo.green.trendframework.integrity.TrendIntegrityCheckResult;
import com.callazo.green.trendframework.integrity.TrendIntegrityChecker;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportRetrieverImpl;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;
import com.callazo.green.trendframework.retrieval.impl.TidImpl;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Only the constructors set trendIdContexts and badMetaDataHandler, and both upgradeTrendData
 * overloads read them, so every per-TID call depends on the preparation done at construction.
 */
public class TrendUpgradeProcessImpl implements TrendUpgradeProcess
{
    private static final CJTrace trace = new CJTrace(TrendUpgradeProcessImpl.class);
    /**
     * 3000 * 1000 = 3,000,000 committed samples, counted across all TIDs in the preview counter,
     * between two global progress and runtime-estimate reports in reportingProgress.
     */
    private static final int REPORTER_FEEDBACK_INTERVAL = 3000 * 1000;
    /**
     * Number of legacy sequence numbers read per slice: a slice starting at s covers s to min(s +
     * size - 1, ending), so start 1 reads 1..10,000. The field is static and is read on every
     * slice, so setUpgradeSliceSize changes it for all instances, including runs already in
     * progress.
     */
    private static int upgradeSliceSize = 10000;
    private static int inserterCommitInterval = 100;

    /**
     * Throttles the calling thread once per TID, before any database work, at the priority passed
     * to the constructor.
     */
    private final @NotNull TrendUpgradeThrottle   threadSpeed;
    private final @NotNull TrendUpgradeSqlHelper upgradeHelper;
    private final @NotNull TrendUpgradeProgressReporter trendUpgradeProgress;
    private final @NotNull TrendUpgradeProgressReporterFactory progressionFactory;
    private final @NotNull TrendUpgradeIntegrityCheckerFactory integrityCheckerFactory;
    private final @NotNull TrendUpgradeAuditProgressDb upgradeAuditProgressDb;
    private final @NotNull TrendUpgradeAuditLogDb      upgradeAuditLogDb;
    private final @NotNull TrendDataHistoryProcessor      trendDataHistoryDb;
    private final @NotNull TrendUpgradePreview upgradePreview;

    /**
     * Maps TID to its audit context; after construction it holds only TIDs that
     * removeCompletedTids left in place, and upgradeTrendData(Integer) ignores any id missing from
     * it.
     */
    private       @NotNull HashMap<Integer, TrendIdAuditContext> trendIdContexts;
    /**
     * Taken from upgradeHelper right after the contexts are retrieved; TIDs it flags skip
     * insertion and have their samples quarantined instead.
     */
    private @NotNull BadMetaDataHandler badMetaDataHandler;

    private final TrendDB                    trendDatabase;
    private final Boolean enableValidation;
    private final Boolean  deleteSource;
    private final Boolean  verbose;
    private final Boolean  toolMode;
    private final Boolean  freshMode;
    private final String   systemName;
    private TrendUpgradePreprocessor preValidator;
    /**
     * These three flags are set by upgradeTrendData or readLegacySamples and never cleared, so
     * once one is set, every later checkForInterruption call throws and the run stops at the next
     * TID or slice.
     */
    private final AtomicBoolean      expirationDetected = new AtomicBoolean( false );
    private final AtomicBoolean      dbErrorDetected = new AtomicBoolean( false );
    private final AtomicBoolean      logFileErrorDetected = new AtomicBoolean( false );

    /**
     * true means a TCU/Manual run and false a SiteBuilder run, matching the messages the
     * constructors write; the Boolean field is unboxed.
     */
    @Override
    public boolean getRunMode()
    {
        return toolMode;
    }

    @Override
    public boolean getFreshMode()
    {
        return freshMode;
    }

    /**
     * Constructor used to upgrade all the trend data from the Legacy ContactDB trend tables to the new
     * enhanced trend Db tables.  Only the specified Trend Source IDs will be included in the upgrade process.
     * @param tids short list of specific trend IDs that should be included in the upgrade process.
     * @param trendDbResolver Db Resolver used to establish a database connection.
     * @param progression Allow status messages etc to be handed off to the Reporting caller.
     * @param verbose Enhanced trace messages written while Upgrading if true
     * @throws DatabaseException various
     */
    public TrendUpgradeProcessImpl( @NotNull List<TrendIdAuditContext> tids, @NotNull TrendDbResolver trendDbResolver,
                                    @NotNull TrendUpgradeProgressReporterFactory progression,
                                    TrendUpgradeIntegrityCheckerFactory integrityChecker,
                                    boolean enableValidation,
                                    boolean freshStart, boolean deleteSource,
                                    boolean verbose, TrendUpgradeThrottle.Priority priority,
                                    boolean toolMode, boolean previewOnlyMode)
            throws DatabaseException, TrendUpgradeExpirationException, TrendUpgradeDataException, TrendReportingRuntimeException
    {
        // All helper fields must be assigned before verifyPrevalidateTids runs, because it uses
        // systemName, trendDatabase, upgradeHelper and trendUpgradeProgress.
        this.verbose = verbose;
        progressionFactory = progression;
        integrityCheckerFactory = integrityChecker;
        trendUpgradeProgress = progression.createGlobalUpgradeProgressReporter();
        this.enableValidation = enableValidation;
        this.deleteSource = deleteSource;

        systemName = trendDbResolver.getSystemName();
        // The SQL helper, audit progress, audit log and history processors created next all share
        // this one TrendDB and systemName.
        trendDatabase = trendDbResolver.openTrendDB();
        upgradeHelper = new TrendUpgradeSqlHelper(trendDatabase, systemName);
        upgradeAuditProgressDb = new TrendUpgradeAuditProgressDb(trendDatabase, systemName);
        trendDataHistoryDb = new TrendDataHistoryProcessor(trendDatabase);
        upgradeAuditLogDb = new TrendUpgradeAuditLogDb(trendDatabase, systemName);
        upgradePreview = new TrendUpgradePreview();
        // In preview-only mode, checkForInterruption fakes a user cancellation once the preview
        // reports completion.
        upgradePreview.setTestCancelMode(previewOnlyMode);

        threadSpeed = new TrendUpgradeThrottle(priority);
        this.toolMode = toolMode;
        freshMode = freshStart;

        trendUpgradeProgress.reportProgress("");
        if ( toolMode)
            trendUpgradeProgress.reportProgress("Starting Trend Upgrade[TCU/Manual]");
        else
            trendUpgradeProgress.reportProgress("Starting Trend Upgrade[SiteBuilder]");
        trendUpgradeProgress.reportProgress(new Date(System.currentTimeMillis()).toString());
        // Only the listed TIDs are audited.
        verifyPrevalidateTids(tids, freshStart);

        trendUpgradeProgress.reportProgress(" ");


        if ( toolMode)
            upgradeAuditLogDb.commitLogMessage("Starting the Trend Upgrade[TCU/Manual]", "Starting the Trend Upgrade for specified TIDS", trendUpgradeProgress);
        else
            upgradeAuditLogDb.commitLogMessage("Starting the Trend Upgrade[SiteBuilder]", "Starting the Trend Upgrade for specified TIDS", trendUpgradeProgress);

        // Started last, after the tables and contexts are ready; reportingProgress and
        // checkForInterruption read the preview's state during the upgrade.
        upgradePreview.initiateUpgradePreview();
    }

    /**
     * Constructor used to upgrade all the trend data from the Legacy ContactDB trend tables to the new
     * enhanced trend Db tables.
     * @param trendDbResolver Db Resolver used to establish a database connection.
     * @param progression Allow status messages etc to be handed off to the Reporting caller.
     */
    public TrendUpgradeProcessImpl( @NotNull TrendDbResolver trendDbResolver,
                                    @NotNull TrendUpgradeProgressReporterFactory progression,
                                    TrendUpgradeIntegrityCheckerFactory integrityChecker,
                                    boolean enableValidation, boolean freshStart, boolean deleteSource,
                                    boolean verbose, TrendUpgradeThrottle.Priority priority,
                                    boolean toolMode, boolean previewOnlyMode)
            throws DatabaseException, TrendUpgradeExpirationException, TrendUpgradeDataException, TrendReportingRuntimeException
    {
        // Same preparation as the list-based constructor, but it covers every TID that
        // upgradeHelper finds and records the start as covering all TIDs.
        this.verbose = verbose;
        this.enableValidation = enableValidation;
        this.deleteSource = deleteSource;
        progressionFactory = progression;
        integrityCheckerFactory = integrityChecker;
        trendUpgradeProgress = progression.createGlobalUpgradeProgressReporter();
        systemName = trendDbResolver.getSystemName();

        trendDatabase = trendDbResolver.openTrendDB();
        upgradeHelper = new TrendUpgradeSqlHelper(trendDatabase, systemName);
        upgradeAuditProgressDb =  new TrendUpgradeAuditProgressDb(trendDatabase, systemName);
        upgradeAuditLogDb = new TrendUpgradeAuditLogDb(trendDatabase, systemName);
        trendDataHistoryDb = new TrendDataHistoryProcessor(trendDatabase);
        upgradePreview = new TrendUpgradePreview();
        upgradePreview.setTestCancelMode(previewOnlyMode);

        threadSpeed = new TrendUpgradeThrottle(priority);
        this.toolMode = toolMode;
        freshMode = freshStart;

        trendUpgradeProgress.reportProgress(" ");
        if ( toolMode)
            trendUpgradeProgress.reportProgress("Starting Trend Upgrade[TCU/Manual]");
        else
            trendUpgradeProgress.reportProgress("Starting Trend Upgrade[SiteBuilder]");
        trendUpgradeProgress.reportProgress(new Date(System.currentTimeMillis()).toString());
        trendUpgradeProgress.reportProgress(" ");
        // Unlike the list-based path, a fresh start here uses one bulk rollback, and a resumed run
        // first adds the previously upgraded totals to the global reporter.
        initAndPrevalidateTids(freshStart);

        if ( toolMode)
            upgradeAuditLogDb.commitLogMessage("Starting the Trend Upgrade[TCU/Manual]", "Starting the Trend Upgrade for All TIDS", trendUpgradeProgress);
        else
            upgradeAuditLogDb.commitLogMessage("Starting the Trend Upgrade[SiteBuilder]", "Starting the Trend Upgrade for All TIDS", trendUpgradeProgress);

        upgradePreview.initiateUpgradePreview();
    }

    /**
     * Static setter: it affects every instance, and both the slice read in readLegacySamples and
     * the loop step in upgradeTrendData pick up the new size on their next use.
     */
    public static void setUpgradeSliceSize(int sliceSize)
    {
        upgradeSliceSize = sliceSize;
    }

    /**
     * Static setter; the value is shared by all instances.
     */
    public static void setInserterCommitInterval(int inserterCommitInterval) { TrendUpgradeProcessImpl.inserterCommitInterval = inserterCommitInterval; }

    @Override
    public @NotNull TrendUpgradeSqlHelper getUpgradeHelper()
    {
        return upgradeHelper;
    }

    @Override
    public @NotNull TrendUpgradeProgressReporterFactory getProgressionFactory()
    {
        return progressionFactory;
    }

    @Override
    public @NotNull HashMap<Integer, TrendIdAuditContext> getTrendIdContexts()
    {
        return trendIdContexts;
    }

    @Override
    public @NotNull TrendDB getTrendDatabase()
    {
        return trendDatabase;
    }

    /**
     * Builds contexts for only the given TIDs. A fresh start rolls back each TID's buffered
     * enhanced data one at a time and then creates the tables; otherwise the tables are created
     * first and the preprocessor checks the buffered data. Both branches end by auditing the
     * contexts into trendIdContexts, and the finally block clears the reporter's line message even
     * when a step throws.
     */
    private void verifyPrevalidateTids( @NotNull List<TrendIdAuditContext> inputTids,
                                                               boolean freshStart)
            throws DatabaseException, TrendUpgradeDataException, TrendUpgradeExpirationException, TrendReportingRuntimeException
    {
            try (PooledConnection connector = PooledConnectionDataSourceManager.getPooledConnectionWait(systemName))
            {
                // Fills in each listed TID's context from the database, and the handler fetched
                // next reflects the metadata problems found during this retrieval.
                HashMap<Integer, TrendIdAuditContext> tmpList = upgradeHelper.retrieveTrendIdsContext(connector, inputTids);
                badMetaDataHandler = upgradeHelper.getBadMetaDataHandler();
                if ( freshStart)
                {
                    int i = 0;
                    // "#,###" groups thousands, so 12345 prints as 12,345.
                    DecimalFormat formatter = new DecimalFormat("#,###");
                    for ( TrendIdAuditContext tidContext: tmpList.values())
                    {
                        i++;
                        trendUpgradeProgress.reportLineMessage("Cleaning up Enhanced " + formatter.format(i) + "of " + formatter.format(tmpList.size()) + " tables");
                        upgradeHelper.rollbackBufferData(connector, tidContext.getId(), trendUpgradeProgress);
                    }
                    createAuditAndDataSourcesTables(connector);
                }
                else
                {
                    createAuditAndDataSourcesTables(connector);

                    preValidator = new TrendUpgradePreprocessor(trendDatabase, systemName, trendUpgradeProgress);
                    preValidator.prevalidateBufferTrendData(tmpList);
                }
                // The audit step returns a new map, which replaces any earlier value of the field.
                trendIdContexts = auditAndReportTrendIdContexts(connector, tmpList);
            }
            finally
            {
                trendUpgradeProgress.reportMessage("");
            }
    }

    /**
     * Prepares every TID found by upgradeHelper. The measured runtime covers only the rollback or
     * prevalidation work, not the context retrieval before it. The finished contexts are stored in
     * trendIdContexts.
     */
    private void initAndPrevalidateTids( boolean freshStart)
            throws DatabaseException, TrendUpgradeDataException, TrendUpgradeExpirationException, TrendReportingRuntimeException
    {
            try (PooledConnection connector = PooledConnectionDataSourceManager.getPooledConnectionWait(systemName))
            {
                HashMap<Integer, TrendIdAuditContext> tmpList = upgradeHelper.retrieveTrendIdsContext(connector);
                badMetaDataHandler = upgradeHelper.getBadMetaDataHandler();

                DecimalFormat formatter = new DecimalFormat("#,###");

                long startTime = System.currentTimeMillis();
                if ( freshStart)
                {
                    // Fresh start: a single call rolls back the buffered data of all TIDs, so
                    // earlier audit progress is not carried forward into the reporter totals.
                    upgradeHelper.rollbackBufferData(connector, trendUpgradeProgress);
                    createAuditAndDataSourcesTables(connector);
                }
                else
                {
                    createAuditAndDataSourcesTables(connector);
                    trendUpgradeProgress.reportProgress("Calculating samples needing upgrade....Please wait.");

                    // Adds the earlier runs' completed, quarantined and skipped counts to the
                    // global reporter before prevalidation.
                    totalPreviouslyUpgraded(connector, tmpList);

                    preValidator = new TrendUpgradePreprocessor(trendDatabase, systemName, trendUpgradeProgress );
                    preValidator.prevalidateBufferTrendData(tmpList);
                }

                long elapsedTime = System.currentTimeMillis()-startTime;
                // Splits milliseconds into minutes and leftover seconds: 125,400 ms gives
                // toMinutes 2 and toSeconds 125 - 120 = 5, printed as "2 min, 5 sec".
                String time = String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
                        TimeUnit.MILLISECONDS.toSeconds(elapsedTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime))
                );
                trendUpgradeProgress.reportProgress("Global: Total cleanup runtime: " + formatter.format(elapsedTime) + "ms ->  " + time);

                trendIdContexts = auditAndReportTrendIdContexts(connector, tmpList);
            }
    }

    /**
     * Reports the raw legacy totals, merges each context with its audit row (which yields a new
     * map), then removes finished TIDs from that new map and reports what remains. The returned
     * map is the one that was trimmed.
     */
    private @NotNull HashMap<Integer, TrendIdAuditContext> auditAndReportTrendIdContexts( @NotNull DatabaseConnectionAdapter connector,
                                                                                          @NotNull HashMap<Integer, TrendIdAuditContext> trendIdAuditContexts)
            throws DatabaseException, TrendUpgradeExpirationException, TrendReportingRuntimeException, TrendUpgradeDataException
    {
        reportSourceTotals(connector, trendIdAuditContexts);

        trendIdAuditContexts = auditSourceSamplesToUpgrade(connector, trendIdAuditContexts);

        reportAuditedSourceTotals(trendIdAuditContexts);
        return trendIdAuditContexts;
    }

    private void reportAuditedSourceTotals( @NotNull HashMap<Integer, TrendIdAuditContext> trendIdAuditContexts)
            throws TrendReportingRuntimeException
    {
        trendUpgradeProgress.reportProgress("........ ");
        DecimalFormat formatter = new DecimalFormat( "#,###" );

        // Finished TIDs must be removed before counting, so the TID and step totals added to the
        // global reporter cover only work still to be done.
        removeCompletedTids(trendIdAuditContexts);

        trendUpgradeProgress.addTids(trendIdAuditContexts.size());
        // Sums into a long with a cast, so many TIDs with large int sample counts cannot overflow
        // the total.
        long totSamples = totalSamplesRemainingToUpgrade(trendIdAuditContexts);      // get number of records that are going be processed by the upgrade for display purposes
        // The same total seeds both the step count and the remaining count; per-TID reporters
        // later subtract what they handle from the remaining count.
        trendUpgradeProgress.addSteps(totSamples);
        trendUpgradeProgress.addStepsRemaining(totSamples);
        trendUpgradeProgress.reportProgress("Total Trend sources to upgrade[Data]: " + formatter.format(trendIdAuditContexts.size()));
        trendUpgradeProgress.reportProgress("Total samples to upgrade count[Data]: " + formatter.format(totSamples));
        trendUpgradeProgress.reportProgress("........ ");
    }

    /**
     * A TID counts as finished only when no samples remain and its ending sequence number equals
     * its last committed or last quarantined one. Ending 500 with lastCommitted 500 and
     * sampleCount 0 is removed; lastCommitted 480 and lastQuarantined 490 keeps it. Matches are
     * collected first because removing from the HashMap while iterating its values would throw
     * ConcurrentModificationException.
     */
    private void removeCompletedTids( @NotNull HashMap<Integer, TrendIdAuditContext> trendIdContexts)
    {
        HashMap<Integer, TrendIdAuditContext> previouslyProcessed = new HashMap<>();
        for ( TrendIdAuditContext tidContext: trendIdContexts.values())
        {
            if ( tidContext.getSampleCount() == 0)
            {
                if ((tidContext.getEndingSequenceNumber() == tidContext.getLastCommittedSeqNumber())
                        || (tidContext.getEndingSequenceNumber() == tidContext.getLastQuarantinedSeqNum()))
                    previouslyProcessed.put(tidContext.getId(), tidContext);
            }

        }
        for ( TrendIdAuditContext tidContext: previouslyProcessed.values())
        {
            trendIdContexts.remove(tidContext.getId());
        }
    }

    /**
     * Deletes the TID's data-source row and all its child data series through a new deleter on the
     * caller's connection. A failure is traced, reported and rethrown as a fresh DatabaseException
     * that carries only the message, not the original exception.
     */
    private void deleteBufferRecords( DatabaseConnectionAdapter connection, int tid)
            throws DatabaseException, TrendReportingRuntimeException
    {
        if ( trace.detail)    trace.info("Deleting DataSeries samples for TID:  " + tid);
        try {
            TrendDeleter bufferedDeletor = new TrendDeleterImpl(connection, trendDatabase);
            bufferedDeletor.deleteDatasourceAndAllChildDataseries(new TrendMetaDataObject(tid));
        }
        catch ( DatabaseException e)
        {
            String msg = "Exception deleting buffered data and table (probably missing) for tid=[" + tid + "] " + e.getMessage();
            trace.error(msg, e);
            trendUpgradeProgress.reportError(msg);
            throw new DatabaseException(msg);
        }
    }

    /**
     * Upgrade all associated Trend entries from source tables ->filestore to enhanced trend tables using the
     * trend upgrade list constructed during the pretest and initialization phases.
     * @throws TrendReportingRuntimeException Shut down Trend Upgrade
     * @throws DatabaseException Generic upgrade error
     */
    @Override
    public void upgradeTrendData( @NotNull Integer tid)
        throws TrendReportingRuntimeException, TrendUpgradeCancelException, TrendUpgradeLiveExpirationException, TrendUpgradeDataException, DatabaseException, TrendUpgradeDatabaseException
    {
        if ( trendIdContexts.containsKey(tid))
            upgradeTrendData(trendIdContexts.get(tid));
    }

    @Override
    public void postUpgradeTask( String summary, String detail) throws TrendReportingRuntimeException
    {
        upgradeAuditLogDb.commitLogMessage(summary, detail, trendUpgradeProgress);
    }

    /**
     * Upgrade all associated Trend entries from source tables ->file store to enhanced trend tables using the
     * trend upgrade list constructed during the pre-test and initialization phases.
     */
     private void upgradeTrendData(@NotNull TrendIdAuditContext tidAuditContext)
        throws TrendReportingRuntimeException, TrendUpgradeCancelException, TrendUpgradeLiveExpirationException, TrendUpgradeDataException, DatabaseException, TrendUpgradeDatabaseException
    {
        // Each TID gets its own reporter; its steps, completed, quarantined, skipped and remaining
        // counters drive the per-TID accounting done later.
        TrendUpgradeProgressReporter tidProgressRpt = progressionFactory.createTidProgressReporter(new TidImpl(tidAuditContext.getId()));
        try
        {
            MetaDataObjectBean mdo = null;
            TrendInserter trendInserter = null;

            checkForInterruption();
            // Registers the samples audited as still to upgrade; verifyAllTidSamplesHandled later
            // checks that the remaining count has reached zero.
            tidProgressRpt.addSteps(tidAuditContext.getSampleCount());
            tidProgressRpt.addTidProcessed();
            threadSpeed.throttleThreadSpeed();

            if ( verbose) tidProgressRpt.reportProgress("Running upgrade on Tid:[" + tidAuditContext.getId() + "] " + tidAuditContext.getSourcePath());
            if ( trace.detail)
                trace.info("Upgrading: tidAuditContext [" + tidAuditContext + "]");

            if ( !badMetaDataHandler.hasBadMetaData(tidAuditContext.getId()))
            {
                try (PooledConnection initConnector = PooledConnectionDataSourceManager.getPooledConnectionWait(systemName))
                {
                    // Rewinds the data-source metadata to the audited resume point and commits it
                    // on a separate pooled connection, before the inserter starts adding to it.
                    mdo = initializeBufferMetaData(initConnector, tidAuditContext);
                    trendDatabase.commit(initConnector);
                }
            }


            // Starts from the samples upgraded in earlier runs, so the sync check compares running
            // totals: 20,000 previous plus a 10,000 slice gives 30,000.
            int sliceSampleCntAccum = tidAuditContext.getPreviousSampleCount();
            try (PooledConnection inserterConnector = PooledConnectionDataSourceManager.getPooledConnectionWait(systemName))
            {

                if ( !badMetaDataHandler.hasBadMetaData(tidAuditContext.getId()))
                {
                    // The inserter is bound to this connection, which also carries the reads,
                    // validation and counter updates for the TID.
                    trendInserter = initTrendInserter(inserterConnector, mdo, tidAuditContext, tidProgressRpt);
                }

                // A starting read sequence of 0 means there are no legacy samples; returning
                // inside the try-with-resources still closes the pooled connection.
                if (tidAuditContext.getStartingReadSeqNumber() == 0)
                {
                    return;    // No legacy samples exist;  do nothing
                }
                // TIDs that failed prevalidation are never read; only their previous counters are
                // saved and the TID is counted as an error.
                if (tidAuditContext.getValidationFailCnt() != 0)
                {
                    calcTotalTidSamplesHandled(inserterConnector, tidAuditContext, tidProgressRpt);
                    tidProgressRpt.addErrorTid();
                    return;
                }

                // Holds the next sequence number to read and advances by the slice size whatever a
                // slice returns, so gaps are stepped over. Start 20,001, ending 45,000, size
                // 10,000 reads 20,001–30,000, 30,001–40,000 and 40,001–45,000, and the loop stops
                // at 50,001.
                int lastProcessedSeqNum = tidAuditContext.getStartingReadSeqNumber();
                // Kept across slices so the integrity checks can exclude quarantined samples;
                // trimQuarantineList prunes it after each flush.
                List<CoreTrendRecord> quarantineRecords = new ArrayList<>();
                if ( !badMetaDataHandler.hasBadMetaData(tidAuditContext.getId()))
                {
                    while (lastProcessedSeqNum <= tidAuditContext.getEndingSequenceNumber())
                    {
                        try
                        {
                            // On cancellation the buffered remainder is flushed, validated and
                            // counted, and the cancel is logged before it is rethrown. The other
                            // interruption exceptions leave the loop without this finalization.
                            checkForInterruption();
                        } catch (TrendUpgradeCancelException e)
                        {
                            if (trace.detail)
                                trace.info("User cancelling upgrade. Storing final trends for tid [" + tidAuditContext.getId() + "]");
                            TrendInserter.CommitResults insertedSampleCnt = trendInserter.finalizePartialSampleBuffer();
                            // The final validation passes -1 as the accumulated count, as the
                            // normal end-of-loop validation also does.
                            validateInsertedSamples(inserterConnector, tidAuditContext, insertedSampleCnt, -1, quarantineRecords, tidProgressRpt);
                            calcTotalTidSamplesHandled(inserterConnector, tidAuditContext, tidProgressRpt);
                            reportingProgress(insertedSampleCnt.getCommittedRecordCount());
                            upgradeAuditLogDb.commitLogMessage(tidAuditContext.getId(), "Trend Upgrade User Cancellation", e.getMessage(), tidProgressRpt);
                            throw new TrendUpgradeCancelException(e.getMessage(), e);
                        }

                        // readLegacySamples first checks that the legacy minimum has not moved; if
                        // it has, it latches expirationDetected and throws, which stops later TIDs
                        // as well.
                        TrendResponseObject legacySamplesSet = readLegacySamples(inserterConnector, mdo, tidAuditContext, lastProcessedSeqNum);

                        // Quarantine runs before insertion and removes the quarantined records
                        // from legacySamplesSet, so only samples whose time does not run backwards
                        // reach the inserter.
                        quarantineRecords.addAll(quarantineBackdateTrends(legacySamplesSet, tidAuditContext, tidProgressRpt));

                        TrendInserter.CommitResults insertedSamplesCnt = insertSampleBuffer(trendInserter, legacySamplesSet);
                        sliceSampleCntAccum += insertedSamplesCnt.getCommittedRecordCount();
                        // Drops quarantined records whose sequence number is below the first one
                        // committed by this flush: with quarantined 105 and 20,050 and first
                        // committed 20,001, record 105 is dropped.
                        trimQuarantineList(quarantineRecords, insertedSamplesCnt.getFirstSequenceNumberCommitted());
                        validateInsertedSamples(inserterConnector, tidAuditContext, insertedSamplesCnt, sliceSampleCntAccum, quarantineRecords, tidProgressRpt);
                        reportingProgress(insertedSamplesCnt.getCommittedRecordCount());
                        // The loop condition compares this against the ending sequence number, so
                        // the last slice may be shorter than the slice size.
                        lastProcessedSeqNum += upgradeSliceSize;
                    }
                    if (trace.detail)   trace.info("Finalizing upgrade for tid [" + tidAuditContext.getId() + "]");
                    // Flushes samples the inserter still holds after the last slice. Validation
                    // and counting run before the check, so progress is saved even when
                    // verifyAllTidSamplesHandled throws.
                    TrendInserter.CommitResults insertedSampleCnt = trendInserter.finalizePartialSampleBuffer();
                    validateInsertedSamples(inserterConnector, tidAuditContext, insertedSampleCnt, -1, quarantineRecords, tidProgressRpt);
                    calcTotalTidSamplesHandled(inserterConnector, tidAuditContext, tidProgressRpt);
                    // Throws a DatabaseException with no cause when samples were skipped or
                    // remain, which the handler below logs as a non-critical TID error.
                    verifyAllTidSamplesHandled(tidAuditContext, tidProgressRpt);

                    reportingProgress(insertedSampleCnt.getCommittedRecordCount());
                }
                else
                {
                    // Bad-metadata path: only one slice, starting at the starting read sequence,
                    // is read with the bad metadata object, and all of it is quarantined; no
                    // inserter is used.
                    MetaDataObjectBean badMdob = badMetaDataHandler.getBadMetaData(tidAuditContext.getId());
                    TrendResponseObject legacySamplesSet = readLegacySamples(inserterConnector, badMdob, tidAuditContext, lastProcessedSeqNum);

                    quarantineRecords.addAll(quarantineBadMetaDataTrends(legacySamplesSet, tidAuditContext, tidProgressRpt));

                    if ( trace.detail)   trace.info("Trend source for tid [" + tidAuditContext.getId() + "] is a duplicate; quarantining all associated trends.");
                }
            }
        }
        catch ( TrendReportingRuntimeException to)      // Let the upper level error handler deal with this
        {
            // Latched so every later checkForInterruption throws, then rethrown wrapped for the
            // upper-level handler.
            logFileErrorDetected.set(true);
            upgradeAuditLogDb.commitLogMessage("Log file error", to.getMessage());
            throw new TrendReportingRuntimeException("Log file error", to);
        }
        catch ( @NotNull DatabaseException to)
        {
            String msg = "TID:" + tidAuditContext.getId() + " " + to.getMessage();
            // A failure is critical only when its cause's class string contains DATABASE or SQL
            // once uppercased. A cause of java.sql.SQLException gives "CLASS
            // JAVA.SQL.SQLEXCEPTION", which is critical; a null cause, or a cause like
            // CJDataValueException, is not.
            if ( to.getCause() != null &&
                    (to.getCause().getClass().toString().toUpperCase().contains("DATABASE")
                            || to.getCause().getClass().toString().toUpperCase().contains("SQL")))
            {
                // Latching this makes every later TID stop in checkForInterruption with the same
                // critical message.
                dbErrorDetected.set(true);
                throw new TrendUpgradeDatabaseException("\r\n[" + new Date(System.currentTimeMillis()) + "] STOP!! Critical Trend Upgrade Failure. \r\nPlease contact Technical Support for assistance.", to);
            }
            else
            {
                // Non-critical: the error is written to the audit log, the reporter and the trace,
                // and is not rethrown, so the next TID can still run.
                upgradeAuditLogDb.commitLogMessage(tidAuditContext.getId(), "Trend Upgrade Error", to.getMessage(), tidProgressRpt);
                tidProgressRpt.reportError(msg, to);
                if (trace.general) trace.error(msg + ": " + to.getMessage());
            }
        }
        catch (InterruptedException r)
        {
            // An interrupt is reported and logged against the TID and is not rethrown.
            String msg = "TID:" + tidAuditContext.getId() + " " + r.getMessage();
            tidProgressRpt.reportError(msg, r);
            upgradeAuditLogDb.commitLogMessage(tidAuditContext.getId(), "Trend Upgrade Error", r.getMessage(), tidProgressRpt);
            if ( trace.general) trace.error(msg + ": " + r.getMessage());
        }
    }

 /**
  * Removes quarantined records with a sequence number strictly below firstCommittedSeqNum. They
  * are collected first and then removed with removeAll, which uses equals, so the list is not
  * changed while it is being iterated.
  */
 private void trimQuarantineList(List<CoreTrendRecord> quarantineRecords, int firstCommittedSeqNum)
 {
     List<CoreTrendRecord> trimQuarantineList = new ArrayList<>();
     for ( CoreTrendRecord quarantineRecord: quarantineRecords)
     {
         if ( quarantineRecord.getSequenceNumber() < firstCommittedSeqNum)
            trimQuarantineList.add(quarantineRecord);
     }
     quarantineRecords.removeAll(trimQuarantineList);
 }

    /**
     * Walks the slice in order, using each record's time-adjusted timestamp. A record at or after
     * the TID's last processed time advances that time; an earlier one is quarantined. With last
     * 1,000 and records at 1,005, 1,002 and 1,010, 1,002 is quarantined and the time ends at
     * 1,010. The timestamp lives on tidContext, so it carries across slices.
     */
    private List<CoreTrendRecord> quarantineBackdateTrends( TrendResponseObject legacyTrends,
                                                            TrendIdAuditContext tidContext,
                                                            TrendUpgradeProgressReporter tidReporter
    )
            throws DatabaseException
    {
        List< CoreTrendRecord > coreRecords = legacyTrends.getResultList();
        List<CoreTrendRecord> quarantineRecords = new ArrayList<>();
        // Within one call, quarantine writes are committed after every 10,000th record; the
        // remainder is committed together with the count update below.
        int commitInterval = 10000;
        // Uses a Secondary namespace connection, so quarantine, audit and history writes commit
        // apart from the inserter connection.
        try (PooledConnection connector = PooledConnectionDataSourceManager.getPooledConnectionWait(systemName, PooledConnectionDataSourceManager.DsNamespace.Secondary))
        {
            for ( CoreTrendRecord coreRecord: coreRecords)
            {
                Date adjustedTimeSample = coreRecord.adjustTimeChangeSample();
                if (adjustedTimeSample.getTime() >= tidContext.getLastProcessedTimeStamp())
                {
                    tidContext.setLastProcessedTimeStamp(adjustedTimeSample.getTime());
                    continue;
                }
                else
                    quarantineRecords = quarantineRecord(tidContext, quarantineRecords, commitInterval, connector, coreRecord);
            }
            if ( quarantineRecords.size() > 0)
            {
                // Remaining steps are not reduced here; calcTotalTidSamplesHandled subtracts
                // quarantine steps when the TID finishes.
                tidReporter.addQuarantineSteps(quarantineRecords.size() );
                tidContext.setQuarantinedCount(tidContext.getQuarantinedCount() +  quarantineRecords.size());
                upgradeAuditProgressDb.updateAuditQuarantineCnt(connector, tidContext);
                trendDatabase.commit(connector);
            }
        }
        return finalizeQuarantineRecords(legacyTrends, coreRecords, quarantineRecords);
    }

    /**
     * Quarantines every record of the slice unconditionally, for TIDs flagged by the bad-metadata
     * handler.
     */
    private @NotNull List<CoreTrendRecord> quarantineBadMetaDataTrends(TrendResponseObject legacyTrends, TrendIdAuditContext tidContext, TrendUpgradeProgressReporter tidReporter)
            throws DatabaseException
    {
        List< CoreTrendRecord > coreRecords = legacyTrends.getResultList();
        List<CoreTrendRecord> quarantineRecords = new ArrayList<>();
        int commitInterval = 10000;
        try (PooledConnection connector = PooledConnectionDataSourceManager.getPooledConnectionWait(systemName, PooledConnectionDataSourceManager.DsNamespace.Secondary))
        {
            for ( CoreTrendRecord coreRecord: coreRecords)
            {
                quarantineRecords = quarantineRecord(tidContext, quarantineRecords, commitInterval, connector, coreRecord);
            }
            if ( quarantineRecords.size() > 0)
            {
                tidReporter.addQuarantineSteps(quarantineRecords.size() );
                // This path never reaches calcTotalTidSamplesHandled, so the remaining steps are
                // reduced directly here.
                tidReporter.addStepsRemaining(-quarantineRecords.size());
                tidContext.setQuarantinedCount(tidContext.getQuarantinedCount()  +  quarantineRecords.size());
                upgradeAuditProgressDb.updateAuditQuarantineCnt(connector, tidContext);
                trendDatabase.commit(connector);
            }
        }
        return finalizeQuarantineRecords(legacyTrends, coreRecords, quarantineRecords);
    }

    /**
     * Removes the quarantined records from the slice by identity (==), not equals. This works
     * because the quarantine list holds the same objects taken from coreRecords. The trimmed list
     * is written back into the response, and only the quarantined records are returned.
     */
    private @NotNull List<CoreTrendRecord> finalizeQuarantineRecords(TrendResponseObject legacyTrends, List<CoreTrendRecord> coreRecords, List<CoreTrendRecord> quarantineRecords)
    {
        if ( quarantineRecords.size() > 0)
        {
            coreRecords.removeIf(trendRecord ->
            {
                for ( CoreTrendRecord quarantinedCtr: quarantineRecords)
                {
                    if (quarantinedCtr == trendRecord)
                        return true;
                }
                return false;
            });
        }
        legacyTrends.setResultList(coreRecords);
        return quarantineRecords;
    }

    /**
     * Adds the record, advances the TID's last quarantined sequence number, and writes both the
     * audit row and a history row for each record. It commits whenever the list size is a multiple
     * of commitInterval, such as the 10,000th or 20,000th record, and returns the same list it was
     * given.
     */
    private @NotNull List<CoreTrendRecord> quarantineRecord( @NotNull TrendIdAuditContext tidContext, @NotNull List<CoreTrendRecord> quarantineRecords, int commitInterval, @NotNull PooledConnection connector, @NotNull  com.callazo.green.core.trend.CoreTrendRecord coreRecord)
            throws DatabaseException
    {
        quarantineRecords.add(coreRecord);
        tidContext.setLastQuarantinedSeqNum(coreRecord.getSequenceNumber());
        upgradeAuditProgressDb.updateAuditQuarantine(connector, tidContext);
        trendDataHistoryDb.insertTrendDataHistoryRecord(connector, tidContext, coreRecord);
        if ( quarantineRecords.size() % commitInterval == 0)
            trendDatabase.commit(connector);
        return quarantineRecords;
    }

    /**
     * Returns false unless source deletion was requested and this is not a tool-mode run. A
     * developer product always allows deletion; otherwise the given reporter must show zero
     * skipped and zero remaining steps.
     */
    @Override
    public boolean sourceCanBeDeleted( @NotNull TrendUpgradeProgressReporter progressRpt)
    {
        if ( deleteSource && !toolMode)
        {
            if ( CJProduct.isDeveloper())
                return true;
            else
            {
                return !CJProduct.isDeveloper() && progressRpt.getSkippedSteps() == 0 && progressRpt.getRemainingSteps() == 0;
            }
        }
        else
            return false;
    }

    /**
     * Builds an inserter on the caller's connection and metadata with a buffer argument of 100.
     * Each insert updates the TID's metadata, and after each commit UpgradePostCommitHandler
     * receives the audit progress DB, so commits feed back into the audit row.
     */
    private TrendInserter initTrendInserter( @NotNull PooledConnection connector,
                                             @NotNull MetaDataObjectBean mdob,
                                             @NotNull TrendIdAuditContext tidAuditContext,
                                             TrendUpgradeProgressReporter tidReporter)
    {
        TidImpl tid = new TidImpl( tidAuditContext.getId());
        TrendInserter trendInserter = new TrendInserterImpl(connector, mdob, trendDatabase, 100, new TrendDescriptorImpl());
        trendInserter.addInsertHandler(new UpdateMetadataInsertionHandler(tid, trendDatabase));
        trendInserter.addPostCommitHandler(new UpgradePostCommitHandler(tidAuditContext, upgradeAuditProgressDb, tidReporter));
        return trendInserter;
    }

    /**
     * Runs only when validation is enabled and some records were committed. It reloads the
     * metadata from the database, checks the committed range against the legacy data, and checks
     * that data sources and data series agree with the running count. On any failure it marks the
     * TID as an error, records the skipped samples and error counters, and throws a cause-less
     * DatabaseException that upgradeTrendData treats as non-critical.
     */
    private void validateInsertedSamples( DatabaseConnectionAdapter connection, @NotNull TrendIdAuditContext tidAuditContext, @NotNull TrendInserter.CommitResults samplesCnt,
                                          int sliceSampleCntAccum, List<CoreTrendRecord> quarantineRecords, TrendUpgradeProgressReporter tidProgressRpt)
            throws DatabaseException
    {
        if ( enableValidation)
        {
            MetaDataObjectBean insertedMdo = retrieveInsertedBufferMetaData(connection, tidAuditContext);
            if ( trace.detail)
            {
                trace.info(samplesCnt.getCommittedRecordCount() + " committed for TID: " + insertedMdo.getTID());
                trace.info("validating Trend Integrity for TID: " + insertedMdo.getTID());
            }
            if (samplesCnt.getCommittedRecordCount() > 0)
            {
                TrendIntegrityCheckResult results = validateTrendIntegrity(connection, tidAuditContext, insertedMdo, samplesCnt, quarantineRecords);
                boolean isSync = validateDataSourceSeriesSync(connection, insertedMdo.getTID(), sliceSampleCntAccum);
                if (results.hasMismatchedSamples() || !isSync)
                {
                    int mismatchErrors = 0;
                    String msg = new String();
                    tidProgressRpt.addErrorTid();
                    calcTotalTidSamplesSkipped(tidAuditContext, tidProgressRpt);
                    if ( !isSync)
                    {
                        // A sync failure alone counts as one error; if sample mismatches are also
                        // found, their count and message replace it.
                        mismatchErrors = 1;
                        msg = "Datasources and DataSeries data is not synchronized.";
                    }
                    if (  results.hasMismatchedSamples())
                    {
                        mismatchErrors = results.getResult().get(insertedMdo).size();
                        msg = "Samples mismatch found: " + results.getResult().get(insertedMdo).size();
                    }
                    upgradeAuditProgressDb.updateAuditTableErrorCounters(tidAuditContext, mismatchErrors, tidAuditContext.getSkippedCount());
                    throw new DatabaseException(msg);
                }
                else
                {
                    upgradeAuditProgressDb.updateAuditTableErrorCounters(tidAuditContext, 0, 0);
                }
            }
            else if ( samplesCnt.getUncommittedRecordCount()==0)
                tidProgressRpt.reportMessage("Unexpected condition:  Uncommitted  & Committed record count == 0 on validation");
        }
    }

    /**
     * Adds the committed count to the preview counter. Once the preview has completed and at least
     * 3,000,000 samples have accumulated, it resets the counter and reports global progress and an
     * estimate. The estimate is the unhandled steps divided by the preview rate: 6,000,000
     * remaining at a rate of 1,000 gives 6,000, printed as "100 min, 0 sec".
     */
    private void reportingProgress( int tidCompletedSamples)
            throws TrendReportingRuntimeException
    {
        DecimalFormat formatter = new DecimalFormat( "#,###" );
        upgradePreview.getPreviewReportCount().addAndGet(tidCompletedSamples);
        if ( upgradePreview.isPreviewCompleted().get() && upgradePreview.getPreviewReportCount().get() >= REPORTER_FEEDBACK_INTERVAL)
        {
            // Resetting to 0 spaces the reports about every 3,000,000 committed samples.
            upgradePreview.getPreviewReportCount().set(0);

            String tmpMsg = "Global: " + formatter.format(trendUpgradeProgress.getTidTargets()) + " of " +
                    formatter.format(trendUpgradeProgress.getTidSources()) + " TIDs, " +
                    formatter.format(trendUpgradeProgress.getCompletedSteps() + trendUpgradeProgress.getQuarantineSteps() + trendUpgradeProgress.getSkippedSteps()) + " of " +
                    formatter.format(trendUpgradeProgress.getSteps()) + " samples processed.";
            trendUpgradeProgress.reportMessage(tmpMsg );
            trendUpgradeProgress.reportMessage("Global: Validation: " + (enableValidation? "on" : "off"));

            long currentSamplesPerMillisec =  upgradePreview.getSamplePerSec().get();
            trendUpgradeProgress.setSamplesPerMillisec(currentSamplesPerMillisec);
            long estimatedRunTime = (trendUpgradeProgress.getSteps() - (trendUpgradeProgress.getCompletedSteps()+trendUpgradeProgress.getQuarantineSteps()+trendUpgradeProgress.getSkippedSteps()))  / currentSamplesPerMillisec;

            String time  = String.format(
                    "%d min, %d sec",
                    TimeUnit.SECONDS.toMinutes(estimatedRunTime),
                    estimatedRunTime - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(estimatedRunTime)));
            trendUpgradeProgress.reportProgress("[" + new Date(System.currentTimeMillis()) + "] Estimate runtime remaining: " + time);
        }
    }

    /**
     * Checks from the first sequence number committed in this flush up to the last committed one,
     * capped at the TID's ending sequence number.
     */
    private @NotNull TrendIntegrityCheckResult validateTrendIntegrity(DatabaseConnectionAdapter connector,
                                                                      @NotNull TrendIdAuditContext tidContext,
                                                                      @NotNull MetaDataObjectBean mdob,
                                                                      @NotNull TrendInserter.CommitResults samplesCnt,
                                                                      List<CoreTrendRecord> quarantineRecords)
            throws DatabaseException
    {
            return validateSamplesUpgraded(   mdob, samplesCnt.getFirstSequenceNumberCommitted(), Math.min(tidContext.getLastCommittedSeqNumber(),  tidContext.getEndingSequenceNumber()), connector, quarantineRecords );

    }

    /**
     * Counts every step not completed or quarantined as skipped: steps 10,000, completed 6,000 and
     * quarantined 500 give 3,500 skipped, stored on the context as an int. It then reduces
     * remaining by completed + quarantined + skipped, with skipped read after this addition.
     */
    private void calcTotalTidSamplesSkipped(TrendIdAuditContext tidContext, @NotNull TrendUpgradeProgressReporter tidProgressRpt) throws DatabaseException
    {
        tidProgressRpt.addStepsSkipped(tidProgressRpt.getSteps() - tidProgressRpt.getCompletedSteps() - tidProgressRpt.getQuarantineSteps());
        tidContext.setSkippedCount((int) (tidProgressRpt.getSteps() - tidProgressRpt.getCompletedSteps() - tidProgressRpt.getQuarantineSteps()));
        tidProgressRpt.addStepsRemaining(-(tidProgressRpt.getCompletedSteps() + tidProgressRpt.getQuarantineSteps() + tidProgressRpt.getSkippedSteps()));
    }

    /**
     * Subtracts everything the TID handled from its remaining steps, then saves the previous
     * counters to the audit row and commits, so a later run resumes with the right totals.
     */
    private void calcTotalTidSamplesHandled( DatabaseConnectionAdapter connection, TrendIdAuditContext tidContext, @NotNull TrendUpgradeProgressReporter tidProgressRpt) throws DatabaseException
    {
        long samplesHandled = tidProgressRpt.getCompletedSteps() + tidProgressRpt.getQuarantineSteps() + tidProgressRpt.getSkippedSteps();
        tidProgressRpt.addStepsRemaining(-samplesHandled);
        upgradeAuditProgressDb.updateAuditPreviousCounters(connection, tidContext);
        trendDatabase.commit(connection);
    }

    /**
     * Any skipped step, or any step left remaining after calcTotalTidSamplesHandled, fails the TID
     * with a cause-less DatabaseException.
     */
    private void verifyAllTidSamplesHandled(TrendIdAuditContext tidContext, TrendUpgradeProgressReporter tidProgressRpt)
    throws DatabaseException
    {
        if ( tidProgressRpt.getSkippedSteps() > 0)
        {
            String msg = "TID:  " + tidContext.getId() + "--> Source samples: " + tidProgressRpt.getSkippedSteps() + " Skipped.";
            throw new DatabaseException(msg);
        }
        if ( tidProgressRpt.getRemainingSteps() > 0)
        {
            String msg = "TID:  " + tidContext.getId() + "--> Source samples: " + tidProgressRpt.getRemainingSteps() + " unprocessed samples.";
            throw new DatabaseException(msg);
        }

    }

    /**
     * Creates a fresh slice checker for each call. A failure is wrapped with the DatabaseException
     * as its cause, and that class's name contains DATABASE, so upgradeTrendData treats it as
     * critical.
     */
    private boolean validateDataSourceSeriesSync(@NotNull DatabaseConnectionAdapter connector, int tid, int insertedSampleCntAccum) throws DatabaseException
    {
        TrendIntegrityChecker integrityChecker = integrityCheckerFactory.createTidSliceIntegrityChecker(trendDatabase);

        try
        {
            boolean isSync = integrityChecker.checkDatasourcesDataseriesSync(connector, tid, insertedSampleCntAccum ).isSync();
            return isSync;
        }
        catch ( @NotNull DatabaseException e)
        {
            String msg = "Failure Syncing Meta and data. " + e.getMessage();
            throw new DatabaseException(msg, e);
        }
    }

    /**
     * insertTrends buffers the slice and flush commits it; the returned results describe only this
     * flush.
     */
    private TrendInserter.CommitResults insertSampleBuffer( @NotNull TrendInserter trendInserter, @NotNull TrendResponseObject trobj)
            throws DatabaseException
    {
        return trendInserter.insertTrends(trobj.getResultList()).flush();
    }

    /**
     * Fills a new result through a fresh slice checker that excludes the quarantined samples. A
     * CJException becomes a DatabaseException with that exception as its cause, so whether
     * upgradeTrendData treats it as critical depends on the caught exception's class name.
     */
    @NotNull
    private TrendIntegrityCheckResult validateSamplesUpgraded( @NotNull MetaDataObjectBean mdob, int firstSeqNum, int lastSeqNum, DatabaseConnectionAdapter connector, List<CoreTrendRecord> quarantineLegacySamples )
            throws DatabaseException
    {
        TrendIntegrityCheckResult result = new TrendIntegrityCheckResult();
        TrendIntegrityChecker validationCheck = integrityCheckerFactory.createTidSliceIntegrityChecker(trendDatabase);

        try
        {
            validationCheck.checkIntegrity(connector, mdob, firstSeqNum, lastSeqNum, quarantineLegacySamples, result);
            return result;
        }
        catch (CJException e)
        {
            String msg = "Enhanced trends integrity check error. " + e.getMessage();
            if ( trace.general)   trace.error("TID: " + mdob.getTID() + " " + msg);
            throw new DatabaseException(msg, e);
        }
    }

    /**
     * Finds or creates the TID's data-source metadata using a criteria builder that only exposes
     * the audit context's values; its initialize, update and setTidToUse methods do nothing. The
     * record is then rewound to the audited state and saved: starting read 20,001 with 20,000
     * previous samples sets last sequence 20,000 and record count 20,000, which the inserter then
     * increments.
     */
    private MetaDataObjectBean initializeBufferMetaData( DatabaseConnectionAdapter connector, @NotNull TrendIdAuditContext tidContext)
            throws DatabaseException
    {
        MetaDataCriteriaBuilder mdcb = new MetaDataCriteriaBuilder()
        {

            @Override
            public void initialize(String trendLogSourcePath) throws CJException
            {
            }

            @Override
            public void updateTrendLogSourceProperty() throws CJException
            {
            }

            @Override
            public long getTrendSourceIdentifier()
            {
                return tidContext.getEquipmentId();
            }

            @Override
            public String getTrendSourceRelativePath()
            {
                return tidContext.getRelativePath();
            }

            @Override
            public String getProtocolString()
            {
                return tidContext.getProtocolString();
            }

            @Override
            public String getTrendLogSourceProperty()
            {
                return tidContext.getSourceProperty();
            }

            @Override
            public int getTidToUse()
            {
                return tidContext.getId();
            }

            @Override
            public void setTidToUse(int tid)
            {
            }
        };

        MetaDataObjectBean mdob = trendDatabase.getDbActionFactory().createTrendDatasourcesInserter(connector).findOrCreateMetaData(mdcb, tidContext.getSourcePath(), false);
        /* Compensate for the fact that the undersized sample buffer has an incorrect MDOB record count associated;
        Since that incorrect MDOB data is now being uprated incrementally by the trend inserter we need a way to get
        it back into sync.  We  assume the incorrect undersized buffered data is in sync with the MDOB data in place during
        the previous upgrade run (a normally expected state).
        */
        mdob.setLastSequenceNumber(tidContext.getStartingReadSeqNumber()-1);
        mdob.setRecordCount(tidContext.getPreviousSampleCount());

        trendDatabase.getDbActionFactory().createTrendDatasourcesUpdater(connector).updateMetaData(mdob);

        return mdob;
    }


    /**
     * Reads the metadata back from the database, so validation sees what the inserter and its
     * handlers actually stored.
     */
    private MetaDataObjectBean retrieveInsertedBufferMetaData( DatabaseConnectionAdapter connector, @NotNull TrendIdAuditContext tidContext)
            throws DatabaseException
    {
        return trendDatabase.getDbActionFactory().createTrendDatasourcesRetriever(connector).findMetaData(tidContext.getId());

    }

    /**
     * Reports the TID count, then has upgradeHelper count samples and fill in each context's min
     * and max sequence numbers. It polls getProcessing every 500 ms until the helper finishes, so
     * the total and the timing cover all of that work. An interrupt during the wait becomes a
     * DatabaseException.
     */
    private void reportSourceTotals( DatabaseConnectionAdapter connector, @NotNull HashMap<Integer, TrendIdAuditContext> trendIdAuditContexts)
            throws TrendReportingRuntimeException, DatabaseException
    {
        long startTime;
        long elapsedTime;
        String time;
        String sTotal;
        DecimalFormat formatter = new DecimalFormat( "#,###" );
        trendUpgradeProgress.reportProgress("........");
        trendUpgradeProgress.reportProgress("Calculating total trend logs count....Please wait.");
        trendUpgradeProgress.reportProgress("Total trend logs count[meta]: " + formatter.format(trendIdAuditContexts.size()));
        trendUpgradeProgress.reportProgress("Calculating total trend sample count....Please wait.");

        startTime = System.currentTimeMillis();
        sTotal = formatter.format(upgradeHelper.getCoreTrendCntMinMaxSeqNum(connector, trendIdAuditContexts, trendUpgradeProgress));
        try
        {
            while ( upgradeHelper.getProcessing() ) Thread.sleep(500);
        }
        catch ( InterruptedException e)
        {
            String msg = "Thread error waiting on min/max seq #s " + e.getMessage();
            trendUpgradeProgress.reportError(msg);
            throw new DatabaseException(msg);
        }

        trendUpgradeProgress.reportMessage(" ");
        trendUpgradeProgress.reportProgress("Total trend sample count: " + sTotal);

        elapsedTime = System.currentTimeMillis()-startTime;
        time = String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
                TimeUnit.MILLISECONDS.toSeconds(elapsedTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime))
        );
        trendUpgradeProgress.reportProgress("Global: Sample count runtime: " + formatter.format(elapsedTime) + "ms ->  " + time);
    }

    /**
     * Times the audit merge; initAuditTableProgress does the work and its new map is returned
     * unchanged.
     */
    private @NotNull HashMap<Integer, TrendIdAuditContext> auditSourceSamplesToUpgrade( @NotNull DatabaseConnectionAdapter connector,
                                                                                        @NotNull HashMap<Integer, TrendIdAuditContext> trendIdAuditContexts)
            throws DatabaseException, TrendUpgradeExpirationException, TrendReportingRuntimeException, TrendUpgradeDataException
    {
        long startTime = System.currentTimeMillis();
        String time;  long elapsedTime;
        DecimalFormat formatter = new DecimalFormat( "#,###" );
        trendUpgradeProgress.reportProgress("........");
        trendUpgradeProgress.reportProgress("Processing the Audit Data.... Please wait.");

        HashMap<Integer, TrendIdAuditContext> auditedTids = initAuditTableProgress( connector, trendIdAuditContexts);

        elapsedTime = System.currentTimeMillis()-startTime;
        time = String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
                TimeUnit.MILLISECONDS.toSeconds(elapsedTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime))
        );
        trendUpgradeProgress.reportProgress("Global: Audit Data runtime: " + formatter.format( elapsedTime ) + "ms ->  " + time);

        return auditedTids;
    }

    /**
     * Creates the data-source, audit-log and history tables if they are absent. An existing audit
     * table is extended instead of recreated, so its rows and progress are kept.
     */
    private void createAuditAndDataSourcesTables( DatabaseConnectionAdapter connector)
            throws DatabaseException
    {
        trendUpgradeProgress.reportProgress("Creating needed Enhanced Trends Tables.... Please wait.");
        trendDatabase.createTableIfNotExists( connector, TrendDBBufferedCreatorImpl.dataSourcesTD);
        if (trendDatabase.doesTableExist(TrendUpgradeAuditProgressDb.UpgradeAuditTD.getName()))
        {
            addMissingColumns( connector);
        }
        else
            trendDatabase.createTableIfNotExists( connector, TrendUpgradeAuditProgressDb.UpgradeAuditTD);
        trendDatabase.createTableIfNotExists( connector, TrendUpgradeAuditLogDb.UpgradeAuditLogTD);
        trendDatabase.createTableIfNotExists( connector, TrendDataHistoryProcessor.trendDataHistoryTD);
    }

    /**
     * Reads the audit table's columns through a SELECT *. Only FAILURECOUNT is looked for; when it
     * is absent, FAILURECOUNT, SKIPPEDCOUNT and QUARANTINECOUNT are added with three ALTER TABLE
     * statements, using database-specific types, and then committed. SQL errors become
     * DatabaseExceptions after being reported.
     */
    private void addMissingColumns(DatabaseConnectionAdapter connector) throws DatabaseException
    {
        boolean match = false;
        StringBuilder buf;
        StringBuilder buf2;
        StringBuilder buf3;

        try (JdbcBridge.JdbcStatementContext stmtCtx = trendDatabase.getBridge().executeQueryString(connector, "SELECT * FROM " + TrendUpgradeAuditProgressDb.UpgradeAuditTD.getName()))
        {
            ResultSetMetaData rsmd = stmtCtx.getResultSet().getMetaData();
            for ( int i = 1; i <= rsmd.getColumnCount(); i++)
            {
                if ( rsmd.getColumnName(i).equalsIgnoreCase("FAILURECOUNT"))
                    match = true;
            }
        }
        catch ( @NotNull SQLException e)
        {
            String msg = "Error attempting to extract the meta definition of the AUDIT Table. " + e.getMessage();
            trendUpgradeProgress.reportError(msg);
            throw new DatabaseException(msg);
        }
        if ( !match)
        {
            DatabaseDefinition.ColumnDefinition failcolumn = TrendUpgradeAuditProgressDb.UpgradeAuditTD.getColumn("FAILURECOUNT");
            DatabaseDefinition.ColumnDefinition skipcolumn = TrendUpgradeAuditProgressDb.UpgradeAuditTD.getColumn("SKIPPEDCOUNT");
            DatabaseDefinition.ColumnDefinition quarantinecolumn = TrendUpgradeAuditProgressDb.UpgradeAuditTD.getColumn("QUARANTINECOUNT");

            buf = new StringBuilder("Alter Table ").append(TrendUpgradeAuditProgressDb.UpgradeAuditTD.getName());
            buf.append(" Add ").append(failcolumn.getName()).append(" ");
            buf.append(trendDatabase.getBridge().convertTypeToDBSpecific(failcolumn.getType(), failcolumn.getTypeSize(), JdbcBridge.DbAction.DB_ACTION_ALTER_ADD));
            buf2 = new StringBuilder("Alter Table ").append(TrendUpgradeAuditProgressDb.UpgradeAuditTD.getName());
            buf2.append(" Add ").append(skipcolumn.getName()).append(" ");
            buf2.append(trendDatabase.getBridge().convertTypeToDBSpecific(skipcolumn.getType(), skipcolumn.getTypeSize(), JdbcBridge.DbAction.DB_ACTION_ALTER_ADD));
            buf3 = new StringBuilder("Alter Table ").append(TrendUpgradeAuditProgressDb.UpgradeAuditTD.getName());
            buf3.append(" Add ").append(quarantinecolumn.getName()).append(" ");
            buf3.append(trendDatabase.getBridge().convertTypeToDBSpecific(quarantinecolumn.getType(), quarantinecolumn.getTypeSize(), JdbcBridge.DbAction.DB_ACTION_ALTER_ADD));

            try
            {
                trendDatabase.getBridge().executeUpdate(connector, buf.toString());
                trendDatabase.getBridge().executeUpdate(connector, buf2.toString());
                trendDatabase.getBridge().executeUpdate(connector, buf3.toString());
                trendDatabase.commit(connector);
            }
            catch (  @NotNull SQLException e)
            {
                String msg = "Error attempting to add FAILURECOUNT column to the Audit Table. " + e.getMessage();
                trendUpgradeProgress.reportError(msg);
                throw new DatabaseException(msg);
            }
            finally
            {
                trendUpgradeProgress.reportMessage(" ");
            }
        }

    }

    /**
     * Merges each TID's legacy range with its audit row. A TID without a row gets a new row and
     * starts at the legacy start. With a row, it resumes after max(last quarantined, last
     * committed): lastCommitted 40,000 and lastQuarantined 40,012 resume at 40,013. Tool mode
     * needs the audited start to equal the legacy start, or it throws an expiration exception.
     * Other runs restart the TID from scratch when the resume point falls below the legacy start,
     * and otherwise re-sync.
     */
    private @NotNull HashMap<Integer, TrendIdAuditContext> initAuditTableProgress( @NotNull DatabaseConnectionAdapter connector,
                                                                                   @NotNull  HashMap<Integer, TrendIdAuditContext> trendIdAuditContexts)
            throws DatabaseException, TrendUpgradeExpirationException, TrendReportingRuntimeException, TrendUpgradeDataException
    {
        HashMap<Integer, TrendIdAuditContext> initTrendIdAuditContexts = new HashMap<>();
        int tidCnt = 0;
        DecimalFormat formatter = new DecimalFormat( "#,###" );
        TrendIdAuditContext rptTidContext = null;

        try
        {
            for ( TrendIdAuditContext tidContext: trendIdAuditContexts.values())
            {
                rptTidContext = tidContext;
                // The per-TID line message is written only on developer products.
                if ( CJProduct.isDeveloper())
                trendUpgradeProgress.reportLineMessage("Processing Trend Ids Audit Data.... " + formatter.format(++tidCnt) + " of " + formatter.format(trendIdAuditContexts.size()));

                int legacyStartSeqNum = tidContext.getStartingSequenceNumber();
                int legacyEndSeqNum = tidContext.getEndingSequenceNumber();
                int legacyRecCnt =  tidContext.getSampleCount();

                // A null result means this TID has no audit row yet.
                TrendIdAuditContext dbTidContext = upgradeAuditProgressDb.selectUpgradeAuditRecord(connector, tidContext);
                if ( dbTidContext  == null)
                {
                    // New Tid - not found in the tracking table
                    tidContext.setEndingSequenceNumber(legacyEndSeqNum);
                    tidContext.setStartingSequenceNumber(legacyStartSeqNum);
                    tidContext.setStartingReadSeqNumber(legacyStartSeqNum);
                    tidContext.setSampleCount(legacyRecCnt);
                    // Each new audit row is committed at once, so it survives a failure on a later
                    // TID.
                    insertAuditTidContextInfo(connector, tidContext);
                    initTrendIdAuditContexts.put(tidContext.getId(), tidContext);
                }
                else
                {

                    int startSeqNum = Math.max(dbTidContext.getLastQuarantinedSeqNum(), dbTidContext.getLastCommittedSeqNumber()) + 1;
                    if (toolMode)
                    {
                        if (dbTidContext.getStartingSequenceNumber() == legacyStartSeqNum)
                        {
                            // Clamped so reading never starts below the legacy start.
                            startSeqNum = Math.max( startSeqNum, legacyStartSeqNum);
                            tidContext.setPreviousSampleCount(dbTidContext.getPreviousSampleCount());
                            tidContext.setPreviousQuarantinedCount(dbTidContext.getPreviousQuarantinedCount());
                            tidContext.setPreviousSkippedCount(dbTidContext.getPreviousSkippedCount());
                            tidContext.setLastCommittedSeqNumber(dbTidContext.getLastCommittedSeqNumber());
                            tidContext.setLastQuarantinedSeqNum(dbTidContext.getLastQuarantinedSeqNum());
                            tidContext.setLastProcessedTimeStamp(dbTidContext.getLastProcessedTimeStamp());
                            tidContext.setStartingSequenceNumber(dbTidContext.getStartingSequenceNumber());
                            tidContext.setStartingReadSeqNumber(startSeqNum);
                            tidContext.setEndingSequenceNumber(legacyEndSeqNum);
                            // Samples are recounted from the resume point to the legacy end, so
                            // the sample count covers only the work still left.
                            tidContext.setSampleCount(upgradeHelper.getSourceSampleSeqCnt(connector, tidContext.getId(), startSeqNum, legacyEndSeqNum));
                            initTrendIdAuditContexts.put(tidContext.getId(), tidContext);
                        }
                        else
                        {
                            // A changed legacy start means trend data was trimmed since the audit;
                            // tool mode aborts the whole preparation here.
                            throw new TrendUpgradeExpirationException();        // DB trend data has been expired out via normal trimming
                        }
                    }
                    else
                    {
                        /*
                        Legacy samples have expired past the audited position: discard the previous
                        upgrade progress for this Tid and restart it from the legacy start.
                         */
                        if (startSeqNum < legacyStartSeqNum)
                        {

                            // The TID's audit rows, history rows and buffered enhanced data are
                            // all deleted before it restarts from the legacy start.
                            upgradeHelper.deleteTidRecords(connector, upgradeAuditProgressDb, dbTidContext.getId());
                            upgradeHelper.deleteHistoryRecords(connector, trendDataHistoryDb, dbTidContext.getId());
                            deleteBufferRecords(connector, dbTidContext.getId());

                            // The reset is done on dbTidContext, which is the object then
                            // re-inserted and stored in the result map in place of tidContext.
                            dbTidContext.setLastCommittedSeqNumber(0);
                            dbTidContext.setLastQuarantinedSeqNum(0);
                            dbTidContext.setLastProcessedTimeStamp(0);
                            dbTidContext.setLastQuarantinedSeqNum(0);
                            dbTidContext.setPreviousSkippedCount(0);
                            dbTidContext.setPreviousSampleCount(0);

                            dbTidContext.setStartingSequenceNumber(legacyStartSeqNum);
                            dbTidContext.setStartingReadSeqNumber(legacyStartSeqNum);
                            dbTidContext.setEndingSequenceNumber(legacyEndSeqNum);
                            dbTidContext.setSampleCount(legacyRecCnt);
                            insertAuditTidContextInfo(connector, dbTidContext);
                            initTrendIdAuditContexts.put(dbTidContext.getId(), dbTidContext);
                        }
                        else
                        {
                            // re-sync the tracking data
                            tidContext.setPreviousQuarantinedCount(dbTidContext.getPreviousQuarantinedCount());
                            tidContext.setPreviousSkippedCount(dbTidContext.getPreviousSkippedCount());
                            tidContext.setPreviousSampleCount(dbTidContext.getPreviousSampleCount());
                            tidContext.setLastProcessedTimeStamp(dbTidContext.getLastProcessedTimeStamp());
                            // Set to the resume point minus one, so it also covers a higher
                            // quarantined number: lastCommitted 40,000 and lastQuarantined 40,012
                            // give 40,012.
                            tidContext.setLastCommittedSeqNumber(startSeqNum-1);
                            tidContext.setLastQuarantinedSeqNum(dbTidContext.getLastQuarantinedSeqNum());
                            tidContext.setStartingReadSeqNumber(startSeqNum);
                            tidContext.setStartingSequenceNumber(legacyStartSeqNum);
                            tidContext.setEndingSequenceNumber(legacyEndSeqNum);
                            // The recount here passes -1 as the end bound rather than
                            // legacyEndSeqNum, which the tool-mode branch passes.
                            tidContext.setSampleCount(upgradeHelper.getSourceSampleSeqCnt(connector, tidContext.getId(), startSeqNum, -1) );
                            initTrendIdAuditContexts.put(tidContext.getId(), tidContext);
                        }
                    }
                }
            }
        }
        catch (  @NotNull DatabaseException to)
        {
            // The message names the TID being processed, and the rethrown exception carries only
            // the message.
            String msg = "Error attempting to initAndPrevalidateTids TID " + rptTidContext.getId() + " of the Audit table. " + to.getMessage();
            trendUpgradeProgress.reportError(msg);
            throw new DatabaseException(msg);
        }
        finally
        {
            trendUpgradeProgress.reportMessage(" ");
        }

        return initTrendIdAuditContexts;
    }

    private void insertAuditTidContextInfo( DatabaseConnectionAdapter connector, TrendIdAuditContext tidContext)
            throws DatabaseException
    {
        // Writes the initial audit row and commits straight away, so each new TID's row persists
        // on its own.
        upgradeAuditProgressDb.initializeAuditProgress(connector, tidContext);
        trendDatabase.commit( connector );

    }

    private long totalSamplesRemainingToUpgrade( @NotNull  HashMap<Integer, TrendIdAuditContext> auditedTrendIds)
    {
        long totSamples = 0;

        for ( TrendIdAuditContext tidContext: auditedTrendIds.values())
        {
            totSamples += (long) tidContext.getSampleCount();
        }
        return totSamples;
    }

    /**
     * Adds each audited TID's previous completed, quarantined and skipped counts to the global
     * reporter; TIDs without an audit row add nothing. The first failed lookup is reported and
     * stops preparation.
     */
    private void totalPreviouslyUpgraded( DatabaseConnectionAdapter connection, @NotNull HashMap<Integer, TrendIdAuditContext> tempTrendIds)
    throws DatabaseException
    {
        for ( TrendIdAuditContext tempTrendId : tempTrendIds.values())
        {
            try
            {
                TrendIdAuditContext tidContext = upgradeAuditProgressDb.selectUpgradeAuditRecord(connection, tempTrendId);
                if ( tidContext  != null)
                {
                    // It has been previously tracked;  update previous column totals
                    trendUpgradeProgress.addPreviousCompletedSteps(tidContext.getPreviousSampleCount());
                    trendUpgradeProgress.addPreviousQuarantinedSteps(tidContext.getPreviousQuarantinedCount());
                    trendUpgradeProgress.addPreviousSkippedSteps(tidContext.getPreviousSkippedCount());
                }
            }
            catch ( @NotNull DatabaseException to)
            {
                String msg = "Error attempting to calculate previously accumulated count for  " + tempTrendId.getId() + " of the Audit table. " + to.getMessage();
                trendUpgradeProgress.reportError(msg);
                throw new DatabaseException(msg);

            }
        }
        trendUpgradeProgress.reportMessage(" ");
    }

    /**
     * Before every slice it compares the current legacy minimum sequence number with the recorded
     * start. Any difference means samples expired during the upgrade, so it latches
     * expirationDetected and throws. Otherwise it reads the slice through a new legacy retriever,
     * and a data-value error becomes a DatabaseException.
     */
    private TrendResponseObject  readLegacySamples( DatabaseConnectionAdapter connector,
                                                      MetaDataObjectBean metaDataObjectBean,
                                                      @NotNull TrendIdAuditContext trendIdAuditContext,
                                                      int startingSeqNum)
            throws DatabaseException, TrendUpgradeLiveExpirationException
    {
        try
        {
            int legacyMinSeqNum = upgradeHelper.getCoreTrendMinSeqNum(connector, trendIdAuditContext.getId());
            if ( legacyMinSeqNum != trendIdAuditContext.getStartingSequenceNumber())
            {
                expirationDetected.set(true);
                throw new TrendUpgradeLiveExpirationException("[" + new Date(System.currentTimeMillis()) + "] Active expiration of trends not allowed.");
            }
            TrendLegacySupportRetrieverImpl legacyRetriever = new TrendLegacySupportRetrieverImpl(connector, trendDatabase);

            // Slice bounds: start 40,001, size 10,000 and ending 45,000 read 40,001 to min(50,000,
            // 45,000) = 45,000.
            TrendResponseObject legacyTrends = legacyRetriever.getAllTrendDataFromSequenceNumber(metaDataObjectBean, startingSeqNum, Math.min(startingSeqNum + upgradeSliceSize - 1, trendIdAuditContext.getEndingSequenceNumber()));
            return legacyTrends;
        }
        catch ( CJDataValueException e)
        {
            throw new DatabaseException("Error reading Legacy source trend data. " + e.getMessage(), e );
        }
    }

    /**
     * Checks in order: user cancellation, latched live expiration, latched critical database
     * error, latched log-file error, then preview test mode. The first condition found decides
     * which exception is thrown.
     */
    void checkForInterruption()
        throws TrendUpgradeCancelException, TrendUpgradeLiveExpirationException, TrendUpgradeDatabaseException
    {
        if ( trendUpgradeProgress.hasCancelled())
        {
            throw new TrendUpgradeCancelException  ("\r\n[" + new Date(System.currentTimeMillis()) + "] User Cancellation" + ( toolMode ? "[TCU/Manual]" : "[SiteBuilder]"));
        }
        if ( expirationDetected.get())
        {
            throw new TrendUpgradeLiveExpirationException  ("\r\n[" + new Date(System.currentTimeMillis()) + "] Live Trend Expiration previously detected.");
        }
        if ( dbErrorDetected.get())
        {
            throw new TrendUpgradeDatabaseException("\r\n[" + new Date(System.currentTimeMillis()) + "] Stop!!  Critical Trend Upgrade Failure. \r\nPlease contact Technical Support for assistance.");
        }
        if ( logFileErrorDetected.get())
        {
           throw new TrendReportingRuntimeException("Log file error detected");
        }

        // Preview-only runs cancel the global reporter once the preview completes, so hasCancelled
        // stays true for every later check, and then throw a cancellation.
        if ( upgradePreview.isPreviewCompleted().get() && upgradePreview.isTestModeOnly())
        {
            trendUpgradeProgress.cancel();
            throw new TrendUpgradeCancelException ("User cancellation faked.-- TEST");
        }
    }

}
