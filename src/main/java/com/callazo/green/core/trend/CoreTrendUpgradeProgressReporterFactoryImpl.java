/*
 * Builds the progress reporters for a trend upgrade: one global reporter that keeps running totals
 * and writes a closing summary, and per-tid reporters that prefix their messages with the tid and
 * forward most counts and messages to the global one. Messages from the global reporter go to a
 * TrendUpgradeLogger and to the reporter of the upgrade context obtained through UpgradeUtility.
 * createGlobalUpgradeProgressReporter must run before any per-tid reporter is used, because each
 * per-tid reporter reads the shared upgradeProgressReporter field on every call. The global
 * three-argument endingOperation prints the summary from the accumulated counters and then closes
 * the logger.
 */
package com.callazo.green.core.trend;

import com.callazo.green.core.upgrade.UpgradeUtility;
import com.callazo.green.trendframework.retrieval.api.Tid;
import com.callazo.green.trendframework.upgrade.TrendUpgradeCallable;
import com.callazo.green.trendframework.upgrade.TrendUpgradeLogger;
import com.callazo.green.trendframework.upgrade.TrendUpgradeProgressReporter;
import com.callazo.green.trendframework.upgrade.TrendUpgradeProgressReporterFactory;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the one global reporter plus the start time, logger and number formatter that the global
 * reporter's summary uses.
 */
public class CoreTrendUpgradeProgressReporterFactoryImpl implements TrendUpgradeProgressReporterFactory
{
    /**
     * Assigned only by createGlobalUpgradeProgressReporter; calling that again replaces the target
     * that existing per-tid reporters forward to, since they read this field at each call.
     */
    private TrendUpgradeProgressReporter upgradeProgressReporter;
    /**
     * Taken when the factory is constructed, so the summary's runtime counts from factory
     * creation, not from startOperation.
     */
    private final long startUpgradeTime = System.currentTimeMillis();
    /**
     * Set only in endTrendUpgrade, just before the elapsed time is computed.
     */
    private long endUpgradeTime;
    /**
     * Receives every message passed through the global reportMessage plus exception text from
     * reportError; closed by the global three-argument endingOperation.
     */
    private final TrendUpgradeLogger upgradeLogger = new TrendUpgradeLogger();
    private DecimalFormat formatter = new DecimalFormat("#,###");    // for commas when printing long's

