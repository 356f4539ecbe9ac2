/*
 * Abstract base for database-specific JDBC access: it runs plain SQL, prepared statements, commits
 * and rollbacks through a DatabaseConnectionAdapter, and builds dialect SQL strings such as index
 * DDL and casts. Statements come from createStatement, executeQuery or getPreparedStatement and
 * are closed through closeStatement, finishPreparedStatement or a returned statement context. When
 * the connector asks for it, a per-bridge monitor serializes this use across threads: the open and
 * create paths acquire it, and the matching close path releases it. Failed updates and commits
 * roll the connector back before rethrowing. Subclasses supply the type name, column type mapping
 * and availability check, while setters store tuning values, loggers and retry SQL states.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorManagerLogger;
import com.callazo.green.common.SystemLogger;
import com.callazo.green.core.database.DatabaseDefinition.ColumnDefinition;
import com.callazo.green.core.database.DatabaseDefinition.IndexDefinition;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class JdbcBridge {
    private static final CJTrace trace = new CJTrace(JdbcBridge.class);

    protected DatabaseConnectionAdapter bridgeConnector;


    public enum DbAction {
        DB_ACTION_CREATE,
        DB_ACTION_ALTER_COL,
        DB_ACTION_ALTER_ADD
    }

    private final boolean useMonitor = false;
    /**
     * Lock object shared by every connector this bridge serves, so one thread at a time owns the
     * bridge-wide usingThread slot regardless of which connector it passes.
     */
    private final Object monitor = new Object();
    /**
     * Thread that currently owns the monitor, or null when free; read and written only inside
     * synchronized(monitor).
     */
    private Thread usingThread;
    /**
     * Holds either a SQL String or a PreparedStatement, whichever ran last, and is reported
     * through toString by getLatestExcutedStatement.
     */
    private Object lastExecuted;
    /**
     * getType() is called while the object is being constructed, before subclass fields are
     * initialized, so an implementation must not depend on its own fields.
     */
    private final SQLErrorCodes errorCodes = new SQLErrorCodes(getType());
    protected File systemDirectory = null;


    protected int databaseEstablishConnectionTimeout = 60;
    private int databaseReconnectInterval = 60;
    private int databaseReconnectTimeout = 300;
    private int databaseMaxBatchSize = 1000;
    protected CJProperties databaseProperties = null;
    protected String trendDataTableName = "";
    private SystemLogger systemLogger = null;
    private ErrorManagerLogger errorManagerLogger = null;

    //SQL retry state config.
    private Set<String> optionSqlRetryStates = new HashSet<String>();


    public boolean isFailoverReady(Connection conn) {
        return true;
    }

    // Convert a generic data type to the server specific column type string.
    public abstract String convertTypeToDBSpecific(DBDataType type, int length, DbAction action);
    public abstract boolean verifyType(DBDataType type, int length, String colName, int typeConstant);

    public int getMaxStringLength() {
        // The property key is the lowercased type name plus a suffix; if getType() returned
        // "Derby" the key would be "derby.max.stringlength". A missing property yields
        // Integer.MAX_VALUE, which callers see as no limit. databaseProperties must be set first.
        return databaseProperties.getIntProperty(getType().toLowerCase() + ".max.stringlength", Integer.MAX_VALUE);
    }

    int getMaxVarBinarySize() {
        return databaseProperties.getIntProperty(getType().toLowerCase() + ".max.varbinary.size", Integer.MAX_VALUE);
    }

    int getMaxLongStringLength() {
        return databaseProperties.getIntProperty(getType().toLowerCase() + ".max.longstringlength", Integer.MAX_VALUE);
    }

    public String generateColumnToLongCastFunction(@NotNull String columnName){
        // The column name is inserted as given, without quoting; for "ts" the result is CAST(ts AS
        // BIGINT).
        return "CAST(" + columnName + " AS BIGINT)";
    }

    abstract String getType();

    public String getSize(String server) throws SQLException {
        return null;
    }

    public boolean isUseMonitor() {
        return useMonitor;
    }

    public void setupDB(DBType dbType, DBInfo info)  throws SQLException{}



    public List<String> getAdditionalTableStmts(DatabaseDefinition.TableDefinition td){
        return Collections.emptyList();
    }

    // --------------- public functionality exposed above the database bridge ----------------------------------------
    String getFixedConnString(DBInfo info, DBType dbType) {
        return DatabaseProperties.convertConnString(info, dbType);
    }


    public void loginDB(DBType dbType, DBInfo info, boolean asReadOnly) throws SQLException {
        bridgeConnector.loginDB(dbType, info, asReadOnly);
    }

    public void backupDB(DBType dbType, DBInfo info) throws SQLException, DatabaseBackupNotSupportedException {
        // The base bridge supports no backup and throws for every call.
        throw new DatabaseBackupNotSupportedException("Backup of " + info.getType() +  " not supported");
    }


    public void close(DBType dbType) throws SQLException {
        // The DBType argument is ignored; closing releases the cached prepared statements and the
        // connection.
        closeInternal();
    }


    protected void assertNotClosed() throws SQLException {
        assertNotClosed(bridgeConnector);

    }


    void assertNotClosed(DatabaseConnectionAdapter connector) throws SQLException {
        // Checks the live JDBC connection, so it fails once the connection is closed even if the
        // adapter is still referenced.
        if (connector.getConnection().isClosed()) throw new SQLException("Database connector connection is closed");
    }


    protected void closeInternal() throws SQLException {
        if (trace.detail) trace.info("Closing connection");
        // Each cached prepared statement is closed separately, and a failure is only logged so the
        // rest are still closed. The cache is cleared before the connection is closed. No monitor
        // is taken here.
        for (PreparedStatement ps : bridgeConnector.findPreparedStatements()) {
            try {
                ps.close();
            } catch (SQLException ex) {
                if (trace.on) trace.error("Error closing prepared statement: ", ex);
            }
        }
        bridgeConnector.clearPreparedStatements();
        bridgeConnector.getConnection().close();
    }

    public long countRowsInTable(@NotNull String tableName) throws SQLException {
        Statement stmt = null;
        try {
            // executeQuery leaves the statement open and the monitor held; the finally block's
            // closeStatement releases both even if reading the count fails. An empty result
            // returns 0.
            stmt = executeQuery("Select count(1) From " + tableName);
            if (!stmt.getResultSet().next()) return 0;
            return stmt.getResultSet().getLong(1);
        } finally {
            closeStatement(stmt);
        }
    }

    public long countRowsInTable(@NotNull TableDefinition tableDefinition) throws SQLException {
        return countRowsInTable(tableDefinition.getName());
    }


    public PreparedStatement getPreparedStatement(DatabaseConnectionAdapter connector, String sql) throws SQLException {

        // Prepared statements are cached per connector by exact SQL text, so the same string
        // returns the same wrapper. The closed check runs only when a new statement has to be
        // prepared.
        PreparedStatement ps = connector.findPreparedStatement(sql);
        if (ps == null) {
            assertNotClosed(connector);
            ps = new PreparedStatementWrapper(sql, connector.getConnection().prepareStatement(sql));
            connector.addPreparedStatement(sql, ps);
        }

        return ps;
    }


    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return getPreparedStatement(bridgeConnector,sql);
    }


    public int executeUpdate(DatabaseConnectionAdapter connector, PreparedStatement ps) throws SQLException {
        if (trace.detail) trace.info("Executing prepared statement: " + ps);

        // No monitor is taken for prepared updates; a failure rolls back the given connector and
        // then rethrows the original exception.
        lastExecuted = ps;
        try {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            rollback(connector);
            throw ex;
        }
    }

    public int executeUpdate(PreparedStatement ps) throws SQLException {
        return executeUpdate(bridgeConnector,ps);
    }

    public boolean isBatchExecutionSupported(){
        return false;
    }

    public int[] executeBatch(PreparedStatement ps) throws SQLException {
        if (trace.detail) trace.info("Executing prepared statement: " + ps);

        lastExecuted = ps;
        try {
            return ps.executeBatch();
        } catch (SQLException ex) {
            rollback();
            throw ex;
        }
    }


    /**
     * Neither prepared executeQuery overload acquires the monitor; when the connector uses one,
     * assertMonitor requires the calling thread to hold it already. The result set is not returned
     * here and must be read through the statement.
     */
    public void executeQuery(PreparedStatement ps) throws SQLException {
        executeQuery(bridgeConnector, ps);
    }


    public void executeQuery(DatabaseConnectionAdapter connector, PreparedStatement ps) throws SQLException {
        if (trace.detail) trace.info("Executing prepared statement: " + ps);
        assertMonitor(connector);
        lastExecuted = ps;
        ps.executeQuery();
    }


       public JdbcPreparedStatementContext executeQueryPreparedStmt(DatabaseConnectionAdapter connector, PreparedStatement ps) throws SQLException {
        if (trace.detail) trace.info("Executing prepared statement: " + ps);
        assertMonitor(connector);
        lastExecuted = ps;
        // The returned context's close drains and finishes the statement through
        // finishPreparedStatement, which also releases the monitor.
        return new JdbcPreparedStatementContext(ps, ps.executeQuery(), this, connector);
    }


    public int executeUpdate(DatabaseConnectionAdapter connector, String sql) throws SQLException {
        if (trace.detail) trace.info("Executing SQL statement: " + sql);

        lastExecuted = sql;

        assertNotClosed(connector);

        Statement stmt = null;

        try {
            // createStatement takes the monitor. On failure the rollback runs before the finally
            // block releases it, so the rollback still happens under the monitor.
            stmt = createStatement(connector);
            // Base hook that does nothing here; it is set before the update so implementations can
            // track an open transaction, which rollback then reports.
            setInTransaction(true);
            return stmt.executeUpdate(sql);
        } catch (SQLException ex) {
            rollback(connector);
            throw ex;
        } finally {
            closeStatement(connector, stmt);
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        return executeUpdate(bridgeConnector,sql);
    }


    /**
     * Drops table if it exists, does not include db name in query
     * @param tableName name of table
     * @throws SQLException
     */
    public void deleteTable(String tableName) throws SQLException {
        DatabaseMetaData dbmd = null;
        ResultSet rs = null;
        Boolean deleteTable = false;
        try {
            dbmd = getMetaData();
            // Table existence is checked first through the metadata table list, with tableName
            // used as a name pattern under any catalog and schema. DROP runs only when a row comes
            // back, so a missing table is not an error.
            rs = dbmd.getTables(null, null, tableName, null);
            if (rs.next()) deleteTable = true;
        } finally {
            if (rs != null) rs.close();
            closeMetaData(dbmd);
        }

        if (deleteTable) {
            String stmtDrop = "DROP TABLE " + tableName;
            executeUpdate(stmtDrop);
        }
    }


    protected void setInTransaction(boolean value) {
    }


    public int executeUpdateNow(String sql) throws SQLException {
        return executeUpdateNow(getBridgeConnector(), sql);
    }


    /**
     * Follows the same sequence as executeUpdate(connector, sql): take the monitor through
     * createStatement, mark the transaction, run the update, roll back on failure, and close in
     * finally.
     */
    public int executeUpdateNow(@NotNull DatabaseConnectionAdapter connector, String sql) throws SQLException {
        if (trace.detail) trace.info("Executing SQL statement: " + sql);
        lastExecuted = sql;

        assertNotClosed(connector);
        Statement stmt = null;
        try {
            stmt = createStatement(connector);
            setInTransaction(true);
            return stmt.executeUpdate(sql);
        } catch (SQLException ex) {
            rollback(connector);
            throw ex;
        } finally {
            closeStatement(connector, stmt);
        }
    }

    public Statement executeQuery(String sql) throws SQLException {
        return executeQuery(sql, 0);
    }

    public Statement executeQuery(DatabaseConnectionAdapter connector, String sql) throws SQLException {
        return executeQuery(connector, sql, 0);
    }


 /**
  * Pairs a statement with its result set so try-with-resources closes both; the result set is
  * closed first, then the statement goes back through the bridge.
  */
 public static class JdbcStatementContext implements AutoCloseable{
        protected final Statement statement;
        protected final ResultSet resultSet;
        protected final JdbcBridge bridge;
        protected final DatabaseConnectionAdapter connector;

        public JdbcStatementContext(){
            // Builds an empty context with every field null.
            this(null, null,null,null);
        }

        public JdbcStatementContext(Statement statement, ResultSet resultSet, JdbcBridge bridge, DatabaseConnectionAdapter connector){
            this.resultSet = resultSet;
            this.statement = statement;
            this.bridge = bridge;
            this.connector = connector;
        }

        public Statement getStatement(){
            return statement;
        }

        public ResultSet getResultSet(){
            return resultSet;
        }

        @Override
        public void close() throws SQLException {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } finally {
                // Runs even if closing the result set throws, so the monitor taken when the
                // statement was created is still released.
                bridge.closeStatement(connector, statement);
            }
        }
    }
    
    /**
     * Inner class tied to a bridge instance; closing finishes the prepared statement instead of
     * closing it as a plain statement.
     */
    public class JdbcPreparedStatementContext extends JdbcStatementContext{

        public JdbcPreparedStatementContext(PreparedStatement statement, ResultSet resultSet, @NotNull JdbcBridge bridge, @NotNull DatabaseConnectionAdapter connector) {
            super(statement, resultSet, bridge, connector);
        }

        @Override
        public void close() throws SQLException {
            try{
                if (resultSet != null) {
                    resultSet.close();
                }
            } finally {
                // finishPreparedStatement drains further results, hands the statement back to the
                // connector and releases the monitor.
                bridge.finishPreparedStatement(connector, (PreparedStatement)statement);
            }       
            
        }
    }
    
    public JdbcStatementContext executeQueryString(DatabaseConnectionAdapter connector, String sql) throws SQLException {
        return executeQueryString(connector, sql, 0);
    }  
 
    protected JdbcStatementContext executeQueryString(DatabaseConnectionAdapter connector, String sql, int fetchSize) throws SQLException {
        if (trace.detail) trace.info("Executing SQL statement: " + sql);
        lastExecuted = sql;

        assertNotClosed(connector);

        Statement stmt = createStatement(connector);
        ResultSet rs;
        try {
            // A fetch size of 0 leaves the driver default in place; any other value is passed to
            // setFetchSize before the query runs.
            if (fetchSize != 0) {
                stmt.setFetchSize(fetchSize);
            }

            rs = stmt.executeQuery(sql);
        } catch (SQLException | RuntimeException | Error ex) {
            closeStatement(connector, stmt);
            throw ex;
        }

        // The statement stays open; closing the returned context closes it and releases the monitor.
        return new JdbcStatementContext(stmt, rs,this, connector);            

    }
    
    protected Statement executeQuery(DatabaseConnectionAdapter connector, String sql, int fetchSize) throws SQLException {
        if (trace.detail) trace.info("Executing SQL statement: " + sql);
        lastExecuted = sql;
        assertNotClosed(connector);

        // Takes the monitor; on success it stays held until the caller passes the returned
        // statement to closeStatement.
        Statement stmt = createStatement(connector);
        try {
            if (fetchSize != 0) {
                stmt.setFetchSize(fetchSize);
            }

            stmt.executeQuery(sql);
        } catch (SQLException | RuntimeException | Error ex) {
            closeStatement(connector, stmt);
            throw ex;
        }

        // The statement stays open; the caller closes it with closeStatement.
        return stmt;

    }
    

    protected Statement executeQuery(String sql, int fetchSize) throws SQLException {
        return executeQuery(bridgeConnector, sql, fetchSize);
    }


    Statement createStatement(DatabaseConnectionAdapter connector) throws SQLException {
        acquireMonitor(connector); // released here on failure, otherwise by closeStatement.

        try {
            assertNotClosed(connector);

            // The statement is created directly on the connection and is not cached, unlike
            // prepared statements.
            return connector.getConnection().createStatement();
        } catch (SQLException | RuntimeException | Error ex) {
            releaseMonitor(connector);
            throw ex;
        }
    }

    public Statement createStatement() throws SQLException {
        return createStatement(bridgeConnector);
    }

    public void closeStatement(DatabaseConnectionAdapter connector, Statement stmt) {
        // A null statement is skipped without releasing the monitor. Otherwise assertMonitor first
        // requires the calling thread to own it.
        if (stmt != null) {
            assertMonitor(connector);

             try {
                stmt.close();
            } catch (SQLException ex) {
                if (trace.on) trace.error("Statement.close() threw an exception!! ", ex);
            } finally {
                // Released even when close throws, and close errors are only logged, so callers
                // never see an exception from this method.
                releaseMonitor(connector);
            }
        }
    }

    public void closeStatement(Statement stmt) {
        closeStatement(bridgeConnector, stmt);
    }

    public void finishPreparedStatement(PreparedStatement ps) {
        finishPreparedStatement(bridgeConnector, ps);
    }

    /**
     * Every exception here, including a failed monitor assertion, is caught and logged, so
     * finishing never throws.
     */
    public void finishPreparedStatement(DatabaseConnectionAdapter connector, PreparedStatement ps) {
        try {
            if (ps != null) {
                assertMonitor(connector);
                try {
                    while (ps.getMoreResults());
                } finally {
                    // The statement is returned to the connector rather than closed here, and the
                    // monitor is released even if draining failed.
                    connector.closeStatement(ps);
                    releaseMonitor(connector);
                }
            }
        } catch (Exception ex) {
            if (trace.on) trace.error("Statement.close() threw an exception!! ", ex);
        }
    }



    public void commit() throws SQLException {
        commit(bridgeConnector);
    }


    public void commit(DatabaseConnectionAdapter connector) throws SQLException {
        // Takes the monitor itself, so with a monitored connector the calling thread must not
        // already hold it, because acquisition is not reentrant.
        acquireMonitor(connector);

        try {
            if (trace.detail) trace.info("Committing changes");
            try {
                connector.getConnection().commit();
            } catch (SQLException ex) {
                // A failed commit is rolled back and the original exception is rethrown; the
                // finally block still clears the transaction flag and releases the monitor.
                rollback(connector);
                throw ex;
            }
        } finally {
            setInTransaction(false);
            releaseMonitor(connector);
        }
    }


    public void acquireMonitorAndRollback() {
        acquireMonitorAndRollback(bridgeConnector);
    }


    public void acquireMonitorAndRollback(DatabaseConnectionAdapter connector) {
    }

    public void rollback() {
        rollback(bridgeConnector);
    }


    public void rollback(DatabaseConnectionAdapter connector) {
        if (trace.detail) trace.info("Rolling back changes");

        try {
            if (isInTransaction()) {
                // isInTransaction is always false in this class, so this stack trace is logged
                // only by implementations that report a transaction.
                if (trace.on) trace.error("About to rollback while in transaction.  Call stack:\r\n" +
                    CJIO.traceToString(new Throwable()));
            }

            // A closed connection is skipped. Rollback errors are logged as faults and swallowed,
            // so rollback never throws SQLException to the update paths that call it.
            if (!connector.getConnection().isClosed()) {
                connector.getConnection().rollback();
            }
        } catch (SQLException ex) {
            CJProduct.logFault("Exception during rollback, attempting to continue.  Reason: ", ex);
        }
    }

    protected boolean isInTransaction() {
        return false;
    }


    public final DatabaseException convertException(SQLException ex) {
        return convertException("", ex);
    }


    public final DatabaseException convertException(String prefixMsg, SQLException ex) {
        if (trace.general)
            trace.info("Encountered SQL Error (for " + getType() + ") .  Exception: ", ex);


        // With prefix "Load: ", SQL state 42S02 and message "no table", the result is "Load:
        // SQLError '42S02' no table". A null SQL state appears as 'null'.
        String fullMsg = prefixMsg + "SQLError '" + ex.getSQLState() + "' " + ex.getMessage();
        return new DatabaseException(fullMsg, ex);
    }


    protected String getErrorCodeString(SQLException ex) {
        return ex.getSQLState();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return getMetaData(getBridgeConnector());
    }


    public DatabaseMetaData getMetaData(DatabaseConnectionAdapter connector) throws SQLException {
        // The monitor is released only on failure; after a successful call it stays held, and
        // closeMetaData does nothing in this class.
        acquireMonitor(connector);
        try {
            return connector.getConnection().getMetaData();
        } catch (SQLException | Error | RuntimeException ex) {
            releaseMonitor(connector);
            throw ex;
        }
    }

    public void closeMetaData(DatabaseConnectionAdapter connector, DatabaseMetaData dmd) {
    }

    public void closeMetaData(DatabaseMetaData dmd) {
        closeMetaData(bridgeConnector, dmd);
    }


    public void closeResultSet(ResultSet rs) {
        try {
            if (rs != null)
                rs.close();
        } catch (SQLException ex) {
            if (trace.on) trace.error("ResultSet.close() threw an exception!! ", ex);
        }
    }


    public boolean usesDatabaseLocking() {
        return true;
    }


    public String setLimitOnSelect(String sql, int count) {
        if (trace.general) trace.info("Database does not support limiting rows returned by select.");
        return sql;
    }


    /**
     * For table T, index IX and columns a and b, the result is "create index IX on T (a,b)", or
     * "alter table T add primary key (a,b)" when isPrimaryKey is set and the index name is unused.
     * An index with no columns yields null.
     */
    public String getCreateIndexString(TableDefinition td, IndexDefinition indexDef, boolean isPrimaryKey) {
        List<ColumnDefinition> cols = indexDef.getColumns();
        if (!cols.isEmpty()) {
            StringBuilder buff = new StringBuilder();

            if (isPrimaryKey) {
                buff.append("alter table ").append(td.getName()).
                    append(" add primary key (");
            } else {
                buff.append("create index ").append(indexDef.getName()).
                    append(" on ").append(td.getName()).
                    append(" (");
            }

            for (Iterator<ColumnDefinition> it = cols.iterator(); it.hasNext(); ) {
                ColumnDefinition col = it.next();

                String colName = col.getName();
                buff.append(colName);

                if (it.hasNext()) {
                    buff.append(",");
                }
            }

            buff.append(")");
            return buff.toString();
        } else {
            return null;
        }
    }


    public String getDropIndexString(TableDefinition td, String indexName, boolean isPrimaryKey){
        // For table T and index IX, the result is "alter table T drop constraint IX" for a primary
        // key and "drop index T.IX" otherwise.
        if (isPrimaryKey) return "alter table " + td.getName() + " drop constraint " + indexName;
        return "drop index " + td.getName() + "." + indexName;
    }


    public String getLongString(ResultSet rs, int index) throws SQLException {
        return rs.getString(index);
    }


    public void setLongString(PreparedStatement ps, int index, String value) throws SQLException {
        ps.setString(index, value);
    }


    /**
     * Binds a value given as text according to its type. A malformed number throws
     * NumberFormatException, and any boolean text other than "true" in any case binds false.
     */
    public void setValue(PreparedStatement ps, int index, DBDataType type, String value) throws SQLException {
        switch (type) {
            case LONG:
                ps.setLong(index, Long.parseLong(value));
                break;
            case INTEGER:
                ps.setInt(index, Integer.parseInt(value));
                break;
            case SHORT:
                ps.setShort(index, Short.parseShort(value));
                break;
            case STRING:
            case LONGSTRING:
                ps.setString(index, value);
                break;
            case TIMESTAMP:
                // Timestamp.valueOf requires yyyy-mm-dd hh:mm:ss with optional fractional seconds,
                // so the stored escape format is converted to that text first.
                ps.setTimestamp(index, Timestamp.valueOf(JdbcUtils.fromTsEscapeFormatAsString(value)));
                break;
            case BOOLEAN:
                ps.setBoolean(index, Boolean.valueOf(value));
                break;
            case BLOB:
                throw new CJRuntimeException("Unknown type " + type);
            default:
                throw new CJRuntimeException("Unknown type " + type);
        }
    }


    public String getLatestExcutedStatement(){
        return (lastExecuted==null?null:lastExecuted.toString());
    }

    /**
     * The single quote here sits at the same index as its doubled form in dbStringList; the two
     * arrays are passed together to CJIO.escape.
     */
    private static final char[] dbCharList = new char[]{'\''};
    private static final String[] dbStringList = {"''"};
    protected String escapeDbSpecific(String s) {
        return CJIO.escape(s, dbCharList, dbStringList);
    }

    /**
     * Plain flag that is only set and read through its accessors; this class takes no action based
     * on it.
     */
    private boolean lockAcquired;

    public boolean getLockAcquired() {
        return lockAcquired;
    }

    public void setLockAcquired(boolean b) {
        lockAcquired = b;
    }

    public abstract boolean isDatabaseAvailable(SQLException ex);

    public void setSystemDirectory(File systemDirectory){
        this.systemDirectory = systemDirectory;
    }

    public void setDataConnectionRetryStates(String unparsedRetryList){
        // Entries are kept exactly as split, with no trimming, and calls accumulate into the set.
        // For "08001, 08S01" the second entry is " 08S01" with a leading space, so matches must be
        // exact.
        String[] splitList = unparsedRetryList.split(",");
        optionSqlRetryStates.addAll(Arrays.asList(splitList));
    }

    public boolean isOptionalRetryState(SQLException e){
        String sqlState = e.getSQLState();
        // "RETRY" in any letter case is always retryable. Other states must appear in the
        // configured set, and a null state never matches because split never produces null.
        if ("RETRY".equalsIgnoreCase(sqlState)){
            return true;
        }else{
            return optionSqlRetryStates.contains(sqlState);
        }

    }

    // -----------------------------------Internal access API's for determining database specific
    //                                    additional schema configuration.

    public boolean isAlterColumnSupported(){
        // instanceof also accepts subclasses of the listed bridges; only these five families
        // report ALTER COLUMN support.
        return (   (this instanceof SQLServerBridge)
                || (this instanceof SQLServerWithSSLBridge)
                || (this instanceof SQLServerExpressBridge)
                || (this instanceof PostgreSQLBridge)
                || (this instanceof DerbyBridge));
    }

    public boolean isIndexHintNeeded(){
        // Only the three SQL Server bridge families, including their subclasses, report needing
        // index hints.
        return ((this instanceof SQLServerBridge) || (this instanceof SQLServerWithSSLBridge) || (this instanceof SQLServerExpressBridge));
    }

    // -----------------------------------System runtime data connection configuration values.
    public void setDatabaseEstablishConnectionTimeout(int databaseEstablishConnectionTimeout){
        this.databaseEstablishConnectionTimeout = databaseEstablishConnectionTimeout;
    }

    public int getDatabaseEstablishConnectionTimeout(){
        return this.databaseEstablishConnectionTimeout;
    }

    public void setDatabaseReconnectInterval(int databaseReconnectInterval){
        this.databaseReconnectInterval = databaseReconnectInterval;
    }

    public int getDatabaseReconnectInterval(){
        return this.databaseReconnectInterval;
    }

    public void setDatabaseReconnectTimeout(int databaseReconnectTimeout){
        this.databaseReconnectTimeout = databaseReconnectTimeout;
    }

    public int getDatabaseReconnectTimeout(){
        return this.databaseReconnectTimeout;
    }

    /**
     * Stored here with no reader in this class; 1000 is the value until a setter changes it.
     */
    public void setDatabaseMaxBatchSize(int databaseMaxBatchSize){
        this.databaseMaxBatchSize = databaseMaxBatchSize;
    }

    public void setDatabaseProperties(CJProperties databaseProperties){
        this.databaseProperties = databaseProperties;
    }

    public void setTrendDataTableName(String trendDataTableName){
        this.trendDataTableName = trendDataTableName;
    }

    public void setSystemLogger(SystemLogger systemLogger) {
        this.systemLogger = systemLogger;
    }

    public SystemLogger getSystemLogger() {
        return systemLogger;
    }


    public void setErrorManagerLogger(ErrorManagerLogger errorManagerLogger){
        this.errorManagerLogger = errorManagerLogger;
    }

    public void setConnectionAdapter(DatabaseConnectionAdapter connectionAdapter){
        this.bridgeConnector = connectionAdapter;
    }

    public DatabaseConnectionAdapter getBridgeConnector(){
        return bridgeConnector;
    }

    public ErrorManagerLogger getErrorManagerLogger(){
        return errorManagerLogger;
    }


    // Methods for internal testing/debug. Not meant for production use.
    public void ztest_close() throws SQLException {
        closeInternal();
    }

    public boolean ztest_connectionEstablished(String sql){
        // A closed connection or a failing isClosed check counts as not established. The probe
        // query runs on its own statement, outside the monitor and the statement cache.
        try {
            if (bridgeConnector.getConnection().isClosed()) {
                return false;
            }
        } catch (SQLException ex) {
            return false;
        }

        Statement stmt = null;
        try {
            stmt = bridgeConnector.getConnection().createStatement();
            stmt.executeQuery(sql);
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            try {
                // Close failures are ignored so that only the query's own outcome decides the
                // result.
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
            }
        }
    }

    // ------------------------------- Monitor serializing use of a connector across threads, when the connector asks for it.
    protected void acquireMonitor() {
        acquireMonitor(bridgeConnector);
    }

    protected void acquireMonitor(DatabaseConnectionAdapter connector){
        if (trace.verbose) trace.info(Thread.currentThread().getName() + " asking to acquire for connector " + connector );
        // Connectors that do not ask for the monitor skip all locking, and the matching assert and
        // release calls also return early for them.
        if (!connector.isUseMonitor()) return;
        synchronized (monitor){
            if (usingThread == null) {
                usingThread = Thread.currentThread();
                if (trace.verbose) trace.info(usingThread.getName() + " got the monitor for connector " + connector );
            } else if (usingThread == Thread.currentThread()) {
                // The monitor is not reentrant: a thread that already owns it and asks again gets
                // an exception instead of deadlocking on itself.
                CJRuntimeException ex = new CJRuntimeException("ODBC database monitor not reentrant");
                if (trace.on) trace.error("Exception in Acquire Lock: ", ex);
                throw ex;
            } else {
                try {
                    if (trace.verbose) trace.info(usingThread.getName() + " has JDBCBridge Monitor forcing current thread to wait");
                    // notifyAll wakes every waiter, so each one re-checks usingThread and waits
                    // again unless the slot is free, ensuring only one thread takes it.
                    while (usingThread != null) {
                        monitor.wait();
                    }
                    usingThread = Thread.currentThread();
                } catch (InterruptedException ex) {
                    // Interruption while waiting becomes a runtime exception, and the thread ends
                    // without owning the monitor.
                    CJRuntimeException ex2 = new CJRuntimeException("thread interrupted while waiting on ODBC database monitor");
                    if (trace.on) trace.error("Exception in Acquire Lock: ", ex2);
                    throw ex2;
                }
            }
        }
    }

    protected void assertMonitor() {
        assertMonitor(bridgeConnector);
    }

    protected void assertMonitor(DatabaseConnectionAdapter connector) {
        if (!connector.isUseMonitor()) return;
        synchronized (monitor) {
            // Passes only when the calling thread is the current owner; a free monitor and one
            // owned by another thread both throw.
            if (usingThread == null) {
                CJRuntimeException ex = new CJRuntimeException("ODBC database monitor not acquired");
                if (trace.on) trace.error("Exception in Assert Lock: ", ex);
                throw ex;
            } else if (usingThread != Thread.currentThread()) {
                CJRuntimeException ex = new CJRuntimeException("ODBC database monitor cannot be released by different thread");
                if (trace.on) trace.error("Exception in Assert Lock: ", ex);
                throw ex;
            }
        }
    }

    protected void releaseMonitor() {
        releaseMonitor(bridgeConnector);
    }

    protected void releaseMonitor(DatabaseConnectionAdapter connector){
        if (trace.verbose) trace.info(Thread.currentThread().getName() + " releasing monitor with connector " + connector );
        if (!connector.isUseMonitor()) return;
        synchronized (monitor) {
            // Ownership is cleared without checking which thread calls, so callers keep to the
            // acquire and release pairing; all waiters are then woken to compete for the slot.
            usingThread = null;
            monitor.notifyAll();
        }
    }
}
