/*
 * Writes color samples into the trend database as single trend records. process() takes each
 * sample from the container in order and logs it with the container's shared poll time. Each
 * sample gets its own data session and pooled writer connection: it builds a trend adapter, finds
 * or creates the metadata, rejects a poll time older than the newest stored sample, builds the
 * record and inserts it with save. The first failing sample throws a CJException, which ends the
 * loop, so the samples after it are not attempted.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.FieldTrendDatabaseLogger;
import com.callazo.green.core.trend.LogColorRequestContainer;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.SimpleResult;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.trendframework.SyntheticTrendSample;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;

import java.util.Date;

public class LogColorTrendRequestProcessor implements TrendRequestProcessor {
    private static final CJTrace trace = new CJTrace(LogColorTrendRequestProcessor.class);

    private final ServiceUserSession        serviceUserSession;
    private final TrendServiceRequest request;
    private final FieldTrendDatabaseLogger fieldTrendDatabaseLogger;

    public LogColorTrendRequestProcessor(TrendServiceRequest request,
                                         ServiceUserSession           serviceUserSession,
                                         FieldTrendDatabaseLogger     fieldTrendDatabaseLogger) {
        this.request = request;
        this.serviceUserSession = serviceUserSession;
        this.fieldTrendDatabaseLogger = fieldTrendDatabaseLogger;

    }

    @Override
    public CJServiceRequest process() throws Exception {
        LogColorRequestContainer container = (LogColorRequestContainer) request.getArgs();

        for ( SyntheticTrendSample colorSample : container.samples)
        {
            // Every sample is stamped with the same container pollTime, not with a time of its
            // own.
            logColorTrend(colorSample, container.pollTime);
        }

        return request;
    }

    private void logColorTrend( SyntheticTrendSample trendSample, Date pollTime)
            throws CJException
    {
        if ( trace.general )
            trace.info( "Logging color trend for Equ. DBID=[" + trendSample.getEquipmentDbid() + "]" );

        try ( CoreDataSession session = fieldTrendDatabaseLogger.createCoreDataSession( serviceUserSession ) )
        {
            TrendAdapter                ta = fieldTrendDatabaseLogger.createTrendAdapterForThisRequest( session, trendSample);
            // The writer connection is keyed by the adapter's full path and must be acquired
            // before metadata lookup or insertion. Try-with-resources closes it after each sample.
            try ( PooledConnectionAdapterImpl lockedConnector = fieldTrendDatabaseLogger.createPooledDbWriterConnection( ta.getFullPath() ) )
            {
                lockedConnector.acquireConnection();

                // Attempt to find database trend object ID from passed in path, NULL indicates not there
                //find it and, if not there, create it:
                MetaDataObjectBean                   metadata = fieldTrendDatabaseLogger.findMetaDataCreateIfNotExist(lockedConnector, session, ta );
                if ( metadata == null )
                    throw new CJException( "Failed to create Metadata Object during color sample insertion." );

                //check against latest time for metadata. Throw error earlier if the sample is older.
                if (pollTime.compareTo(metadata.getNewestSampleTime())<0)
                {
                    throw new CJException("Attempted to insert a color trend older than the latest color sample." +
                            fieldTrendDatabaseLogger.findTrendlogCoreNodeForThisRequest(session, trendSample.getRelativePath()));
                }

                //build the trend record
                CoreTrendRecord record = createColorTrendSampleRecord(trendSample, pollTime);
                // Failure is reported through the result's hadSuccess flag rather than an
                // exception, so it is checked and turned into a CJException below.
                SimpleResult result = fieldTrendDatabaseLogger.insertSingleTrendRecordIntoDatabaseWithSave(lockedConnector, metadata, record);

                if (!result.hadSuccess)
                {
                    throw (new CJException("Failed to log color for " +
                            fieldTrendDatabaseLogger.findTrendlogCoreNodeForThisRequest( session, trendSample.getRelativePath())));
                }
            }
        }
        catch ( CoreExpressionException e ) {
            if(trace.general)
                trace.error( "log latest color trends failed: ", e );

            throw( new CJException( "log latest color trends failed: ", e ) );
        }
        catch( InterruptedException e)
        {
            Thread.currentThread().interrupt();
            if ( trace.general )
                trace.error( "log latest color trends failed: ", e );

            throw( new CJException( "log latest color trends failed: ", e ) );
        }
        catch ( Exception e )
        {
            if(trace.general)
                trace.error( "log latest color trends failed: ", e );

            throw( new CJException( "log latest color trends failed: ", e ) );
        }
    }

    /**
     * A special record type is stored as an ALC status value. Any other sample value is stored as
     * a real through Float.valueOf.
     */
    private CoreTrendRecord createColorTrendSampleRecord(SyntheticTrendSample trendSample, Date pollTime)
    {
        CoreTrendRecord record = new CoreTrendRecord();
        record.setTimestamp(pollTime);

        if (trendSample.isSpecialTrendRecordType())
        {
            record.setValueAsAlcStatus( trendSample.getSpecialTrendRecordType().getValue());
        }
        else
        {
            record.setValueAsReal( Float.valueOf( trendSample.getValue()));
        }
        return record;
    }

    @Override
    public boolean isCMnet() {
        return false;
    }
}
