/*
 * A progress and message sink for a long upgrade, extending LongOperationInteractionInterface. It
 * keeps step counters (total, completed, skipped, quarantined, remaining), counters carried over
 * from earlier runs, and tid counts. It offers messaging methods that can throw
 * TrendReportingRuntimeException, plus start, end and cancel hooks.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.LongOperationInteractionInterface;

public interface TrendUpgradeProgressReporter extends LongOperationInteractionInterface {

    long getSteps();

    long getCompletedSteps();

    long getPreviousCompletedSteps();

    long getPreviousSkippedSteps();

    long getPreviousQuarantinedSteps();

    long getSkippedSteps();

    long getRemainingSteps();

    long getQuarantineSteps();

    int getTidTargets();

    int getTidSources();

    /**
     * The add methods take signed deltas. The preprocessor passes negative values to take back a
     * tid's counts from an earlier run.
     */
    void addSteps(long steps);

    void addQuarantineSteps(long steps);

    void addStepsCompleted(long steps);

    void addStepsSkipped(long steps);

    void addStepsRemaining(long steps);

    void addPreviousCompletedSteps(long steps);

    void addPreviousSkippedSteps(long steps);

    void addPreviousQuarantinedSteps(long steps);

    void setSamplesPerMillisec(long samplesPerMillisec);

    void reportMessage(String message) throws TrendReportingRuntimeException;

    void reportLineMessage(String message) throws TrendReportingRuntimeException;

    void reportError(String message) throws TrendReportingRuntimeException;

    void reportError(String message, Exception exception) throws TrendReportingRuntimeException;

    void reportProgress(String message) throws TrendReportingRuntimeException;

    void displayProcess(String message) throws TrendReportingRuntimeException;

    void addTids(int count);

    void addErrorTid();

    void addTidProcessed();

    void startOperation() throws  TrendReportingRuntimeException;
    /**
     * Receives the task's error kind along with separate flags for whether the run completed
     * successfully and whether the source deletion failed.
     */
    void endingOperation(TrendUpgradeCallable.Error newUpgradeTaskError, boolean completionSuccess, boolean deletionFailed) throws TrendReportingRuntimeException;
    void operationHasBeenCanceled() throws TrendReportingRuntimeException;
    public void cancel();

    int getErrorCount();
}
