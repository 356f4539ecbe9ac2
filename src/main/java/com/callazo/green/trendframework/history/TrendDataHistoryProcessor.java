/*
 * Stores and reads trend history rows in TRENDDATA_HISTORY. A static block builds the table
 * definition and the two delete statements, and the constructor hands those statements to the
 * inherited deleter so its deleteRecords methods act on this table. An insert writes one
 * CoreTrendRecord as one row, taking the trend id and source path from an audit context. The
 * selects build SQL for one tid or for all tids, optionally narrowed by a half-open date range,
 * and return each row split into a trend record and a metadata bean.
 */
package com.callazo.green.trendframework.history;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DBDataType;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.JdbcUtils;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.deleter.impl.TrendTableCommonDeleter;
import com.callazo.green.trendframework.upgrade.TrendIdAuditContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Handles db calls to the TRENDDATA_HISTORY table.
 */

public class TrendDataHistoryProcessor extends TrendTableCommonDeleter{
   private static final CJTrace trace = new CJTrace(TrendDataHistoryProcessor.class);

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // trend_data_history table and strings definition
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final DatabaseDefinition.TableDefinition trendDataHistoryTD;


    /**
     * Static and assigned in the static block, so they are ready before any constructor passes
     * them to super.
     */
    private static final String deleteAllString;
    private static final String deleteString;

    /**
     * The column order here sets the order of the eight placeholders in the insert, and the select
     * lists read the same columns in the same order.
     */
    private static final String trendDataHistoryAttrs = " SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, DATA_VALUE_, STATUS_FLAGS_, SOURCEPATH_, FILTER_DATE_ ";
    private static final String insertTrendDataHistoryStr= "INSERT INTO " +
                                                           "TRENDDATA_HISTORY (" + trendDataHistoryAttrs + ") " +
                                                           "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?)";


