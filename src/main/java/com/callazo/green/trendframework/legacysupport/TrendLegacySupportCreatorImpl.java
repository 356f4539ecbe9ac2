/*
 * Defines the METADATA, TRENDDATA and SEQNUMDATA tables and writes rows into the first two.
 * Callers register the definitions with createArtifacts, create a metadata row with
 * insertMetaData, then append samples with addRecords or addSpecialRecord. Each append re-reads
 * the metadata by TID, inserts each sample through insertRecord and insertTrendData, moves the
 * sample times and counts forward in memory, writes the metadata back, and commits on this
 * instance's connector. A failure rolls back on that same connector. insertRecord and
 * insertMetaData retry once the database layer reports a reestablished connection.
 */
package com.callazo.green.trendframework.legacysupport;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DBDataType;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcUtils;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.statistics.StatsGenerator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Defines the legacy trend tables and inserts trend meta data records and trend records into them.
 */
public class TrendLegacySupportCreatorImpl
{
    private static final CJTrace trace = new CJTrace(TrendLegacySupportCreatorImpl.class);
    /**
     * Column order here must match the literal values appended in insertMetaData.
     */
    public static final String metaDataAttrs = " TID_, SOURCEPATH_, OLDESTSAMPLETIME_, NEWESTSAMPLETIME_, RECORDCOUNT_, DATATYPE_, LASTSEQUENCENUMBER_, PROTOCOLSTRING_, SOURCE_PROPERTY_, EQUIPMENT_DBID_, RELATIVE_PATH_ ";
    /**
     * Column order here sets the parameter indexes 1 to 6 that insertTrendData binds.
     */
    public static final String trendDataAttrs = " SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, DATA_VALUE_, STATUS_FLAGS_ ";

    public static final String insertTrendDataStr = "INSERT INTO TRENDDATA (" + trendDataAttrs +
                                                     ") VALUES ( ?, ?, ?, ?, ?, ?)";

