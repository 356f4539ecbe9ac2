/*
 * Writes one trend datasources row from a MetaDataObjectBean and makes sure the series table for
 * its TID exists, or finds existing metadata and creates it only when the lookup returns nothing.
 * insertMetaData can allocate a fresh TID, inserts the row, derives the table id from the TID,
 * writes the table id back through an updater and creates the table if needed.
 * findOrCreateMetaData hands creation to the metadata SQL helper and passes it a callback that
 * builds a new inserter on the given connector and calls insertMetaData. Both public methods retry
 * themselves when the connection is re-established after a failure.
 */
package com.callazo.green.trendframework.inserter.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcUtils;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.inserter.api.TrendDatasourcesInserter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/*
*  Inserts trend datasources entries using the TID and creates the data series tables
*  that hold the trend data of those trends.
*/
public class TrendDatasourcesInserterImpl implements TrendDatasourcesInserter
{
    private static final CJTrace trace = new CJTrace(TrendDatasourcesInserterImpl.class);

    // TID is a required unique id for each MetaDataObjectBean. New TIDs are allocated under tidLock
    // to prevent collision.
    private static final Object tidLock = new Object();

    private final TrendDB trendDB;
    /**
     * Every statement in this class runs on this connector; transaction control is left to callers
     * or to the helpers it calls.
     */
    private final DatabaseConnectionAdapter connector;

    public TrendDatasourcesInserterImpl(DatabaseConnectionAdapter connector, TrendDB trendDB)
    {
        this.trendDB = trendDB;
        this.connector = connector;
    }


    @Override    
    public int insertMetaData(MetaDataObjectBean mdo, boolean assignNewTid) throws DatabaseException
    {
        // The source path is cut to the bridge's maximum string length so the insert does not fail
        // on an over-long value.
        String strSourcePath = CJIO.cutStringToLength(mdo.getTrendLogSourcePath(), trendDB.getBridge().getMaxStringLength());
        String strRelativePath = mdo.getRelativePath();

        // Relative paths longer than 125 characters are logged as a fault and truncated to the
        // first 125 rather than rejected.
        if (strRelativePath != null && strRelativePath.length() > 125)
        {
            CJProduct.logFault("Relative path to trend source (from equipment) is greater than 125.  Trend metadata will not be written correctly.");
            strRelativePath = strRelativePath.substring(0,125);
        }

        {
            PreparedStatement ps = null;
            try
            {
                // allocate a new TID if requested
                if(assignNewTid)
                {
                    int tid = 0;
                    // The lock is static, so allocation is serialized across every instance in the
                    // JVM, not just this one.
                    synchronized (tidLock){
                        tid = trendDB.getTidAllocator().findNewTidWithRetry();
                    }
                    // With assignNewTid false the bean's existing TID is used unchanged for the
                    // row and the table id.
                    mdo.setTID(tid);
                }

                try
                {
                    // Parameters 1 to 13 below must stay in the column order of
                    // insertDataSourceStr; adding a column means updating both.
                    ps = trendDB.getBridge().getPreparedStatement(connector, TrendDBBufferedCreatorImpl.insertDataSourceStr);

                    ps.setInt(1,(int) mdo.getEquipmentDbid());
                    ps.setString(2, strRelativePath);
                    ps.setString(3, strSourcePath);
                    ps.setString(4, mdo.getProtocolString());
                    ps.setString(5, mdo.getSourceProperty()); //property name, i.e. "PropertyName"
                    ps.setString(6, mdo.getDataSeriesTable()); //series table id, i.e. "UPLOAD_S42"
                    // Millisecond parts are cleared before storing the oldest and newest sample
                    // times.
                    ps.setTimestamp(7, JdbcUtils.toTSclearMillis(mdo.getOldestSampleTime()));
                    ps.setTimestamp(8, JdbcUtils.toTSclearMillis(mdo.getNewestSampleTime()));
                    ps.setInt(9, mdo.getLastSequenceNumber());
                    ps.setInt(10, mdo.getRecordCount());
                    ps.setInt(11, mdo.getTID());
                    ps.setInt(12, mdo.getLastControllerSequenceNumber());
                    final Date lastControllerSampleTime = mdo.getLastControllerSampleTime();
                    // A missing last controller sample time is stored as SQL NULL instead of
                    // failing on a null date.
                    ps.setTimestamp(13, lastControllerSampleTime==null ? null : new Timestamp(lastControllerSampleTime.getTime()));
                    trendDB.getBridge().executeUpdate(connector, ps);
                }
                finally
                {
                    // The statement is finished even when the update throws, before the
                    // SQLException handler runs.
                    trendDB.getBridge().finishPreparedStatement(connector, ps);
                }

            }
            catch (SQLException e)
            {
                if(trendDB.reestablishConnectionIfNeeded(connector, e))
                {
                    // The retry repeats the whole insert; with assignNewTid true it allocates
                    // another TID first.
                    return insertMetaData(mdo, assignNewTid);
                }

                if(trace.general)
                {
                    trace.error("SQLException: ",e);
                }
                // SQL failures that cannot be recovered by reconnecting are converted to
                // DatabaseException with the statement passed along.
                throw trendDB.getDatabaseException(ps, e.getMessage(), e);
            }
        }

        {
            // create a new data_series table for the source
            final int tid = mdo.getTID();

            // The data series table id is computed from the TID, so a newly allocated TID also
            // gets its own table name.
            final String tableId = trendDB.getDataseriesSqlHelper().getDataSeriesTableId(tid);

            mdo.setDataSeriesTable(tableId);

            // write an update to the new Tid
            trendDB.getDbActionFactory().createTrendDatasourcesUpdater(connector).updateMetaData(mdo);

            // Double-checked creation: the cheap check skips locking when the table exists, and
            // the re-check under the TrendDB lock stops threads that share this TrendDB from
            // creating the same table twice.
            if(trendDB.getDataseriesSqlHelper().needNewTable(connector, mdo)) {
                synchronized(trendDB)
                {
                    if (trendDB.getDataseriesSqlHelper().needNewTable(connector, mdo)) {
                        trendDB.getDataseriesSqlHelper().createDataSeriesTable(connector, tableId);
                    }
                }
            }
            // Returns the allocated TID, or the bean's own TID when no new one was requested.
            return tid;
        }
    }

