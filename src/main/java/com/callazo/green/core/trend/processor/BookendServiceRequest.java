/*
 * Finds the bookend trend record of one trend log, relative to a reference sequence number and a
 * list of data types, as a custom trend request. The record is left in the public result field for
 * the caller. Metadata is looked up without being created, and the query runs as a database task
 * built by the factory.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.FieldTrendDatabaseLogger;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianProcessor;
import com.callazo.green.core.trend.TrendRequestType;
import com.callazo.green.core.trend.dbtask.TrendDbTaskHandlerFactory;

import java.util.List;

public class BookendServiceRequest extends TrendServiceRequest {

    private static final String START_PROCESSING = "Processing Trend Bookend request.";
    private static final String END_PROCESSING = "Finished processing Trend Bookend request.";
    public CoreTrendRecord result;
    private CoreNode trendLogNode;
    private int referenceSeqNum;
    private List<Integer> dataTypes;
    /**
     * Selects between the start and the end bookend; it is passed straight to the db task.
     */
    private boolean isStartBookend;

    private final TrendDbTaskHandlerFactory dbTaskFactory;

    private static final CJTrace trace = new CJTrace(BookendServiceRequest.class);

    public BookendServiceRequest(CoreNode trendLogNode, int referenceSeqNum, List<Integer> dataTypes, boolean isStartBookend) {
        super(TrendRequestType.CUSTOM_REQUEST, 40, null, null);
        this.trendLogNode = trendLogNode;
        this.referenceSeqNum = referenceSeqNum;
        this.dataTypes = dataTypes;
        this.isStartBookend = isStartBookend;
        dbTaskFactory = new TrendDbTaskHandlerFactory();
    }

    /**
     * Looks up the bookend trend record of the trend log and stores it in {@code result}.
     *
     * @throws Exception On service execution failure.
     */
    @Override
    public Boolean process() throws Exception {

        // The processor singleton supplies both the executor for the logger and the trend record
        // manager for the db task.
        TrendHistorianProcessor processor = TrendHistorianProcessor.getProcessor();
        try {
            FieldTrendDatabaseLogger fieldTrendDatabaseLogger = new FieldTrendDatabaseLogger(processor.getMyExecutor());
            TrendAdapter ta = TrendAdapter.getMyAdapter(trendLogNode);
            try {
                MetaDataObjectBean metadata = fieldTrendDatabaseLogger.findMetaDataNoCreate(trendLogNode.getSession(), ta);
                // With no stored metadata there is nothing to query, so result becomes null and
                // the call still returns true.
                if (metadata == null) {
                    result = null;
                    return true;
                }
                result = dbTaskFactory.createGetTrendsBookendDbTask(
                  processor.getTrendRecordManager(), metadata, referenceSeqNum, dataTypes, isStartBookend).process();
            }
            catch (InterruptedException e) {
                traceError(ta , e);
                // The error is traced and the thread's interrupt flag is set again so code further
                // up can see it; result keeps whatever value it had.
                Thread.currentThread().interrupt();
            }
        }
        catch (CJException e) {
            // CJException is not rethrown; it is recorded through setResultFailure and process
            // still returns true, so callers must check the failure as well as result.
            setResultFailure(e);
        }
        return true;
    }

    @Override
    public String getStartProcessingMsg() {
        return START_PROCESSING;
    }

    @Override
    public String getEndProcessingMsg() {
        return END_PROCESSING;
    }

    private void traceError(TrendAdapter ta, Exception e) {
        String msg = "Could not get trends bookend for trend log: " + ta.getFullPath();
        if (trace.general) {
            trace.error(msg, e);
        }

    }
}