    public static final DatabaseDefinition.TableDefinition metaDataTD = new DatabaseDefinition.TableDefinition("METADATA", true);
    /**
     * Runs at class load, so the column list is complete before any instance can hand metaDataTD
     * to createArtifacts.
     */
    static
    {
        metaDataTD.addColumn("TID_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        metaDataTD.addColumn("SOURCEPATH_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        metaDataTD.addColumn("OLDESTSAMPLETIME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1, DatabaseDefinition.AllowNulls.TRUE);
        metaDataTD.addColumn("NEWESTSAMPLETIME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1, DatabaseDefinition.AllowNulls.TRUE);
        metaDataTD.addColumn("RECORDCOUNT_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        metaDataTD.addColumn("DATATYPE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        metaDataTD.addColumn("LASTSEQUENCENUMBER_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        // The 100, 150 and 125 widths bound the strings that insertMetaData writes. RELATIVE_PATH_
        // at 125 is the limit it enforces.
        metaDataTD.addColumn("PROTOCOLSTRING_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 100, DatabaseDefinition.AllowNulls.TRUE);
        metaDataTD.addColumn("SOURCE_PROPERTY_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 150, DatabaseDefinition.AllowNulls.TRUE);
        metaDataTD.addColumn("EQUIPMENT_DBID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        metaDataTD.addColumn("RELATIVE_PATH_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 125, DatabaseDefinition.AllowNulls.TRUE);
        metaDataTD.addIndex("EDBID_IDX", "EQUIPMENT_DBID_");
    }

    public static final DatabaseDefinition.TableDefinition trendDataTD = new DatabaseDefinition.TableDefinition("TRENDDATA", true);
    /**
     * TRENDDATA is keyed on TID_ plus SEQUENCENUMBER_, so a sequence number may appear once per
     * TID. The foreign key ties every row to an existing METADATA row, so the metadata row must be
     * inserted first.
     */
    static
    {
        trendDataTD.addColumn("TID_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        trendDataTD.addColumn("SEQUENCENUMBER_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        trendDataTD.addColumn("DATE_STAMP_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1, DatabaseDefinition.AllowNulls.TRUE);
        trendDataTD.addColumn("RECORD_TYPE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        trendDataTD.addColumn("DATA_VALUE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 50, DatabaseDefinition.AllowNulls.TRUE);
        trendDataTD.addColumn("STATUS_FLAGS_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        trendDataTD.addIndex("TIDDATE_IDX", "TID_", "DATE_STAMP_");
        trendDataTD.addForeignKeyConstraint("data_f_key", "TID_",metaDataTD,"TID_");
    }
	
    public static final DatabaseDefinition.TableDefinition seqNumDataTD = new DatabaseDefinition.TableDefinition("SEQNUMDATA", true);

    private final TrendDB trendDB;
    private final DatabaseConnectionAdapter connector;

    /**
     * Uses the bridge's own connector, so commits and rollbacks act on the bridge connection.
     */
    public TrendLegacySupportCreatorImpl(@NotNull TrendDB trendDB) throws DatabaseException
    {
        this.trendDB = trendDB;
        connector = trendDB.getBridge().getBridgeConnector();
    }

    public TrendLegacySupportCreatorImpl(@NotNull DatabaseConnectionAdapter connector, @NotNull TrendDB trendDB) throws DatabaseException
    {
        this.trendDB = trendDB;
        this.connector = connector;
    }

    /**
     * Leaves trendDB and connector null. Only createArtifacts, which touches nothing but the
     * static table definitions, can be called on such an instance.
     */
    public TrendLegacySupportCreatorImpl()
    {
        this.trendDB = null;
        this.connector = null;
    }

    /**
     * The definitions are static and shared, so these flag changes affect every user of metaDataTD
     * and trendDataTD, not only this dbDefinition.
     */
    public void createArtifacts(DatabaseDefinition dbDefinition)
    {
        dbDefinition.addTable(metaDataTD);
        dbDefinition.addTable(trendDataTD);
		dbDefinition.addTable(seqNumDataTD);

        metaDataTD.setAutoDelete(false);
        trendDataTD.setAutoDelete(false);
        // Only under the developer override are the two tables marked not deleted. Otherwise that
        // flag keeps whatever value it already has.
        if (CJProduct.isDeveloperIgnoreOverride())
        {
            metaDataTD.setDeleted(false);
            trendDataTD.setDeleted(false);
        }
    }

    public void addRecords(MetaDataObjectBean metadata, TrendSampleSequenceContainer trends) throws DatabaseException
    {
        // Stats are opened before the try and closed in the finally, so a failed batch is still
        // reported, with the full list size as its count.
        StatsGenerator stats = trendDB.getLegacyStatsFactory().createStatsGenerator();
        try
        {
            stats.insertStart();
            // query metadata db to obtain the most recent metadata, we do not care about other fields
            metadata = new TrendLegacySupportRetrieverImpl(connector, trendDB).selectMetaData(metadata.getTID());

            // update metadata in memory to ensure again it basically makes sense
            long oldestSampleTime = 0;
            boolean newTrends = false;
            // A zero oldest time marks metadata with no samples yet. The oldest time then starts
            // at the current time and is pulled down to the earliest sample. For example, at
            // current time 1000 with samples at 400 and 700, it ends at 400.
            if (metadata.getOldestSampleTime().getTime() == 0)
            {
                newTrends = true;
                oldestSampleTime = System.currentTimeMillis();
            }
            // The newest time only ever moves forward: a batch older than the stored newest time
            // leaves it unchanged.
            long newestSampleTime = metadata.getNewestSampleTime().getTime();
            for(CoreTrendRecord record: trends.getResultList())
            {
                // Passing true makes each record take the next sequence number from the metadata
                // bean. The numbers advance in memory and are saved by updateMetaData below.
                insertRecord(metadata, record, true);
                long sampleTime = record.getTimestamp().getTime();
                if (sampleTime > newestSampleTime) newestSampleTime = sampleTime;
                if (newTrends && sampleTime < oldestSampleTime) oldestSampleTime = sampleTime;
            }
            metadata.setNewestSampleTime(new Date(newestSampleTime));
            // The count grows by trends.getSampleCount(), not by the number of records iterated.
            metadata.setRecordCount(metadata.getRecordCount() + trends.getSampleCount());
            if (newTrends) metadata.setOldestSampleTime(new Date(oldestSampleTime));
            TrendLegacySupportUpdaterImpl legUpdater = new TrendLegacySupportUpdaterImpl(connector, trendDB);
            // The metadata update and the inserted rows go to the same connector, so the commit
            // below makes them visible together.
            legUpdater.updateMetaData(metadata);
            // Commits on this connector. addSpecialRecord also commits and rolls back on this
            // connector.
            trendDB.commit(connector);

        }
        catch (DatabaseException ex)
        {
            // Rolls back on the same connector so none of the batch's inserts or its metadata
            // update survives. The original exception is kept as the cause of the rethrown one.
            trendDB.getBridge().acquireMonitorAndRollback(connector);

            String msg = "Failed in addRecords: ";
            if (trace.on)
            {
                trace.error(msg, ex);
            }
            throw new DatabaseException(msg+ex.getMessage(), ex);
        }
        finally
        {
            stats.insertComplete(trends.getResultList().size());
        }
    }

    /**
     * Appends a single record with the same steps as addRecords, but without stats. The oldest
     * time is taken straight from this record when no samples exist yet.
     */
    public void addSpecialRecord(MetaDataObjectBean metadata, CoreTrendRecord trendRecord) throws DatabaseException
    {
        try
        {
            // query metadata db to obtain the most recent metadata, we do not care about other fields
            metadata = new TrendLegacySupportRetrieverImpl(connector, trendDB).selectMetaData(metadata.getTID());
            insertRecord(metadata, trendRecord, true);

            if (metadata.getOldestSampleTime().getTime() == 0) metadata.setOldestSampleTime(trendRecord.getTimestamp());
            // The newest time moves only if this record is later than the stored newest time.
            if (trendRecord.getTimestamp().getTime() > metadata.getNewestSampleTime().getTime())
                metadata.setNewestSampleTime(trendRecord.getTimestamp());
            metadata.setRecordCount(metadata.getRecordCount() + 1);
            TrendLegacySupportUpdaterImpl legUpdater = new TrendLegacySupportUpdaterImpl(connector, trendDB);
            legUpdater.updateMetaData(metadata);
            trendDB.commit(connector);
        }
        catch (DatabaseException ex)
        {
            trendDB.getBridge().acquireMonitorAndRollback(connector);

            String msg = "Failed in addSpecialRecord: ";
            if (trace.on)
            {
                trace.error(msg, ex);
            }
            throw new DatabaseException(msg+ex.getMessage(), ex);
        }
    }

    /**
     * When allocateSequenceNumber is false, the record keeps its own sequence number and the
     * metadata bean is not advanced. A SQLException becomes a DatabaseException unless the
     * connection was reestablished.
     */
    public void insertRecord(MetaDataObjectBean metadataObj, CoreTrendRecord record, boolean allocateSequenceNumber) throws DatabaseException {
        try {
            int seqNum = allocateSequenceNumber ? metadataObj.incrementAndGetLastSequenceNumber() : record.getSequenceNumber(); // TODO examine impacts of incrementing in memory then writing at end vs. write seqnum to db then reading prev val and incrementing there.
            int tid = metadataObj.getTID();
            java.util.Date datestamp = record.getTimestamp();
            int rectype = record.getValueType();
            String value = record.getRawValue(); // unformatted string representation - not allowed to limit.
            int statusFlags = record.getStatusFlags();

            insertTrendData(seqNum, tid, datestamp, rectype, value, statusFlags);

        } catch (SQLException ex) {
            // After a reconnect, the number consumed by the failed attempt is handed back, and the
            // record is inserted again with a freshly allocated number. With allocation on, it
            // reuses the same value; for example, last number 41 becomes 42, goes back to 41, and
            // the retry takes 42 again.
            if (trendDB.reestablishConnectionIfNeeded(connector, ex)) {
                metadataObj.decrementLastSequenceNumber();
                insertRecord(metadataObj, record, true);
                return;
            }

            if (trace.general) {
                trace.error("SQLException: ", ex);
            }
            throw trendDB.getDatabaseException(ex);
        }
    }

    /**
     * Binds values in the TRENDDATA column order, so SEQUENCENUMBER_ is 1 and STATUS_FLAGS_ is 6.
     * Record type and status flags are cast to short, so values outside the short range wrap.
     */
    private void insertTrendData(int seqnum, int tid, java.util.Date datestamp, int rectype, String value, int statusFlags) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = trendDB.getBridge().getPreparedStatement(connector, insertTrendDataStr);
            ps.setInt(1, seqnum);
            ps.setInt(2, tid);
            ps.setTimestamp(3, JdbcUtils.toTSclearMillis(datestamp));
            ps.setShort(4, (short) rectype);
            ps.setString(5, value);
            ps.setShort(6, (short) statusFlags);
            trendDB.getBridge().executeUpdate(connector, ps);
        } finally {
            // Runs even when getPreparedStatement threw, in which case ps is still null.
            trendDB.getBridge().finishPreparedStatement(connector,ps);
        }

    }

    /**
     * Returns the TID the row was written with. When assignNewTid is true, that is a new TID from
     * the allocator, also stored on mdo.
     */
    public int insertMetaData(MetaDataObjectBean mdo, boolean assignNewTid) throws DatabaseException
    {
        // The source path is cut to the bridge's maximum string length before insertion.
        String strSourcePath = CJIO.cutStringToLength(mdo.getTrendLogSourcePath(), trendDB.getBridge().getMaxStringLength());
        String strRelativePath = mdo.getRelativePath();
        // Only the relative path is checked against its column width. A 130-character path logs a
        // fault and is stored as its first 125 characters.
        if(strRelativePath != null && strRelativePath.length() > 125)
        {
            CJProduct.logFault("Relative path to trend source (from equipment) is greater than 125.  " +
                    "Trend metadata will not be written correctly.");
            strRelativePath = strRelativePath.substring(0, 125);
        }
        try
        {
            if (assignNewTid)
            {
                int lastTidResult = trendDB.getTidAllocator().generateNextTid();
                mdo.setTID(lastTidResult);
            }

			// Values are embedded as literals rather than bound parameters. Each string passes
			// through escapeQuotes so an embedded quote cannot end the literal early.
			StringBuilder buf = new StringBuilder(300);
			buf.append("INSERT INTO METADATA (" + metaDataAttrs + ") VALUES (");
			buf.append(mdo.getTID());
			buf.append(",'");
			buf.append(escapeQuotes(strSourcePath));
			buf.append("',");
			buf.append(JdbcUtils.toTSEscapeFormat(mdo.getOldestSampleTime()));
			buf.append(',');
			buf.append(JdbcUtils.toTSEscapeFormat(mdo.getNewestSampleTime()));
			buf.append(',');
            buf.append(mdo.getRecordCount());
			buf.append(',');
			buf.append(mdo.getDataType());
			buf.append(',');
            buf.append(mdo.getLastSequenceNumber());
			buf.append(",'");
			buf.append(escapeQuotes(mdo.getProtocolString()));
			buf.append("','");
			buf.append(escapeQuotes(mdo.getSourceProperty()));
			buf.append("',");
			buf.append(mdo.getEquipmentDbid());
			buf.append(",'");
			// A null relative path is written as an empty string.
			buf.append(strRelativePath == null ? "" : escapeQuotes(strRelativePath));
			buf.append("')");

            trendDB.getBridge().executeUpdate(buf.toString());
            return mdo.getTID();
        }
        catch(SQLException e)
        {
            // retry once the connection has been reestablished
            if (trendDB.reestablishConnectionIfNeeded(e))
            {
                // The retry repeats the whole insert. With assignNewTid true it allocates another
                // TID, and mdo then holds that one, which is the value returned.
                insertMetaData(mdo, assignNewTid);
                return mdo.getTID();
            }
            throw trendDB.getDatabaseException(e);
        }
    }

    // doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeQuotes(String value)
    {
        // Null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }
}
