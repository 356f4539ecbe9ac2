/*
 * Declares one callback for each special trend event kind. Each callback receives the TrendSample
 * the event arrived with, and some also receive event-specific values: failure class and code, a
 * time-sync adjustment in seconds, or a reported data type with its raw value.
 */
package com.callazo.green.directaccess.trend;

import com.callazo.green.addonsupport.access.trend.TrendSample;

/*
 * This interface is available to handle the event types coming into the trend logging process.
 */
public interface ExtendedTrendProcessor {
    /**
     * The alarmEnable flag accompanies only the log-enabled and log-disabled events.
     */
    void processLogEnabled(TrendSample trendSample, boolean alarmEnable);

    void processLogDisabled(TrendSample trendSample, boolean alarmEnable);

    void processHistorianEnabled(TrendSample trendSample);

    void processHistorianDisabled(TrendSample trendSample);

    void processManualSaveStart(TrendSample trendSample);

    void processManualSaveEnd(TrendSample trendSample);

    void processTrendSourceChanged(TrendSample trendSample);

    void processFailure(TrendSample trendSample, int failureClass, int failureCode);

    void processTimesync(TrendSample trendSample, float adjustmentInSeconds);

    void processGatewayDown(TrendSample trendSample);

    void processCommunicationsDown(TrendSample trendSample);

    void processDead(TrendSample trendSample);

    void processUnknownValue(TrendSample trendSample);

    /**
     * The reported type and value correspond to the DataType and getValue fields of
     * TrendSpecialSampleData.
     */
    void processDatatypeMismatch(TrendSample trendSample, TrendSpecialSampleData.DataType reportedDataType, String value);
}
