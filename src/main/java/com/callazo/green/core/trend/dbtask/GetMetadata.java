package com.callazo.green.core.trend.dbtask;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRecordManagerException;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.trendframework.SpecialTrendRecordType;

import java.util.Date;

/**
 * Class to get the metadata for a Trend.
 */
public class GetMetadata<T extends MetaDataObjectBean> implements TrendDbTaskHandler<T>
{
    private final static CJTrace trace = new CJTrace(GetMetadata.class);

    private final CoreDataSession session;
    private final String path;
    private final TrendAdapter ta;
    private final TrendRecordManager trendRecordManager;
    private final boolean createMetadataIfNeeded;
    private final boolean useTrendAdapter;

    private final DatabaseConnectionAdapter dbConnection;

    /**
     * Gets the metadata object that represents the Trend of the given TrendAdapter.<br>
     * A new MetaDataObjectBean is created if createMetadataIfNeeded is set and the metadata is not in the db.
     *
     * @param ta The TrendAdapter of the Trend for which metadata is desired.
     */
    protected GetMetadata(
        DatabaseConnectionAdapter dbConnection, CoreDataSession session, TrendAdapter ta, TrendRecordManager trendRecordManager,
        boolean createMetadataIfNeeded)
    {
        this.session = session;
        this.path = ta.getFullPath();
        this.ta = ta;
        this.trendRecordManager = trendRecordManager;
        this.createMetadataIfNeeded = createMetadataIfNeeded;
        this.useTrendAdapter = true;
        this.dbConnection = dbConnection;
    }

    protected GetMetadata(
        DatabaseConnectionAdapter dbConnection, CoreDataSession session, String trendLogPath, TrendRecordManager trendRecordManager,
        boolean createMetadataIfNeeded)
    {
        this.session = session;
        this.path = trendLogPath;
        this.ta = null;
        this.trendRecordManager = trendRecordManager;
        this.createMetadataIfNeeded = createMetadataIfNeeded;
        this.useTrendAdapter = false; 
        this.dbConnection = dbConnection;
    }

    @Override
    public T process() throws TrendRecordManagerException, DatabaseException, TrendHistorianServiceException 
    {
        MetaDataObjectBean metadata;

        // acquire a lock on the trend record manager, since it employs functionality that is not thread safe
        synchronized(trendRecordManager){
	        // Returns null when there is no stored metadata and createMetadataIfNeeded is false;
	        // the caller then gets null as well.
	        metadata = trendRecordManager.getMetaData(this.dbConnection, this.session, this.path, this.createMetadataIfNeeded);
        }

        if(metadata == null)
            return null;
        // Only the TrendAdapter constructor can correct the source property and path; the
        // path-only constructor returns the metadata exactly as read.
        if(useTrendAdapter){
        
            CoreNode trendLog = ta.getNode();

            // check if trend source prop is stale - if so, add marker trend.
            fixUpTrendLogSourceProperty(ta, metadata, trendLog);

            // The path is compared ignoring case, so a change only in case does not rewrite the
            // stored path.
            String trendLogSrcPath = trendLog.getPath();
            if(!trendLogSrcPath.equalsIgnoreCase(metadata.getTrendLogSourcePath()))
                metadata.setTrendLogSourcePath(trendLogSrcPath);
        }
        return (T)metadata;
    }

    /**
     * Check if TrendTag source property has changed since last used.
     * If so, add marker trend.
     * 
     * @param ta    TrendAdapter to store.
     * @param metadata   matching DB record.
     * @param trendLog   matching trend log node.
     * 
     * @throws TrendHistorianServiceException
     */
    private void fixUpTrendLogSourceProperty(TrendAdapter ta, MetaDataObjectBean metadata, CoreNode trendLog) throws TrendHistorianServiceException
    {
        // 252: modeled trend tag node type
        if(trendLog.getNodeType() == 252)
        {
        	// A failure to read the source property is logged and ignored, so the lookup still
        	// returns metadata with the old source property.
        	try
        	{
	            // The source property is read with a service session, not the caller's session, so
	            // the caller's rights do not limit this read.
	            ServiceUserSession serviceUserSession = new ServiceUserSession("TrendHistorianService");
	            String trendLogSrcProperty = ta.getSourceProperty(serviceUserSession);
	            String dbSrcProperty = metadata.getSourceProperty();
	            // This throws a NullPointerException if the adapter returns null; a null stored
	            // value counts as a change.
	            if(!trendLogSrcProperty.equals(dbSrcProperty))
	            {
                    // The bean is updated before the marker is written, so it holds the new
                    // property even when writing the marker fails.
                    metadata.setSourceProperty(trendLogSrcProperty);
	                addSpecialRecord_DatatypeChange(metadata, trendLog, trendLogSrcProperty, dbSrcProperty);
	            }
        	}
        	// If the trend log's source property can't be determined, keep the current one.
        	catch (TrendHistorianServiceException e) 
        	{
            	if(trace.detail)
            		trace.info("Unable to determine trendSourceProperty for fixup of modeled trend ["+metadata.getTrendLogSourcePath()+"]. Retaining current SourceProperty.");
			}
        }
    }

    /**
     * A failed marker write is logged and swallowed, so the metadata lookup itself never fails on
     * it.
     */
    private void addSpecialRecord_DatatypeChange(MetaDataObjectBean metadata, CoreNode trendLog,
            String trendLogSrcProperty, String dbSrcProperty)
    {
        try
        {
            final CoreTrendRecord markerRecord = createSpecialTrendRecord(SpecialTrendRecordType.DATATYPE_CHANGE.getValue(), trendLog);
            // This add takes the same manager lock that process() takes for getMetaData; the
            // commit is locked on the trend db.
            synchronized(trendRecordManager){
                trendRecordManager.addSpecialRecord(dbConnection, metadata, markerRecord);
            }
            final TrendDB trendDB = CoreDatabaseServer.getTrendDB();
            synchronized(trendDB){
                trendDB.commit();
            }
            if(trace.detail)
                trace.info("Marker trend record for source property change logged successfully");
        }
        catch (CJException ex)
        {
            if(trace.general)
                trace.error("Could not insert source property change marker trend: ", ex);
            ErrorManager.logInfo(0, "Cannot add marker trend record for trend source " +
                            trendLog + ". Source property has changed from " + dbSrcProperty + " to " + trendLogSrcProperty);
        }
    }

    private CoreTrendRecord createSpecialTrendRecord(int nSpecialType, CoreNode nodeTrendLog)
    throws TrendHistorianServiceException
    {
        CoreTrendRecord record = new CoreTrendRecord();
        Date localTimeAtTrendLogNode;
        try
        {
            // The record uses the device's local time, as AddSpecialRecord does, so all marker
            // timestamps share one clock.
            localTimeAtTrendLogNode = CoreNodeUtility.getCurrentLocalTime((CoreHWDevice) nodeTrendLog.findMyDevice());
        }
        catch (CJException e)
        {
            String msg = "Could not determine local time for : " + nodeTrendLog.getDisplayPath() + ", Reason: " + e.getMessage();
            throw new TrendHistorianServiceException(msg, e);
        }
        record.setTimestamp(localTimeAtTrendLogNode);
        record.setValueAsAlcStatus(nSpecialType);

        return record;
    }
}
