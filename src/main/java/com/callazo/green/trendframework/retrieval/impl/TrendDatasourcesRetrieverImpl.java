/*
 * Reads rows of the trend datasources metadata table and turns each into a MetaDataObjectBean,
 * with lookups over all rows, by equipment dbid, by source path prefix, by data series table, by
 * TID, and by dbid plus relative path. Most lookups build a SELECT with bound ValueObject
 * arguments and pass it, with the shared extractor, to the metadata SQL helper, which maps each
 * row through extractDataSource. The TID, table id and uniqueness queries instead run raw SQL
 * through the JDBC bridge and close the statement in a finally block. On SQLException they call
 * themselves again whenever TrendDB reports it reestablished the connection. The criteria-based
 * findMetaData can also write back, storing a resolved equipment dbid and committing.
 */
package com.callazo.green.trendframework.retrieval.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DBDataType;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.core.database.TrendDBMetaDataSqlHelper;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.TrendDataAccessException;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TrendDatasourcesRetrieverImpl implements TrendDatasourcesRetriever {
  private static final CJTrace trace = new CJTrace(TrendDatasourcesRetrieverImpl.class);
  private final TrendDB trendDB;
  private final DatabaseConnectionAdapter connector;
  private final TrendDBMetaDataSqlHelper sqlHelper;
  /**
   * Row mapper handed to every selectMetaDataHelper call; it delegates to extractDataSource, so
   * all column-to-bean mapping lives in one method and relies on the thirteen-column order shared
   * by the SELECT strings below.
   */
  private final TrendDBMetaDataSqlHelper.MetaDataExtractor mdExtractor = (ResultSet r) -> {
    return TrendDatasourcesRetrieverImpl.this.extractDataSource(r);
  };

  /**
   * constructor
   *
   * @param connector a DatabaseConnectionAdapter defining the connector for the API
   * @param trendDB   A TrendDB object defining the DB for the API
   */
  public TrendDatasourcesRetrieverImpl(DatabaseConnectionAdapter connector, TrendDB trendDB) {
    this.trendDB = trendDB;
    this.connector = connector;
    // The SQL helper is fetched once from trendDB and reused by every helper-based query of this
    // instance.
    sqlHelper = trendDB.getMetaDataSqlHelper();
  }

  /**
   * constructor
   *
   * @param trendDB A TrendDB object defining the DB for the API
   */
  public TrendDatasourcesRetrieverImpl(TrendDB trendDB) {
    // Uses the bridge's own connector, so all queries of this instance run on the connection the
    // bridge holds.
    this(trendDB.getBridge().getBridgeConnector(), trendDB);
  }

  /**
   * Every metadata SELECT lists the same thirteen columns in this order because extractDataSource
   * reads them by position 1 to 13; ORDER BY TID returns rows in ascending TID.
   */
  private static final String findAllMetaDataSql = "SELECT "
      + "EQUIPMENT_DBID, RELATIVE_PATH, SOURCE_PATH, PROTOCOL_STRING, SOURCE_PROPERTY, DATA_SERIES_TABLE, OLDEST_SAMPLE_TIME, NEWEST_SAMPLE_TIME, LAST_SEQUENCE_NUMBER, RECORD_COUNT, TID, LAST_CTRL_SEQ_NUMBER, LAST_CTRL_SAMPLE_TIME"
      + " FROM " + TrendDBBufferedCreatorImpl.dataSourcesTD.getName() + " ORDER BY TID";

  @Override
  public List<MetaDataObjectBean> findAllMetaData()
      throws DatabaseException {
    // The query has no placeholders, so an empty argument list is passed.
    return findAllMetaDataByArgs(connector, findAllMetaDataSql, Collections.emptyList());
  }

  @Override
  public List<MetaDataObjectBean> findAllMetaData(DatabaseConnectionAdapter connector)
      throws DatabaseException {
    // Same query on a caller-supplied connector; the missing-table fallback in
    // findAllMetaDataByArgs then checks table existence on that connector as well.
    return findAllMetaDataByArgs(connector, findAllMetaDataSql, Collections.emptyList());
  }

  private static final String findAllMetaDataByDbidSql = "SELECT "
      + "EQUIPMENT_DBID, RELATIVE_PATH, SOURCE_PATH, PROTOCOL_STRING, SOURCE_PROPERTY, DATA_SERIES_TABLE, OLDEST_SAMPLE_TIME, NEWEST_SAMPLE_TIME, LAST_SEQUENCE_NUMBER, RECORD_COUNT, TID, LAST_CTRL_SEQ_NUMBER, LAST_CTRL_SAMPLE_TIME"
      + " FROM " + TrendDBBufferedCreatorImpl.dataSourcesTD.getName()
      + " WHERE EQUIPMENT_DBID = ?";

  @Override
  public List<MetaDataObjectBean> findAllMetaDataByDbid(long eqDbid)
      throws DatabaseException {
    List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
    // EQUIPMENT_DBID is bound as an INTEGER, so the long is narrowed with an int cast before
    // binding.
    args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.INTEGER, (int) eqDbid));
    return findAllMetaDataByArgs(connector, findAllMetaDataByDbidSql, args);
  }

  private static final String findAllMetaDataBySourcePathPrefixSql = "SELECT "
      + "EQUIPMENT_DBID, RELATIVE_PATH, SOURCE_PATH, PROTOCOL_STRING, SOURCE_PROPERTY, DATA_SERIES_TABLE, OLDEST_SAMPLE_TIME, NEWEST_SAMPLE_TIME, LAST_SEQUENCE_NUMBER, RECORD_COUNT, TID, LAST_CTRL_SEQ_NUMBER, LAST_CTRL_SAMPLE_TIME"
      + " FROM " + TrendDBBufferedCreatorImpl.dataSourcesTD.getName()
      + " WHERE SOURCE_PATH LIKE ?";

  @Override
  public List<MetaDataObjectBean> findAllMetaDataBySourcePathPrefix(String trendLogSourcePathStartsWith)
      throws DatabaseException {
    List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
    // Appending % turns LIKE into a prefix match, e.g. an argument of "site/" binds "site/%" and
    // matches every source path that starts with site/.
    args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.STRING, trendLogSourcePathStartsWith + "%"));
    return findAllMetaDataByArgs(connector, findAllMetaDataBySourcePathPrefixSql, args);
  }

  private static final String findAllMetaDataByDataseriesTableIdSql = "SELECT "
      + "EQUIPMENT_DBID, RELATIVE_PATH, SOURCE_PATH, PROTOCOL_STRING, SOURCE_PROPERTY, DATA_SERIES_TABLE, OLDEST_SAMPLE_TIME, NEWEST_SAMPLE_TIME, LAST_SEQUENCE_NUMBER, RECORD_COUNT, TID, LAST_CTRL_SEQ_NUMBER, LAST_CTRL_SAMPLE_TIME"
      + " FROM " + TrendDBBufferedCreatorImpl.dataSourcesTD.getName()
      + " WHERE DATA_SERIES_TABLE = ?";

  @Override
  public List<MetaDataObjectBean> findAllMetaDataByDataseriesTableId(String dataseriesTableId)
      throws DatabaseException {
    List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
    args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.STRING, dataseriesTableId));
    return findAllMetaDataByArgs(connector, findAllMetaDataByDataseriesTableIdSql, args);
  }

  @Override
  public MetaDataObjectBean findMetaData(MetaDataCriteriaBuilder metaDataCriteria, String trendLogSourcePath)
      throws DatabaseException {
    if (trace.general) {
      trace.info("Finding MetaData object: " + trendLogSourcePath);
    }
    long eqDbid;
    String relativePath;
    try {
      // The criteria must be initialized with the path before the identifier and relative path are
      // read; a CJException from any of these steps is logged and rethrown as a DatabaseException
      // whose message carries the prefix.
      metaDataCriteria.initialize(trendLogSourcePath);
      eqDbid = metaDataCriteria.getTrendSourceIdentifier();
      relativePath = metaDataCriteria.getTrendSourceRelativePath();
      if (trace.general) {
        trace.info("Equipment dbid: " + Long.toString(eqDbid) + "  Relative path: " + relativePath);
      }
    } catch (CJException ex) {
      String msg = "Could not get MetaData object: ";
      if (trace.general) {
        trace.error(msg, ex);
      }
      throw new DatabaseException(msg + ex.getMessage(), ex);
    }
    // try to find implict reference using equipment dbid and relative path
    MetaDataObjectBean mdo = trendDB
        .getDbActionFactory()
        .createTrendDatasourcesRetriever(connector)
        .findMetaDataByDbidAndRelativePath(eqDbid, relativePath);
    // A match on dbid and relative path is returned as found, with no update.
    if (mdo != null) {
      return mdo;
    }
    // find explicitly by the trendlog source path, need to update the implicit reference values
    mdo = findMetaDataByTrendLogSourcePath(trendLogSourcePath);
    if (mdo != null) {
      // The row found by path takes the dbid resolved from the criteria and is written back; the
      // commit runs only when the updater reports at least one changed row, so an update touching
      // zero rows commits nothing.
      mdo.setEquipmentDbid(eqDbid);
      int recordsUpdated = trendDB
          .getDbActionFactory()
          .createTrendDatasourcesUpdater(connector)
          .updateMetaData(mdo);
      if (recordsUpdated > 0) {
        trendDB.commit(connector);
      }
      return mdo;
    }
    // Neither the dbid and relative path lookup nor the source path lookup found a row.
    return null;
  }

  /**
   * Exact-match lookup on SOURCE_PATH; the table name is written literally here rather than taken
   * from dataSourcesTD.
   */
  private MetaDataObjectBean findMetaDataByTrendLogSourcePath(String trendLogSourcePath)
      throws DatabaseException {
    StringBuilder buf = new StringBuilder(200);
    buf.append("SELECT ")
        .append("EQUIPMENT_DBID, RELATIVE_PATH, SOURCE_PATH, PROTOCOL_STRING, SOURCE_PROPERTY, DATA_SERIES_TABLE, OLDEST_SAMPLE_TIME, NEWEST_SAMPLE_TIME, LAST_SEQUENCE_NUMBER, RECORD_COUNT, TID, LAST_CTRL_SEQ_NUMBER, LAST_CTRL_SAMPLE_TIME")
        .append(" FROM ")
        .append("DATASOURCES")
        .append(" WHERE SOURCE_PATH = ?");
    List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
    args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.STRING, trendLogSourcePath));
    List<MetaDataObjectBean> mdList = sqlHelper.selectMetaDataHelper(connector, buf.toString(), args, mdExtractor);
    // With no ORDER BY, when several rows share the path only the first one the database returns
    // is kept; an empty result gives null.
    return (mdList.size() > 0 ? mdList.get(0) : null);
  }

  /**
   * Composite lookup: both the equipment dbid and the relative path must match.
   */
  private static final String selectDatasourcesBySrcIdAndRelSrcPathSql =
      "SELECT EQUIPMENT_DBID, RELATIVE_PATH, SOURCE_PATH, PROTOCOL_STRING, SOURCE_PROPERTY, DATA_SERIES_TABLE, OLDEST_SAMPLE_TIME, NEWEST_SAMPLE_TIME, LAST_SEQUENCE_NUMBER, RECORD_COUNT, TID, LAST_CTRL_SEQ_NUMBER, LAST_CTRL_SAMPLE_TIME"
          + " FROM DATASOURCES"
          + " WHERE EQUIPMENT_DBID = ?"
          + " AND RELATIVE_PATH = ?";

  @Override
  public MetaDataObjectBean findMetaDataByDbidAndRelativePath(Long eqDbid, String relativePath)
      throws DatabaseException {
    List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
    // eqDbid is unboxed here, so a null argument throws NullPointerException before any query
    // runs.
    args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.INTEGER, eqDbid.intValue()));
    args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.STRING, relativePath));
    List<MetaDataObjectBean> mdList
        = sqlHelper.selectMetaDataHelper(connector, selectDatasourcesBySrcIdAndRelSrcPathSql, args, mdExtractor);
    return (mdList.size() > 0 ? mdList.get(0) : null);
  }

  /**
   * Shared runner for the list queries; on a DatabaseException it checks whether the datasources
   * table exists, rethrowing the original error if it does and returning an empty list if not, so
   * callers see no rows before the table is created.
   */
  private List<MetaDataObjectBean> findAllMetaDataByArgs(DatabaseConnectionAdapter connector, String sqlStmtStr,
      List<TrendDBMetaDataSqlHelper.ValueObject> args)
      throws DatabaseException {
    try {
      return sqlHelper.selectMetaDataHelper(connector, sqlStmtStr, args, mdExtractor);
    } catch (DatabaseException e) {
      // If the datasources table exists, report the error;
      // otherwise return an empty list
      synchronized (trendDB) {
        if (trendDB.doesTableExist(connector, TrendDBBufferedCreatorImpl.dataSourcesTD.getName())) {
          throw e;
        }
      }
      return new ArrayList<>(0);
    }
  }

  /**
   * The TID is appended to this string as a decimal int rather than bound as a parameter.
   */
  private static final String selectTidTableIdsSql = "SELECT DATA_SERIES_TABLE FROM "
      + "DATASOURCES" + " where TID = ";

  /**
   * Returns MIN(TID) when min is true, else MAX(TID); getInt yields 0 for SQL NULL, which is what
   * MIN or MAX gives on an empty table, and 0 is also returned when no row comes back.
   */
  private int getMinOrMaxTID(boolean min) throws DatabaseException {
    String stmtSelect = "Select " + (min ? "MIN" : "MAX") + "(TID) from "
        + "DATASOURCES";
    try {
      JdbcBridge.JdbcStatementContext stmtCtx;
      // An empty context is created before the query so stmtCtx is not null in the finally block
      // even when executeQueryString throws.
      stmtCtx = new JdbcBridge.JdbcStatementContext();
      try {
        stmtCtx = trendDB.getBridge().executeQueryString(connector, stmtSelect);
        try (ResultSet rs = stmtCtx.getResultSet()) {
          if (rs.next()) {
            return rs.getInt(1);
          }
        }
      } finally {
        // Try-with-resources has already closed the result set here, so the statement is closed
        // after it on both the normal and the exceptional path.
        trendDB.getBridge().closeStatement(connector, stmtCtx.getStatement());
      }
      return 0;
    } catch (SQLException ex) {
      // After a reestablished connection the whole query is repeated by recursion; otherwise the
      // error is logged and converted by trendDB.
      if (trendDB.reestablishConnectionIfNeeded(ex)) {
        return getMinOrMaxTID(min);
      }
      trace.error("getMinOrMaxTID failed: ", ex);
      throw trendDB.getDatabaseException(ex);
    }
  }

  @Override
  public MetaDataObjectBean findMetaData(int tid) throws DatabaseException {
    List<TrendDBMetaDataSqlHelper.ValueObject> args = new ArrayList<>();
    args.add(new TrendDBMetaDataSqlHelper.ValueObject(DBDataType.INTEGER, tid));
    // Binds tid as the single INTEGER parameter of selectDataSourceStr and maps rows with the same
    // extractor; the first row or null is returned.
    List<MetaDataObjectBean> mdList
        = sqlHelper.selectMetaDataHelper(connector, TrendDBBufferedCreatorImpl.selectDataSourceStr, args, mdExtractor);
    return (mdList.size() > 0 ? mdList.get(0) : null);
  }

  @Override
  public int findMaxTid() throws DatabaseException {
    return getMinOrMaxTID(false);
  }

  @Override
  public int findMinTid() throws DatabaseException {
    return getMinOrMaxTID(true);
  }

  @Override
  public int getTotalDatasourcesCount() throws TrendDataAccessException, DatabaseException {
    // Counts by loading every row, so a missing table gives 0 through the empty-list fallback.
    List<MetaDataObjectBean> results = findAllMetaData();
    return results.size();
  }

  @Override
  public String getTidTableId(int tid) throws DatabaseException {
    // This method uses the bridge's connector rather than the instance field, for both the query
    // and the statement close.
    DatabaseConnectionAdapter connector = trendDB.getBridge().getBridgeConnector();
    String tableId;
    try {
      JdbcBridge.JdbcStatementContext stmtCtx;
      stmtCtx = new JdbcBridge.JdbcStatementContext();
      try {
        stmtCtx = trendDB.getBridge().executeQueryString(connector, selectTidTableIdsSql + tid);
        try (ResultSet rs = stmtCtx.getResultSet()) {
          rs.next();
          tableId = rs.getString(1);
        }
      } finally {
        trendDB.getBridge().closeStatement(connector, stmtCtx.getStatement());
      }
      return tableId;
    } catch (SQLException ex) {
      if (trendDB.reestablishConnectionIfNeeded(ex)) {
        return getTidTableId(tid);
      }
      trace.error("getUniqueTableIds failed: ", ex);
      throw trendDB.getDatabaseException(ex);
    }
  }

  /**
   * Grouping by DATA_SERIES_TABLE yields each table id once; only column 1 is read, and the
   * distinct TID count is not used.
   */
  private static final String selectDistinctTableIdsSql = "SELECT " +
      "DATA_SERIES_TABLE" + ", COUNT(DISTINCT TID)"
      + " FROM " + "DATASOURCES"
      + " GROUP BY " + "DATA_SERIES_TABLE";

  @Override
  public List<String> getUniqueTableIds() throws DatabaseException {
    // Each call, including a recursive retry, builds its own list, so a retry does not repeat ids
    // collected before the failure.
    List<String> tableIds = new ArrayList<>();
    JdbcBridge.JdbcStatementContext stmtCtx = new JdbcBridge.JdbcStatementContext();
    try {
      try {
        stmtCtx = trendDB.getBridge().executeQueryString(connector, selectDistinctTableIdsSql);
        try (ResultSet rs = stmtCtx.getResultSet()) {
          while (rs.next()) {
            tableIds.add(rs.getString(1));
          }
        }
      } finally {
        trendDB.getBridge().closeStatement(connector, stmtCtx.getStatement());
      }
      return tableIds;
    } catch (SQLException ex) {
      if (trendDB.reestablishConnectionIfNeeded(ex)) {
        return getUniqueTableIds();
      }
      trace.error("getUniqueTableIds failed: ", ex);
      throw trendDB.getDatabaseException(ex);
    }
  }

  @Override
  public long getTotalTrendSampleCount() throws TrendDataAccessException, DatabaseException {
    // RECORD_COUNT is cast to a long by a bridge-specific function before summing, and rows with a
    // count of zero or less are excluded, e.g. counts 10, 0 and 5 sum to 15.
    final String rowCountSQL = "SELECT SUM("
        + trendDB.getBridge().generateColumnToLongCastFunction("RECORD_COUNT")
        + ") FROM DATASOURCES"
        + " WHERE RECORD_COUNT > 0";
    return sqlHelper.execSelectSQLWithIntResult(connector, rowCountSQL);
  }

  /**
   * Counts rows in tableName whose TID differs from tid and returns true only when that count is
   * zero, e.g. rows with TID 5, 5 and tid 5 give 0 and true, while an extra row with TID 7 gives
   * false; no result row also leaves cnt at 0 and true.
   */
  @Override
  public boolean verifyUniqueSeriesTableData(int tid, String tableName) throws DatabaseException {
    StringBuilder sql = new StringBuilder();
    int cnt = 0;
    try {
      JdbcBridge.JdbcStatementContext stmtCtx;
      stmtCtx = new JdbcBridge.JdbcStatementContext();
      try {
        // The table name is concatenated as an identifier, since JDBC parameters cannot stand in
        // for table names.
        sql.append("SELECT COUNT(TID) from ").append(tableName).append(" where TID <> ").append(tid);
        stmtCtx = trendDB.getBridge().executeQueryString(connector, sql.toString());
        try (ResultSet tidResults = stmtCtx.getResultSet()) {
          if (tidResults.next()) {
            cnt += tidResults.getInt(1);

            if (trace.detail) {
              trace.info("Retrieved TID: " + tid + " sample count: " + cnt);
            }
          } else if (trace.on) {
            trace.info("Unable to retrieve sample count for TID: " + tid);
          }
        }
      } finally {
        trendDB.getBridge().closeStatement(connector, stmtCtx.getStatement());
      }
      return cnt == 0 ? true : false;
    } catch (SQLException e) {
      if (trendDB.reestablishConnectionIfNeeded(e)) {
        return verifyUniqueSeriesTableData(tid, tableName);
      }
      if (trace.general) {
        trace.error("SQLException: ", e);
      }
      // Only the SQLException message is kept, prefixed with the tid; the exception itself is not
      // chained as the cause.
      throw new DatabaseException(tid + " " + e.getMessage());
    }
  }
  /**
   * extract the metadata object from the resultset
   *
   * @param resultSet resultset defining the metadata object.
   * @return MetaDataObjectBean defining the metadata for the row of data
   * @throws SQLException
   */
  MetaDataObjectBean extractDataSource(ResultSet resultSet) throws SQLException {
    // Maps one row by column position: the strings in columns 2 to 6 go through nullStringCheck,
    // so SQL NULL becomes "". The timestamps in columns 7 and 8 are read without a null check, so
    // a NULL there raises NullPointerException.
    MetaDataObjectBean mdob = trendDB.getMetaDataObjectFactory().create();
    //get Equipment Dbid
    mdob.setEquipmentDbid(resultSet.getInt(1));
    //get relative path
    mdob.setRelativePath(nullStringCheck(resultSet.getString(2)));
    //get trend log source path
    mdob.setTrendLogSourcePath(nullStringCheck(resultSet.getString(3)));
    //get protocol string
    mdob.setProtocolString(nullStringCheck(resultSet.getString(4)));
    //get source property
    mdob.setSourceProperty(nullStringCheck(resultSet.getString(5)));
    //get trend table id
    mdob.setDataSeriesTable(nullStringCheck(resultSet.getString(6)));
    //get oldest sample timestamp
    mdob.setOldestSampleTime(new Date(resultSet.getTimestamp(7).getTime()));
    //get newest sample timestamp
    mdob.setNewestSampleTime(new Date(resultSet.getTimestamp(8).getTime()));
    //get last sequence number
    mdob.setLastSequenceNumber(resultSet.getInt(9));
    //get record count
    mdob.setRecordCount(resultSet.getInt(10));
    //get tid
    mdob.setTID(resultSet.getInt(11));
    // get last controller system sequence number
    mdob.setLastControllerSequenceNumber(resultSet.getInt(12));
    // get last controller system timestamp
    Timestamp controllerSampleTime = resultSet.getTimestamp(13);
    // Column 13 may be NULL, and it then maps to a null Date instead of raising an error.
    mdob.setLastControllerSampleTime(
        controllerSampleTime == null ? null : new Date(controllerSampleTime.getTime()));

    return mdob;
  }

  /**
   * Maps null to an empty string and returns any other value unchanged, so the bean's string
   * fields are never null.
   */
  private String nullStringCheck(String value) {
    String retString = "";

    if (value == null) {
      return retString;
    } else {
      return value;
    }
  }

}