    @Override    
    public MetaDataObjectBean findOrCreateMetaData(MetaDataCriteriaBuilder metaDataCriteria, String trendLogSourcePath, boolean commit) throws DatabaseException
    {
        // STEP 1. See if metadata object already exists
        MetaDataObjectBean mdo = trendDB.getDbActionFactory().createTrendDatasourcesRetriever(connector)
                .findMetaData(metaDataCriteria, trendLogSourcePath);

        // Only a null lookup result triggers creation; an existing match is returned as is without
        // any write.
        if (mdo == null)
        {
            if (trace.general)
            {
                trace.info("MetaData object NOT found! Creating one...");
            }

            try
            {
                // STEP 2. create a new metadataobject object and save it
                metaDataCriteria.updateTrendLogSourceProperty();
                mdo = trendDB.getMetaDataSqlHelper().createMetaData(connector,
                        metaDataCriteria,
                        trendLogSourcePath,
                        metaDataCriteria.getTrendSourceIdentifier(),
                        metaDataCriteria.getTrendSourceRelativePath(),
                        (connector1, mdo1, assignNewTid) -> trendDB.getDbActionFactory().createTrendDatasourcesInserter(connector1)
                        .insertMetaData(mdo1, assignNewTid),
                        commit);
            }
            catch (DatabaseException e)
            {
                // On a recoverable connection failure the whole find-or-create is retried,
                // including the initial lookup.
                if(trendDB.reestablishConnectionIfNeeded(connector, e))
                {
                    return findOrCreateMetaData(metaDataCriteria, trendLogSourcePath, commit);
                }
                else
                {
                    trendDB.notifyUser(e);

                    //rethrow
                    throw e;
                }
            }
            catch (CJException ex)
            {
                // A CJException thrown while preparing the criteria is reported as a
                // DatabaseException naming the source path.
                final String msg = "Could not determine trendLogSourceProperty for trends source [" + trendLogSourcePath + "]";

                if(trace.general)
                {
                    trace.error(msg,ex);
                }
                throw new DatabaseException(msg + ex.getMessage(), ex);
            }
        }

        return mdo;
    }
}
