/*
 * Deletes every stored trend of one trend log, which is named by the source path in the request's
 * TrendsDeleteRequestContainer. process() performs the deletion and returns the same service
 * request, whose results it does not change.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRequestExecutor;
import com.callazo.green.core.trend.TrendsDeleteRequestContainer;

public class DeleteAllTrendLogTrendsProcessor implements TrendRequestProcessor {
    private static final CJTrace trace = new CJTrace(DeleteAllTrendLogTrendsProcessor.class);

    private final TrendRecordManager trendRecordManager;
    private final ServiceUserSession serviceUserSession;
    private final CJServiceRequest        serviceRequest;

    public DeleteAllTrendLogTrendsProcessor(CJServiceRequest serviceRequest, ServiceUserSession serviceUserSession,
                                            TrendRequestExecutor exec) {
        // Only the executor's record manager is kept, taken once when the processor is built.
        this.trendRecordManager = exec.getTrendRecordManager();
        this.serviceUserSession = serviceUserSession;
        this.serviceRequest = serviceRequest;

    }

    @Override
    public CJServiceRequest process() throws TrendHistorianServiceException {
        processDeleteAllTrendLogTrends();
        return serviceRequest;
    }

    @Override
    public boolean isCMnet() {
        return false;
    }

    /**
     * Reads the container only when called, so a wrong argument type fails with a
     * ClassCastException here and not in the constructor.
     */
    void processDeleteAllTrendLogTrends() throws TrendHistorianServiceException
    {
        if ( trace.general )
            trace.info( "Deleting ALL of Trend Log's trends..." );

        TrendsDeleteRequestContainer container = (TrendsDeleteRequestContainer) serviceRequest.getArgs();
        String trendLogSourcePath = container.getTrendLogSourcePath();

        // The session is opened for the service user and closed by try-with-resources, even when
        // the deletion throws.
        try ( CoreDataSession session = CoreDataSession.open( serviceUserSession ) )
        {
            trendRecordManager.deleteAllTrendLogTrends(session, trendLogSourcePath);
        }
        catch ( CJException e )
        {
            String strMsg = "Could not delete ALL of Trend Log's trends: ";
            if ( trace.general )
                trace.error( strMsg, e );
            // Every CJException is rethrown as a TrendHistorianServiceException with a fixed
            // message and the cause attached, after being traced when general tracing is on.
            throw( new TrendHistorianServiceException( strMsg, e ) );
        }
    }
}