    @NotNull
    public TrendUpgradeProgressReporter createGlobalUpgradeProgressReporter()
    {
        // Counters are atomic so that calls arriving from several per-tid reporters at once add up
        // without lost updates.
        upgradeProgressReporter = new TrendUpgradeProgressReporter()
        {
            private static final String msgPrefix = "Global: ";

            // Total samples announced through addSteps; it feeds both averages and the source
            // sample count in the summary.
            private AtomicLong pendingSteps = new AtomicLong(0L);
            private AtomicLong completedSteps = new AtomicLong(0L);
            // The previous counters hold counts carried over from an earlier run and are added
            // into both the source and target totals of the summary.
            private AtomicLong previousSkippedSteps = new AtomicLong(0L);
            private AtomicLong previousQuarantinedSteps = new AtomicLong(0L);
            private AtomicLong previousCompletedSteps = new AtomicLong(0L);
            private AtomicLong skippedSteps = new AtomicLong(0L);
            private AtomicLong remainingSteps = new AtomicLong(0L);
            private AtomicLong quarantineSteps = new AtomicLong(0L);
            // Incremented once per reportError call, including calls forwarded by per-tid
            // reporters.
            private AtomicInteger errorCount = new AtomicInteger(0);
            // tidTargets counts addTidProcessed calls, while tidSources sums the arguments of
            // addTids.
            private AtomicInteger tidTargets = new AtomicInteger(0);
            private AtomicInteger tidSources = new AtomicInteger(0);
            // Counts addErrorTid calls; any non-zero value adds the validation block to the
            // summary.
            private AtomicInteger errorTids = new AtomicInteger(0);

            public long getSteps()
            {
                return pendingSteps.get();
            }

            public long getCompletedSteps()
            {
                return completedSteps.get();
            }

            public long getPreviousCompletedSteps()
            {
                return previousCompletedSteps.get();
            }

            public long getPreviousSkippedSteps()
            {
                return previousSkippedSteps.get();
            }

            public long getPreviousQuarantinedSteps()
            {
                return previousQuarantinedSteps.get();
            }

            public long getSkippedSteps()
            {
                return skippedSteps.get();
            }

            public long getRemainingSteps()
            {
                return remainingSteps.get();
            }

            public long getQuarantineSteps()
            {
                return quarantineSteps.get();
            }

            public int getTidTargets()
            {
                return tidTargets.get();
            }

            public int getTidSources()
            {
                return tidSources.get();
            }

            // The message is logged first, then sent to the context reporter, followed by a
            // progress refresh so the display updates.
            @Override
            public void reportMessage(String msg)
            {
                upgradeLogger.logMessage(msg);
                UpgradeUtility.getUpgradeContext().getReporter().reportMessage(msg);
                UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
            }

            // Same as reportMessage except that the text is not written to the upgrade logger.
            @Override
                    public void reportLineMessage(String msg)
            {
                UpgradeUtility.getUpgradeContext().getReporter().reportMessage(msg);
                UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
            }

            @Override
            public void startOperation()
            {
                // The blank message separates this run's output from earlier lines.
                reportMessage(" ");
                reportMessage(msgPrefix + "Starting TIDs Upgrade");
            }

            // The no-argument form does nothing; only the three-argument form writes the summary.
            public void  endingOperation()
            {
            }

            // The summary is written through reportMessage, and so logged, before the logger is
            // closed; the error argument is not used here.
            public void endingOperation(TrendUpgradeCallable.Error error, boolean nonSBmode, boolean freshStart)
            {
                endTrendUpgrade(nonSBmode, freshStart);
                upgradeLogger.close();
            }

            @Override
            public void stepComplete()
            {
                completedSteps.getAndIncrement();
            }

            @Override
            public void addStepsCompleted(long recordsUpgraded)
            {
                completedSteps.getAndAdd(recordsUpgraded);
            }

            public void addPreviousCompletedSteps(long previousSteps)
            {
                previousCompletedSteps.getAndAdd(previousSteps);
            }

            public void addPreviousSkippedSteps(long previousSkipped)
            {
                previousSkippedSteps.getAndAdd(previousSkipped);
            }

            public void addPreviousQuarantinedSteps(long previousQuarantined)
            {
                previousQuarantinedSteps.getAndAdd(previousQuarantined);
            }

            @Override
            public void addStepsSkipped(long skipped)
            {
                skippedSteps.getAndAdd(skipped);
            }

            @Override
            public void addStepsRemaining(long samplesRemaining)
            {
                remainingSteps.getAndAdd(samplesRemaining);
            }

            // Ignored; the per-second rate in the summary is derived from pendingSteps and elapsed
            // time instead.
            public void setSamplesPerMillisec(long samplesPerMs)
            {
            }

            // Both overloads add to pendingSteps; the int form is widened to long.
            public void addSteps(int recordCount)
            {
                pendingSteps.getAndAdd(recordCount);
            }

            public void addSteps(long recordCount)
            {
                pendingSteps.getAndAdd(recordCount);
            }

            // Besides counting sources, registers the same number of steps with the context
            // reporter, so its overall progress counts one step per trend source, each completed
            // by addTidProcessed.
            @Override
            public void addTids(int tidSrcCnt)
            {
                tidSources.getAndAdd(tidSrcCnt);
                UpgradeUtility.getUpgradeContext().getReporter().addSteps(tidSrcCnt);
            }

            @Override
            public void addErrorTid()
            {
               errorTids.getAndIncrement();
            }

            // Marks one target tid done both here and as one completed step on the context
            // reporter.
            @Override
            public void addTidProcessed()
            {
                tidTargets.getAndIncrement();
                UpgradeUtility.getUpgradeContext().getReporter().stepComplete();
            }

            // Counts the error before reporting it, and the message is logged and displayed with
            // an "Error:" prefix.
            @Override
            public void reportError(String msg)
            {
                errorCount.getAndIncrement();
                reportMessage("Error:" + msg);
            }

            // The exception's message goes only to the upgrade logger, not to the context
            // reporter.
            @Override
            public void reportError(String msg, Exception e)
            {
                reportError(msg);
                upgradeLogger.logMessage(e.getMessage());
            }

            // No separate progress channel; the text is handled exactly like reportMessage.
            @Override
            public void reportProgress(String msg)
            {
                reportMessage(msg);
            }

            // Shown as a state change on the context reporter and not written to the upgrade
            // logger.
            @Override
            public void displayProcess(String msg)
            {
                UpgradeUtility.getUpgradeContext().getReporter().reportStateChange(msg);
                UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
            }

            // Reads the context's cancel flag at each call, so a cancel request is seen on the
            // next check.
            public boolean hasCancelled()
            {
                return UpgradeUtility.getUpgradeContext().upgradeCancelRequested();
            }

            public void operationHasBeenCanceled()
            {
                reportMessage("Upgrade was cancelled");
            }

            public void cancel()
            {
            }

            public int getErrorCount()
            {
                return errorCount.get();
            }

            @Override
            public void addQuarantineSteps(long quarantine)
            {
                quarantineSteps.getAndAdd(quarantine);
           }

            // Builds the summary only from the counters, so the values printed are whatever had
            // been added when this runs.
            private void endTrendUpgrade(boolean nonSBMode, boolean freshStart)
            {
                endUpgradeTime = System.currentTimeMillis();
                // Elapsed time since factory construction, in milliseconds.
                long elapsedTime = endUpgradeTime - startUpgradeTime;
                // Seconds are the remainder after whole minutes, e.g. 125,000 ms gives 2 minutes
                // and 125 - 120 = 5 seconds, printed as "2 min, 5 sec".
                String time = String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
                        TimeUnit.MILLISECONDS.toSeconds(elapsedTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime))
                );

                // Integer division guarded against zero sources, e.g. 1,000 pending samples over 4
                // sources gives 250, and 0 sources gives 0.
                long avgSamplesPerTrend = tidSources.get() == 0 ? 0 : pendingSteps.get() / tidSources.get();
                reportMessage(msgPrefix + "Avg samples per trend log:  " + formatter.format(avgSamplesPerTrend));

                // Uses whole seconds, e.g. 2,500 ms gives 2 seconds and 1,000 samples give 500 per
                // second; under 1,000 ms the else branch prints the pending total itself.
                if ((elapsedTime/1000) > 0)
                {
                    long avgSamplesPerSec = ((elapsedTime / 1000) == 0) ? pendingSteps.get() : (pendingSteps.get() / (elapsedTime / 1000));
                    reportMessage(msgPrefix + "Avg samples per Sec:  " + formatter.format(avgSamplesPerSec));
                }
                else
                    reportMessage(msgPrefix + "Avg samples per Sec:  " + formatter.format((pendingSteps.get())));

                reportMessage(" ");
                reportMessage(msgPrefix + "Source Trend ids: " + formatter.format(tidSources.get()));

                reportMessage(" ");
                reportMessage("------------------------------------------------------------ ");
                reportMessage(msgPrefix + "Previously skipped sample Count:     " + formatter.format(previousSkippedSteps.get()));
                reportMessage("------------------------------------------------------------ ");

                reportMessage(" ");
                reportMessage(msgPrefix + "Previously quarantined sample Count:           " + formatter.format(previousQuarantinedSteps.get()));
                reportMessage(msgPrefix + "Previously completed sample Count:   [+]       " + formatter.format(previousCompletedSteps.get()));
                reportMessage(msgPrefix + "Pending sample Count:                [+]       " + formatter.format(pendingSteps.get()));
                // Source total is pending plus previously completed plus previously quarantined,
                // e.g. 500 + 300 + 20 = 820.
                Long tempAccum = pendingSteps.get() + previousCompletedSteps.get() + previousQuarantinedSteps.get();
                // The rule under the figure is as wide as the formatted total, e.g. "1,234" has
                // five characters and gets "=====".
                reportMessage("------------------------------------------------------ " + "===============".substring(0, formatter.format(tempAccum).length()));
                reportMessage(msgPrefix + "Source sample Count:                 [=]       " + formatter.format(tempAccum));
                reportMessage("------------------------------------------------------ " + "===============".substring(0, formatter.format(tempAccum).length()));

                reportMessage(" ");
                // On a resumed run the previous total is shown and quarantined counts are marked
                // as added; on a fresh start only the quarantined count is printed, without the
                // marker.
                if (!freshStart)
                {
                    reportMessage(msgPrefix + "Previous run total sample Count:               " + formatter.format(previousCompletedSteps.get() + previousQuarantinedSteps.get()));
                    reportMessage(msgPrefix + "Quarantined sample Count:            [+]       " + formatter.format(quarantineSteps.get()));
                }
                else
                    reportMessage(msgPrefix + "Quarantined sample Count:                      " + formatter.format(quarantineSteps.get()));
                // Target total adds this run's completed, skipped, quarantined and remaining
                // counts to the previous completed and quarantined counts.
                tempAccum = completedSteps.get() + previousQuarantinedSteps.get() + previousCompletedSteps.get() + skippedSteps.get() + quarantineSteps.get() + remainingSteps.get();
                reportMessage(msgPrefix + "Skipped sample Count:                [+]       " + formatter.format(skippedSteps.get()));
                reportMessage(msgPrefix + "Remaining sample Count:              [+]       " + formatter.format(remainingSteps.get()));
                reportMessage(msgPrefix + "Completed sample Count:              [+]       " + formatter.format(completedSteps.get()));
                reportMessage("------------------------------------------------------ " + "===============".substring(0, formatter.format(tempAccum).length()));
                reportMessage(msgPrefix + "Target sample Count:                 [=]       " + formatter.format(tempAccum));
                reportMessage("------------------------------------------------------ " + "===============".substring(0, formatter.format(tempAccum).length()));

                reportMessage(" ");
                reportMessage(msgPrefix + "Target Trend ids: " + formatter.format(tidTargets.get()));

                reportMessage(" ");
                // The validation block appears only when at least one tid was reported through
                // addErrorTid.
                if (errorTids.get() > 0)
                {
                      reportMessage(msgPrefix + "Validation Summary:");
                      reportMessage(msgPrefix + "CONTACT TECH SUPPORT IMMEDIATELY REGARDING VALIDATION FAILURE AND UNSUCCESSFUL CONVERSION OF [ " + formatter.format(errorTids.get()) + "");
                      reportMessage(msgPrefix + "Run the manual command [ts -fv all] to view these trend sources.");
                    reportMessage(" ");
                }

                // Error count is printed only when reportError was called at least once.
                if (errorCount.get() > 0)
                {
                    reportMessage(msgPrefix + "Errors found during conversion:  " + formatter.format(errorCount.get()));
                    reportMessage(" ");
                }

                // Prints the elapsed milliseconds with thousands separators followed directly by
                // the minutes and seconds text.
                reportMessage(msgPrefix + "Trends Runtime: " + formatter.format(endUpgradeTime - startUpgradeTime) + "" + time);

                // nonSBmode only selects the label; the timestamp is the current time when the
                // summary is written.
                if (nonSBMode)
                    reportMessage(msgPrefix + "Trends End time[TCU]: " + new Date(System.currentTimeMillis()));
                else
                    reportMessage(msgPrefix + "Trends End time(SiteBuilder]: " + new Date(System.currentTimeMillis()));
            }
        };
        return upgradeProgressReporter;
  }

    /**
     * Returns whatever createGlobalUpgradeProgressReporter last stored, so that method must be
     * called first.
     */
    @Override
    @NotNull
    public TrendUpgradeProgressReporter getGlobalUpgradeProgressReporter()
    {
        return upgradeProgressReporter;
    }

    /**
     * The returned reporter keeps its own counts for one tid and sends messages and most counts on
     * to the global reporter.
     */
    @NotNull
    public TrendUpgradeProgressReporter createTidProgressReporter(final Tid tid)
    {
        TrendUpgradeProgressReporter aTidProgressReporter = new TrendUpgradeProgressReporter()
        {
            // Built once from tid.getTid() when the reporter is created, and put in front of
            // messages, line messages and process text.
            private final String msgPrefix = "Trend: " + "Tid=[" + tid.getTid() + "]-->";

            // Plain fields, kept separately for each per-tid reporter and not shared with other
            // tids.
            long tidPendingSteps = 0;
            long tidStepsCompleted = 0;
            long tidPreviousSkippedSteps = 0;
            long tidPreviousQuarantineSteps = 0;
            long tidPreviousSteps = 0;
            long tidStepsSkipped = 0;
            long tidStepsRemaining = 0;
            long tidQuarantineSteps = 0;
            long errorTids = 0;

            public long getSteps() { return tidPendingSteps; }

            public long getCompletedSteps() {  return tidStepsCompleted; }

            public long getPreviousCompletedSteps()
            {  return tidPreviousSteps; }

            public long getPreviousSkippedSteps()
            {  return tidPreviousSkippedSteps; }

            public long getPreviousQuarantinedSteps()
            {  return tidPreviousQuarantineSteps; }

            public long getSkippedSteps() { return tidStepsSkipped; }

            public long getRemainingSteps() { return tidStepsRemaining; }

            public long getQuarantineSteps() {  return tidQuarantineSteps; }

            // Both getters report a fixed 1, since each reporter stands for one tid.
            public int getTidTargets() {  return 1; }

            public int getTidSources() {  return 1; }

            @Override
            public void reportMessage(String msg)
            {
                // Forwarded with the tid prefix, so it is logged and displayed by the global
                // reporter.
                upgradeProgressReporter.reportMessage(msgPrefix + msg);
            }

            @Override
            public void reportLineMessage(String msg)
            {
                upgradeProgressReporter.reportLineMessage(msgPrefix + msg);
            }

            @Override
            public void reportProgress(String message)
            {
                // Uses a "Progress:" prefix instead of the tid prefix before reaching the global
                // reporter.
                upgradeProgressReporter.reportProgress("Progress:" + message);
            }

            @Override
            public void displayProcess(String msg)
            {
               upgradeProgressReporter.displayProcess(msgPrefix + msg);
            }

            @Override
            public void reportError(String msg)
            {
                // Errors are forwarded without the tid prefix and are counted only in the global
                // errorCount.
                upgradeProgressReporter.reportError(msg);
            }

            @Override
            public void reportError(String msg, Exception e)
            {
                upgradeProgressReporter.reportError(msg, e);
            }

            @Override
            public void addTids(int tidSrcCnt)
            {
                // Only the global reporter counts sources; this reporter's getTidSources stays 1.
                upgradeProgressReporter.addTids(tidSrcCnt);
            }

            @Override
            public void addErrorTid()
            {
                 upgradeProgressReporter.addErrorTid();
            }

            @Override
            public void addQuarantineSteps(long quarantine)
            {
                // Added both locally and to the global quarantine total.
                tidQuarantineSteps += quarantine;
                upgradeProgressReporter.addQuarantineSteps(quarantine);
            }

            @Override
            public void addTidProcessed()
            {
                upgradeProgressReporter.addTidProcessed();
            }

            // Empty, so the start banner is printed only by the global reporter.
            @Override
            public void startOperation()
            {
            }

            // Both overloads update only the local count; the global pendingSteps is not changed
            // here.
            public void addSteps(int recordCount)
            {
                tidPendingSteps += recordCount;
            }

            public void addSteps(long recordCount)
            {
                tidPendingSteps += recordCount;
            }

            @Override
            public void stepComplete()
            {
                // Counts the step here and also in the global completedSteps.
                tidStepsCompleted += 1;
                upgradeProgressReporter.stepComplete();
            }

            // The three previous-count setters replace the local value and are not forwarded to
            // the global reporter.
            public void addPreviousSkippedSteps(long previousSkipped)
            {
                tidPreviousSkippedSteps = previousSkipped;
            }

            public void addPreviousQuarantinedSteps(long previousQuarantined)
            {
                tidPreviousQuarantineSteps = previousQuarantined;
            }

            public void addPreviousCompletedSteps(long previousSteps)
            {
                tidPreviousSteps = previousSteps;
            }

            @Override
            public void addStepsSkipped(long skipped)
            {
                 // The local field keeps only the last value while the global total accumulates,
                 // e.g. calls with 5 then 3 leave 3 here and add 8 globally; addStepsRemaining
                 // works the same way.
                 tidStepsSkipped = skipped;
                 upgradeProgressReporter.addStepsSkipped(skipped);
            }

            @Override
            public void addStepsRemaining(long remaining)
            {
                tidStepsRemaining = remaining;
                upgradeProgressReporter.addStepsRemaining(remaining);
            }

            @Override
            public void addStepsCompleted(long recsUpgraded)
            {
                // Unlike skipped and remaining, completed steps accumulate locally as well as
                // globally.
                tidStepsCompleted = tidStepsCompleted + recsUpgraded;
                upgradeProgressReporter.addStepsCompleted(recsUpgraded);
            }

            public void setSamplesPerMillisec(long samplesPerMs)
            {
            }

            public void endingOperation()
            {
            }

            // Both endingOperation forms are empty; the summary is written only by the global
            // reporter.
            public void endingOperation(TrendUpgradeCallable.Error error, boolean nonSBmode, boolean freshStart)
            {
            }

            public boolean hasCancelled()
            {
                return UpgradeUtility.getUpgradeContext().upgradeCancelRequested();
            }

            public void operationHasBeenCanceled()
            {
                // Signals the context that cancellation finished, whereas the global reporter only
                // reports a message.
                UpgradeUtility.getUpgradeContext().upgradeCancelCompleted();
            }

            public void cancel()
            {
            }

            public int getErrorCount()
            {
                // Always 0, since errors reported here are forwarded and counted only by the
                // global reporter.
                return 0;
            }
        };
        return aTidProgressReporter;
    }
}
