package com.callazo.green.trendframework.upgrade;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.trendframework.inserter.api.TrendInserter;

import org.jetbrains.annotations.NotNull;

/**
 * Runs after each commit of upgraded samples of one trend: records in the trend's audit context
 * how far the upgrade got (last committed sequence number, samples done, time), writes that to
 * the upgrade audit table in the same connection (so a restarted upgrade resumes there) and
 * counts the committed samples as completed steps.
 */
public class UpgradePostCommitHandler implements TrendInserter.PostCommitHandler
{
    private final TrendIdAuditContext tidContext;
    private final TrendUpgradeAuditProgressDb auditProgressDb;
    private final TrendUpgradeProgressReporter reporter;

    public UpgradePostCommitHandler(TrendIdAuditContext tidContext, TrendUpgradeAuditProgressDb auditProgressDb,
                                    TrendUpgradeProgressReporter reporter)
    {
        this.tidContext = tidContext;
        this.auditProgressDb = auditProgressDb;
        this.reporter = reporter;
    }

    public void onAction(@NotNull DatabaseConnectionAdapter connector, @NotNull TrendInserter.CommitResults commitResults)
        throws DatabaseException
    {
        int committed = commitResults.getCommittedRecordCount();
        // Empty commits write no audit progress and count no steps.
        if (committed <= 0)
            return;
        // The context is updated first because updateAuditProgress writes its values.
        tidContext.setLastCommittedSeqNumber(commitResults.getLastSequenceNumberCommitted());
        // A running total across all commits of this trend.
        tidContext.setPreviousSampleCount(tidContext.getPreviousSampleCount() + committed);
        tidContext.setEndRunTime(System.currentTimeMillis());
        auditProgressDb.updateAuditProgress(connector, tidContext);
        // The reporter is optional; without one, only the audit is written.
        if (reporter != null)
            reporter.addStepsCompleted(committed);
    }
}
