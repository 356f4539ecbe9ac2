package com.callazo.green.core.trend.dbtask;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.SimpleResult;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRecordManagerException;

import java.util.Date;

/**
 * Class to add a non-field trend to the trendDB.
 */
public class AddSpecialRecord<T extends SimpleResult> implements TrendDbTaskHandler<T>
{
    private final static CJTrace trace = new CJTrace(AddSpecialRecord.class);

    /**
     * Special record type; process() logs 1 as historian enable, 0 as historian disable and any
     * other value as a source change.
     */
    private final int recordType;
    private final CoreNode trendLog;
    private final MetaDataObjectBean metadata;
    private final TrendRecordManager trendRecordManager;
    private final DatabaseConnectionAdapter dbConnection;
    
    /**
     * The task holds these references and does no work until process() is called; nothing is
     * checked here, so a null trendLog fails only when the record is built.
     */
    protected AddSpecialRecord(DatabaseConnectionAdapter dbConnection, TrendRecordManager trendRecordManager, int specialType, CoreNode trendLog, MetaDataObjectBean metadata)
    {
        this.trendRecordManager = trendRecordManager;
        this.recordType = specialType;
        this.trendLog = trendLog;
        this.metadata = metadata;
        this.dbConnection = dbConnection;
    }

    /**
     * Adds the special trend record and commits the trend db.
     *
     * @return SimpleResult, stating if the task was successful.
     * @throws TrendRecordManagerException If problems occurred that prevented the task from completing successfully
     */
    @Override
    public T process() throws TrendRecordManagerException, DatabaseException, TrendHistorianServiceException
    {
        // log the special trend
        final CoreTrendRecord record = createSpecialTrendRecord();

        // 1 = historian enable, 0 = historian disable
        if(trace.detail)
            trace.info("Inserting special type " + 
                    (recordType == 1 ? "HISTORIAN_ENABLE" :
                        (recordType == 0 ? "HISTORIAN_DISABLE" : "SOURCE_CHG")) + " trend into db...");

        // Acquire a lock on the trend record manager, since it employs functionality that is not thread safe.
        // The commit is done while holding a lock on the trend db object.
        synchronized(trendRecordManager){
            // The trend db is fetched under the manager lock so that the add and the commit happen
            // as one step relative to other tasks that lock the same manager.
            TrendDB trendDB = CoreDatabaseServer.getTrendDB();
            trendRecordManager.addSpecialRecord(dbConnection, metadata, record);

            // Commit takes the trend db's own lock as well, because other code commits it without
            // holding the manager lock.
            synchronized(trendDB){
                trendDB.commit();
            }
        }

        if(trace.general)
            trace.info("Trend logged successfully!");

        // Success is the only outcome returned; every failure leaves by an exception instead.
        return (T) new SimpleResult(true);
    }

    /**
     * Creates and fills in the trend record for the given type.
     *
     * @return the newly created special record
     * @throws TrendHistorianServiceException
     */
    private CoreTrendRecord createSpecialTrendRecord() throws TrendHistorianServiceException
    {
        // Any CJException from device lookup or local time becomes a
        // TrendHistorianServiceException that names the trend log path, and no record is returned.
        try
        {
            CoreTrendRecord record = new CoreTrendRecord();
            CoreHWDevice devNode;
            // 16384: object node category
            if(trendLog.isInCategory(16384))
            {
                // The cast is safe only because the category check above passed; calling
                // findMyDevice on the object node type is the only difference between the
                // branches.
                CoreObjectNode objNode = (CoreObjectNode) trendLog;
                devNode = (CoreHWDevice) objNode.findMyDevice();
            }
            else
            {
                devNode = (CoreHWDevice) trendLog.findMyDevice();
            }
            // The timestamp is the current local time at the owning device, not server time, so
            // markers line up with that device's field samples.
            Date localTimeAtTrendLogNode = CoreNodeUtility.getCurrentLocalTime(devNode);
            record.setTimestamp(localTimeAtTrendLogNode);
            record.setValueAsAlcStatus(recordType);
            return record;
        }
        catch (CJException e)
        {
            String msg = "Could not determine local time for : " + trendLog.getDisplayPath() + ", Reason: " + e.getMessage();
            throw new TrendHistorianServiceException(msg, e);
        }
    }
}