    static{
        // Both TID_ and SEQUENCENUMBER_ are non-null and no column is a primary key, so duplicate
        // rows are not rejected here; the index covers TID_ and DATE_STAMP_, the two columns the
        // selects filter on.
        trendDataHistoryTD = new DatabaseDefinition.TableDefinition("TRENDDATA_HISTORY");
        trendDataHistoryTD.addColumn("TID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        trendDataHistoryTD.addColumn("SEQUENCENUMBER_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        trendDataHistoryTD.addColumn("DATE_STAMP_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1 , DatabaseDefinition.AllowNulls.TRUE);
        trendDataHistoryTD.addColumn("RECORD_TYPE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        trendDataHistoryTD.addColumn("DATA_VALUE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING,50, DatabaseDefinition.AllowNulls.TRUE);
        trendDataHistoryTD.addColumn("STATUS_FLAGS_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1 , DatabaseDefinition.AllowNulls.TRUE);
        trendDataHistoryTD.addColumn("SOURCEPATH_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING,-1, DatabaseDefinition.AllowNulls.TRUE);
        trendDataHistoryTD.addColumn("FILTER_DATE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1, DatabaseDefinition.AllowNulls.TRUE);
        trendDataHistoryTD.addIndex("TID_DATE_IDX", new String[]{"TID_", "DATE_STAMP_"});

        // The all-rows delete has no placeholder and is used when the inherited deleteRecords gets
        // a tid of -1; the single-trend delete has one placeholder, which deleteRecords binds to
        // the tid.
        deleteAllString = "DELETE FROM " + trendDataHistoryTD.getName();
        deleteString = "DELETE FROM " + trendDataHistoryTD.getName() + " WHERE TID_ =?";
    }

     /**
      * The superclass keeps the same two statements that getDeleteStr and getAllDeleteStr return,
      * so the overrides and deleteRecords always agree.
      */
     public TrendDataHistoryProcessor(TrendDB trendDB){
        super(trendDB, deleteString, deleteAllString);
     }

    @Override
    public String getDeleteStr(){
        return deleteString;
    }

    @Override
    public String getAllDeleteStr(){
        return deleteAllString;
    }

    @Override
    public DatabaseDefinition.TableDefinition getDefinition(){
        return trendDataHistoryTD;
    }

    /**
     * The trend id and source path come from tidContext, not from the record. The record's
     * timestamp must be non-null because its time is read directly, while a null filter date is
     * allowed.
     */
    public void insertTrendDataHistoryRecord(DatabaseConnectionAdapter connection,
                                             TrendIdAuditContext tidContext,
                                             CoreTrendRecord trendRecord) throws DatabaseException{
        try{
            PreparedStatement ps = null;
            try {
                ps = trendDB.getBridge().getPreparedStatement(connection, insertTrendDataHistoryStr);
                ps.setInt(1, trendRecord.getSequenceNumber());
                ps.setInt(2, tidContext.getId());
                ps.setTimestamp( 3, new Timestamp(trendRecord.getTimestamp().getTime()));
                ps.setInt(4, trendRecord.getValueType());
                ps.setString(5, trendRecord.getRawValue());
                ps.setInt(6, trendRecord.getStatusFlags());
                ps.setString(7, tidContext.getSourcePath());
                Date filterDate = trendRecord.getFilterDate();
                // A missing filter date is bound as SQL NULL, which the nullable FILTER_DATE_
                // column accepts.
                ps.setTimestamp(8, filterDate == null ?  null : new Timestamp(filterDate.getTime()));
                trendDB.getBridge().executeUpdate(connection, ps);
            } finally {
                trendDB.getBridge().finishPreparedStatement(connection, ps);
            }
        }catch(SQLException e) {
            // After a reconnect the insert is retried, and a successful retry returns without
            // throwing the exception below.
            if (trendDB.reestablishConnectionIfNeeded(connection, e)){
                // The retry runs through this same method, so a second failure is handled by this
                // catch again; the return skips the throw once the retry succeeds.
                insertTrendDataHistoryRecord(connection, tidContext, trendRecord);
                return;
            }
            if (trace.general) trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * A tid of -1 selects every trend, with no date range.
     */
    public List<TrendDataHistoryContainer> selectTrendDataHistoryRecordData(DatabaseConnectionAdapter connection) throws DatabaseException {
        return selectTrendDataHistoryRecordData(connection, -1);
    }

    /**
     * Covers all trends; the range is applied only if both dates are non-null.
     */
    public List<TrendDataHistoryContainer> selectTrendDataHistoryRecordData(DatabaseConnectionAdapter connection, @Nullable Date startDate, @Nullable Date endDate) throws DatabaseException{
        return selectTrendDataHistoryRecordData(connection, -1, startDate, endDate);
    }

    /**
     * Covers a single trend, with no date range.
     */
    public List<TrendDataHistoryContainer> selectTrendDataHistoryRecordData(DatabaseConnectionAdapter connection, int tid) throws DatabaseException{
        return selectTrendDataHistoryRecordData(connection, tid, null, null);
    }

    /**
     * Collects the history data associated with the provided tid. If the tid is -1 all history data is returned.
     *
     * @param connection established database connection
     * @param tid trend id, or -1 for all trends
     * @param startDate inclusive lower bound of the date stamp; applied only together with endDate
     * @param endDate exclusive upper bound of the date stamp; applied only together with startDate
     * @return the matching history records with their metadata
     * @throws DatabaseException if the query fails
     */
    public List<TrendDataHistoryContainer> selectTrendDataHistoryRecordData(DatabaseConnectionAdapter connection, int tid, @Nullable Date startDate, @Nullable Date endDate) throws DatabaseException{
        PreparedStatement ps = null;
        String sql;
        // The tid is concatenated directly into the SQL, and the dates go in through
        // JdbcUtils.toTSEscapeFormat. If only one of the two dates is given, no date filter is
        // added at all. The range includes startDate and excludes endDate, so a row stamped
        // exactly at endDate is left out.
        if (tid == -1){
            sql = "SELECT  SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, DATA_VALUE_, STATUS_FLAGS_, SOURCEPATH_, FILTER_DATE_  FROM TRENDDATA_HISTORY" ;
            if (startDate != null  && endDate != null){
                sql+= " WHERE DATE_STAMP_ >=" + JdbcUtils.toTSEscapeFormat(startDate) + " AND DATE_STAMP_ <" + JdbcUtils.toTSEscapeFormat(endDate);
            }
        }else{
            sql = "SELECT  SEQUENCENUMBER_, TID_, DATE_STAMP_, RECORD_TYPE_, DATA_VALUE_, STATUS_FLAGS_, SOURCEPATH_, FILTER_DATE_  FROM TRENDDATA_HISTORY WHERE TID_ = "+tid;
            if (startDate != null  && endDate != null){
               sql+= " AND DATE_STAMP_ >=" + JdbcUtils.toTSEscapeFormat(startDate) + " AND DATE_STAMP_ <" + JdbcUtils.toTSEscapeFormat(endDate);
            }
        }
        List<TrendDataHistoryContainer> resultList = new ArrayList<>();
        try{
            // Unlike the insert, a failure here is not retried after a reconnect. The exception is
            // built with the statement, and the statement is still released in the finally block.
            ps = trendDB.getBridge().getPreparedStatement(connection, sql);
            JdbcBridge.JdbcStatementContext stmtCtx = trendDB.getBridge().executeQueryPreparedStmt(connection, ps);
            // Try-with-resources closes the result set on each path, before the finally block
            // releases the statement.
            try(ResultSet rs = stmtCtx.getResultSet();) {
                while(rs.next()){
                  // Each row gets a new metadata bean from the factory. Columns 2 and 7, the TID
                  // and source path, go to the bean, and the rest go to the record. Per JDBC,
                  // getInt returns 0 for a SQL NULL in the nullable SHORT columns.
                  MetaDataObjectBean mdob = trendDB.getMetaDataObjectFactory().create();
                  CoreTrendRecord trendRecord = new CoreTrendRecord();
                  trendRecord.setSequenceNumber(rs.getInt(1));
                  mdob.setTID(rs.getInt(2));
                  trendRecord.setTimestamp(rs.getTimestamp(3));
                  trendRecord.setValueType(rs.getInt(4));
                  trendRecord.setRawValue(rs.getString(5));
                  trendRecord.setStatusFlags(rs.getInt(6));
                  mdob.setTrendLogSourcePath(rs.getString(7));
                  // getTimestamp returns null for a SQL NULL, so the filter date, like
                  // DATE_STAMP_, may come back null.
                  trendRecord.setFilterDate(rs.getTimestamp(8));
                  resultList.add(new TrendDataHistoryContainer(trendRecord, mdob));
                }
            }
        }catch(SQLException e){
            if (trace.general) trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException(ps,  e.getMessage(), e);
        }finally{
            trendDB.getBridge().finishPreparedStatement(connection, ps);
        }
        // If no rows match, the result is an empty list, never null.
        return resultList;
    }

    /**
     * Pairs one history record with the metadata bean that holds its TID and source path, since
     * CoreTrendRecord is filled here without either.
     */
    public static class TrendDataHistoryContainer{
        final CoreTrendRecord historicalRecord;
        final MetaDataObjectBean metaDataForTrendSourcePath;
        public TrendDataHistoryContainer(CoreTrendRecord historicalRecord, MetaDataObjectBean metaDataForTrendSourcePath){
           this.historicalRecord = historicalRecord;
           this.metaDataForTrendSourcePath = metaDataForTrendSourcePath;
        }
        public CoreTrendRecord getHistoricalRecord(){
           return historicalRecord;
        }

        public MetaDataObjectBean getMetaDataForTrendSourcePath(){
            return metaDataForTrendSourcePath;
        }
    }
}
