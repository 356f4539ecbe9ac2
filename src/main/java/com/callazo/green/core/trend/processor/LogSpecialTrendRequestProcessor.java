/*
 * Writes a special marker record, such as a historian start or stop, into a trend log's history.
 * Before writing it, the code fetches and stores the field samples newer than the stored ones, so
 * the marker follows them in the database. The constructor maps the request type once:
 * LOG_START_TREND becomes HISTORIAN_ENABLE, LOG_STOP_TREND becomes HISTORIAN_DISABLE, and any
 * other type is passed through unchanged. logSpecialTrend looks up metadata without creating it
 * and fetches and filters the field data. Under a pooled writer connection it then creates
 * metadata if it is missing, stores the field samples and the special record, and commits.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.trend.FieldTrendDatabaseLogger;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.StoreTrendsContainer;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendRequestType;
import com.callazo.green.trendframework.SpecialTrendRecordType;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class LogSpecialTrendRequestProcessor implements TrendRequestProcessor {
    private static final CJTrace trace = new CJTrace( LogSpecialTrendRequestProcessor.class);

    private final int                       requestType;
    private final ServiceUserSession        serviceUserSession;
    private final CJServiceRequest serviceRequest;
    private final FieldTrendDatabaseLogger  fieldTrendDatabaseLogger;

    public LogSpecialTrendRequestProcessor(CJServiceRequest serviceRequest, ServiceUserSession serviceUserSession,
                                           FieldTrendDatabaseLogger fieldTrendDatabaseLogger) {
        this.serviceUserSession = serviceUserSession;
        this.serviceRequest = serviceRequest;
        this.fieldTrendDatabaseLogger = fieldTrendDatabaseLogger;
        // Must follow the serviceRequest assignment, because findRequestType reads the request's
        // type.
        this.requestType = findRequestType();
    }

    @Override
    public CJServiceRequest process() throws CJException {
        logSpecialTrend();
        return serviceRequest;
    }

    private int findRequestType()
    {
        if ( serviceRequest.getType() == TrendRequestType.LOG_START_TREND.getType())
            return SpecialTrendRecordType.HISTORIAN_ENABLE.getValue();

        if ( serviceRequest.getType() == TrendRequestType.LOG_STOP_TREND.getType())
            return SpecialTrendRecordType.HISTORIAN_DISABLE.getValue();

        return serviceRequest.getType();
    }


    @Override
    public boolean isCMnet() {
        return false;
    }

    void logSpecialTrend ( )
            throws CJException
    {
        StoreTrendsContainer        storeTrendsContainer = (StoreTrendsContainer) serviceRequest.getArgs();
        String                      nodePath = storeTrendsContainer.getNodePath();

        if ( trace.general )
            trace.info( "Logging special trend for logPath=[" + nodePath + "]" );

        // Fetch and log the latest field trends first (blocking), so the special record follows them in the database.

        try ( CoreDataSession session = fieldTrendDatabaseLogger.createCoreDataSession( serviceUserSession ) )
        {
            TrendAdapter                ta = fieldTrendDatabaseLogger.createTrendAdapterForThisRequest(session, nodePath);
            MetaDataObjectBean          metadata = fieldTrendDatabaseLogger.findMetaDataNoCreate(session, ta);

            // Example: a newest stored sample at 12:00:00 gives a field start of 12:00:01, one
            // second later. With no metadata, the start is the epoch, so the whole field history
            // is fetched. A sequence number of -1 and a null controller time stand for "nothing
            // logged yet".
            Date                        startDate = ( metadata != null) ? new Date(metadata.getNewestSampleTime().getTime() + 1000) : new Date( 0);
            int                         lastSequenceNumber = ( metadata == null) ? -1 : metadata.getLastControllerSequenceNumber();
            Date                        lastControllerSampleTime = ( metadata == null) ? null : metadata.getLastControllerSampleTime();

            // Blocks until the field result arrives. This happens before the writer connection is
            // acquired, so the connection is not held during the wait.
            TrendSampleSequenceContainer fieldTrends = fieldTrendDatabaseLogger.findFieldTrendsByRangeWithWaitFuture( ta, startDate, lastSequenceNumber, lastControllerSampleTime);
            // Replaces the fetched list with the logger's time-change-type filtered list, so only
            // the filtered samples are stored below.
            fieldTrends.setResultList(fieldTrendDatabaseLogger.filterFieldDataByTimeChangeType(fieldTrends.getResultList(), ta.getFullPath()));

            try ( PooledConnectionAdapterImpl lockedConnector = fieldTrendDatabaseLogger.createPooledDbWriterConnection( ta.getFullPath() ) )
            {
                lockedConnector.acquireConnection();

                if (metadata == null)
                {
                    // Metadata is created only now, under the acquired writer connection, because
                    // the special record needs a metadata row even when no history existed.
                    metadata = fieldTrendDatabaseLogger.findMetaDataCreateIfNeeded(lockedConnector, session, ta);
                }

                // An empty field list skips the trend write, but the special record is still
                // logged.
                if (!fieldTrends.getResultList().isEmpty()) {
                    fieldTrendDatabaseLogger.logTrendsToDatabaseWithSave(lockedConnector, metadata, fieldTrends, false);
                }

                fieldTrendDatabaseLogger.logSpecialTrendRecordsToDatabaseWithSave( lockedConnector, requestType,
                        fieldTrendDatabaseLogger.findTrendlogCoreNodeForThisRequest(session, nodePath), metadata);

                // Commit runs last, after the field samples and the special record have both been
                // handed to the logger on this connection.
                fieldTrendDatabaseLogger.commit( lockedConnector );
            }
        }
        catch ( InterruptedException e )
        {
            // Restores the interrupt flag before wrapping the exception.
            Thread.currentThread().interrupt();
            String strErr = "Could not log special record for trend log: " + nodePath;
            if ( trace.general )
                trace.error( strErr, e );

            throw( new CJException( strErr, e ) );
        }
        catch ( SQLException    |
                ExecutionException e )
        {
            if ( trace.general )
                trace.error( "logLatestFieldTrends failed before logging start/stop: ", e );

            throw( new CJException( "logLatestFieldTrends failed before logging start/stop: ", e) );
        }
    }

}
