/*
 * Stores the latest trends of one trend log as a manual or automatic save. It passes the request's
 * node path, the notification time and the manual flag, all fixed when the processor is built, to
 * FieldTrendDatabaseLogger.logTrendsWithSave inside a data session that is closed afterwards.
 * process() returns the same request it was given. A TrendHistorianServiceException is passed on
 * unchanged, and any other CJException is wrapped into one whose message holds the path and the
 * cause's message.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.trend.FieldTrendDatabaseLogger;
import com.callazo.green.core.trend.StoreTrendsContainer;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianServiceException;

import java.util.Date;

public class LogTrendsRequestProcessor implements TrendRequestProcessor {

    private final boolean                   isManualSave;
    private final Date                      dateCurrentNotificationTime;
    private final CJServiceRequest          request;
    private final ServiceUserSession        serviceUserSession;
    private final FieldTrendDatabaseLogger  fieldTrendDatabaseLogger;

    private static final CJTrace trace = new CJTrace(LogTrendsRequestProcessor.class);

    public LogTrendsRequestProcessor(CJServiceRequest request, ServiceUserSession serviceUserSession, Date dateCurrentNotificationTime,
                                     boolean isManualSave, FieldTrendDatabaseLogger fieldTrendDatabaseLogger) {
        this.dateCurrentNotificationTime = dateCurrentNotificationTime;
        this.isManualSave = isManualSave;
        this.request = request;
        this.serviceUserSession = serviceUserSession;
        this.fieldTrendDatabaseLogger = fieldTrendDatabaseLogger;
    }

    @Override
    public CJServiceRequest process() throws CJException {
        logTrendsWithSave(request);
        return request;
    }

    @Override
    public boolean isCMnet() {
        return false;
    }

    private void logTrendsWithSave( CJServiceRequest request)
        throws TrendHistorianServiceException
    {
        // The manual or auto label only feeds the trace text. The logger receives the boolean
        // itself.
        String      saveType = ( isManualSave == true ) ? "manual" : "auto";
        StoreTrendsContainer        storeTrendsContainer = (StoreTrendsContainer) request.getArgs();
        String                      trendLogGqlPath = storeTrendsContainer.getNodePath();

        if ( trace.general )
            trace.info( "Started " +  saveType + " log of trends for trend log " + trendLogGqlPath );

        try ( CoreDataSession session = fieldTrendDatabaseLogger.createCoreDataSession( serviceUserSession ) )
        {
            // The adapter is resolved from the node path within this session and is used only for
            // this save.
            TrendAdapter    trendAdapter = fieldTrendDatabaseLogger.createTrendAdapterForThisRequest( session, trendLogGqlPath );

            fieldTrendDatabaseLogger.logTrendsWithSave( session, trendAdapter, dateCurrentNotificationTime, isManualSave );
        }
        catch( TrendHistorianServiceException csex  )          // Capture any trend exception to be thrown on the outside layer
        {
            // Rethrown as is, so its original message is not prefixed by the handler below.
            throw( csex );
        }
        catch ( CJException e )
        {
            String strErr = "Could not log trends for trend log: " + trendLogGqlPath;
            if (trace.general)
                trace.error( strErr, e );

            // Example message: "Could not log trends for trend log: <path> <cause message>", with
            // the cause attached.
            throw( new TrendHistorianServiceException( strErr + " " + e.getMessage(), e ) );
        }
    }
}
