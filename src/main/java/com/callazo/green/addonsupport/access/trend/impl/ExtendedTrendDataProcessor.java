/*
 * Forwards special trend records to an ExtendedTrendProcessor method chosen by the sample's type.
 * These records cover log and historian state changes, manual saves, failures, time syncs and
 * communication outages. The constructor keeps the given processor only when it implements
 * ExtendedTrendProcessor; otherwise processSpecialRecord ignores every sample. Extra details for
 * some types come from the sample's special sample data.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.trend.TrendProcessor;
import com.callazo.green.addonsupport.access.trend.TrendSample;
import com.callazo.green.directaccess.trend.ExtendedTrendProcessor;
import com.callazo.green.directaccess.trend.TrendSampleInternal;
import com.callazo.green.directaccess.trend.TrendSpecialSampleData;

import org.jetbrains.annotations.Nullable;

public class ExtendedTrendDataProcessor
{
    /**
     * Null when the wrapped processor lacks the extended interface, and checked before each
     * dispatch.
     */
    @Nullable
    private final ExtendedTrendProcessor exProcessor;

    public ExtendedTrendDataProcessor(TrendProcessor<?> processor)
    {
        this.exProcessor = (processor instanceof ExtendedTrendProcessor) ? (ExtendedTrendProcessor) processor : null;
    }

    /**
     * The sample must be a TrendSampleInternal, or the cast throws ClassCastException before any
     * dispatch.
     */
    public void processSpecialRecord(final TrendSample sample)
    {
        if (exProcessor != null)
        {
            // Read once before the switch, although only the log, failure, timesync and datatype
            // mismatch cases use it.
            final TrendSpecialSampleData data = ((TrendSampleInternal)sample).getSpecialSampleData();
            switch(sample.getType())
            {
                // Both log state cases also report whether the buffer was purged.
                case LOG_ENABLED:
                    exProcessor.processLogEnabled(sample, data.isBufferPurged());
                    break;
                case LOG_DISABLED:
                    exProcessor.processLogDisabled(sample, data.isBufferPurged());
                    break;
                case HISTORIAN_ENABLED:
                    exProcessor.processHistorianEnabled(sample);
                    break;
                case HISTORIAN_DISABLED:
                    exProcessor.processHistorianDisabled(sample);
                    break;
                case MANUAL_SAVE_START:
                    exProcessor.processManualSaveStart(sample);
                    break;
                case MANUAL_SAVE_END:
                    exProcessor.processManualSaveEnd(sample);
                    break;
                case TREND_SOURCE_CHANGED:
                    exProcessor.processTrendSourceChanged(sample);
                    break;
                // Failure reports carry a failure class and a failure code taken from the special
                // data.
                case FAILURE:
                    exProcessor.processFailure(sample, data.getFailureClass(), data.getFailureCode());
                    break;
                case TIMESYNC:
                    // Passes the clock adjustment in seconds.
                    exProcessor.processTimesync(sample, data.getAdjustmentInSeconds());
                    break;
                case GATEWAY_DOWN:
                    exProcessor.processGatewayDown(sample);
                    break;
                case COMMUNICATIONS_DOWN:
                    exProcessor.processCommunicationsDown(sample);
                    break;
                case DEAD:
                    exProcessor.processDead(sample);
                    break;
                case UNKNOWN_VALUE:
                    exProcessor.processUnknownValue(sample);
                    break;
                case DATATYPE_MISMATCH:
                    exProcessor.processDatatypeMismatch(sample, data.getDataType(), data.getValue());
                    break;
                // A type without a case throws SystemRuntimeException naming that type.
                default:
                    throw new SystemRuntimeException("unhandled special record type: " + sample.getType());
            }
        }
    }

}
