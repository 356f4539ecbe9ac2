package com.callazo.green.xdatabase.impl.bridge;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoImpl;
import com.callazo.green.xdatabase.impl.FuncName;
import com.callazo.green.xdatabase.impl.InsertImpl;
import com.callazo.green.xdatabase.impl.QueryImpl;
import com.callazo.green.xdatabase.impl.ResultImpl;
import com.callazo.green.xdatabase.impl.SQLNumberImpl;
import com.callazo.green.xdatabase.impl.SQLTypeCollector;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;
import com.callazo.green.xdatabase.impl.SQLTypeVisitor;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.ConnectionCustomizer;
import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.c3p0.PooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;

/**
 * Provides a common interface for accessing databases.
 */
public abstract class Bridge {
    private final Dialect dialect;
    private final Map<FuncName, String> functionMap;
    protected DatabaseConnectionInfoImpl connInfo;
    private DataSource source;

    /**
     * mapFunctions is called from this constructor, so an override runs before any subclass field
     * is initialized and must use only addFunction.
     */
    public Bridge(Dialect dialect) {
        this.dialect = dialect;
        functionMap = new HashMap<FuncName, String>();
        mapFunctions();
    }

    /**
     * Each template uses $1, $2... as placeholders that getFunctionSQL replaces positionally; a
     * later addFunction for the same name overwrites the earlier template.
     */
    void mapFunctions() {
        addFunction(FuncName.COUNT, "COUNT($1)");
        addFunction(FuncName.MIN, "MIN($1)");
        addFunction(FuncName.MAX, "MAX($1)");
        addFunction(FuncName.AVG, "AVG($1)");
        addFunction(FuncName.ROUND, "ROUND($1)");
        addFunction(FuncName.UPPER, "UPPER($1)");
        addFunction(FuncName.LOWER, "LOWER($1)");
    }

    /**
     * Connect to the specified database with no retries
     *
     * @param connectionInfo the connection info to be used for connection
     * @param dbName         the database name to connect to
     * @throws SQLException if the connection fails
     */
    public void connect(DatabaseConnectionInfoImpl connectionInfo, String dbName) throws SQLException {
        connect(connectionInfo, dbName, -1, -1, false);
    }

    /**
     * Make a connection with retries
     *
     * @param connectionInfo info about the connection details
     * @param dbName         the database name to connect to
     * @param retries        the number of times to retry
     * @param retryDelay     the delay in millis between retries
     * @throws SQLException if the connection fails
     */
    public void connect(DatabaseConnectionInfoImpl connectionInfo, String dbName, int retries, int retryDelay) throws SQLException {
        connect(connectionInfo, dbName, retries, retryDelay, true);
    }

    /**
     * A retries value of -1 leaves the pool's own acquire-retry settings untouched, so the public
     * two-argument connect ignores breakOnFailure.
     */
    private void connect(DatabaseConnectionInfoImpl connectionInfo, String dbName, int retries, int retryDelay, boolean breakOnFailure) throws SQLException {
        // connInfo must be set before createDataSource, which reads the user, password and
        // connect-string tokens from it.
        this.connInfo = connectionInfo;

        // create the data source and store it
        source = createDataSource(dbName, retries, retryDelay, breakOnFailure);

        // get a connection and make sure it works and initialize the bridge for the new connection
        postConnectInit();
    }

    /**
     * Opens and immediately closes one connection so that a bad URL or bad credentials fail inside
     * connect rather than on first use.
     */
    public void postConnectInit() throws SQLException {
        Connection connection = null;
        try {
            connection = getConnection();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Waits at most about one second (10 polls of 100 ms) for busy connections, then destroys the
     * pool regardless; connInfo is cleared even if no source was set.
     */
    public void disconnect() {
        if (source != null) {
            try {
                int count = 0;
                // wait briefly for busy connections to be returned to the pool
                while (((PooledDataSource) source).getNumBusyConnectionsDefaultUser() != 0 && count++ < 10) {
                    Thread.sleep(100L);
                }
            } catch (Exception e) {
                CJProduct.logFault("Error disconnecting a database for " + connInfo.getEnvName(), e);
            }
            try {
                DataSources.destroy(source);
            } catch (SQLException e) {
                // ignore any exceptions
            }
            source = null;
        }
        connInfo = null;
    }

    public boolean isConnected() {
        // we are not connected if source is null
        return source != null;
    }

    public abstract MetadataAccess getMetadataAccess(Connection connection) throws SQLException;

    public void createDatabase(DatabaseConnectionInfoImpl info, String databaseName) throws DatabaseException {
    }

    public void dropDatabase(DatabaseConnectionInfoImpl info, String databaseName) {
    }

    /**
     * Returns the SQL used to read the current value of the result set.
     * By default, this is just the column name.
     *
     * @param node       source of data
     * @param columnName the name of the column
     */
    public String getColumnReadSQL(SQLTypeImpl<?> node, String columnName) {
        return columnName;
    }

    /**
     * Arguments replace $1, $2... in order; extra arguments are ignored and unmatched placeholders
     * stay in the output, e.g. "ROUND($1)" with "x" gives "ROUND(x)".
     */
    public String getFunctionSQL(FuncName name, String... args) {
        String template = functionMap.get(name);
        if (template == null) {
            throw new IllegalArgumentException("Function named '" + name + "' is not defined for the Bridge: " + this.toString());
        }
        int idx = 1;
        for (String arg : args) {
            // String.replace swaps every occurrence, so a template may repeat a placeholder; with
            // ten or more arguments "$1" would also match inside "$10".
            template = template.replace("$" + idx, arg);
            idx++;
        }
        return template;
    }

    void addFunction(FuncName name, String format) {
        functionMap.put(name, format);
    }

    /**
     * The pool holds no connections yet; none is opened until postConnectInit or getConnection
     * asks for one.
     */
    private DataSource createDataSource(String dbName, int retries, int retryDelay, boolean breakOnFailure) throws SQLException {
        ComboPooledDataSource cpds = new ComboPooledDataSource();
        try {
            cpds.setDriverClass(getDriverClass());
        } catch (PropertyVetoException e) {
            throw new SQLException(e.getMessage());
        }
        cpds.setJdbcUrl(getTransformedConnectString(dbName));
        cpds.setUser(connInfo.getUser());
        cpds.setPassword(connInfo.getPasswd());
        // The customizer is named by class, so it must stay public static with a no-argument
        // constructor for the pool to instantiate it.
        cpds.setConnectionCustomizerClassName(MyCustomizer.class.getName());
        if (retries != -1) {
            cpds.setAcquireRetryAttempts(retries);
            cpds.setAcquireRetryDelay(retryDelay);
            cpds.setBreakAfterAcquireFailure(breakOnFailure);
        }
        return cpds;
    }

    /**
     * Gets extra SQL to be appended to a "CREATE TABLE ..." declaration.
     * Default returns "".
     *
     * @return extra SQL for the table declaration
     */
    public String getExtraCreateTableDeclarationSyntax() {
        return "";
    }

    /**
     * Called to perform any preparation before the database is used.
     *
     * @param connection a connection to the database to be prepared
     * @throws SQLException if there is an error preparing the database
     */
    public void prepareDatabase(Connection connection) throws SQLException {
    }

    /**
     * Every checked-out connection is switched to manual commit at READ COMMITTED, so callers must
     * commit or roll back themselves.
     */
    public static class MyCustomizer implements ConnectionCustomizer {
        public void onAcquire(Connection c, String parentDataSourceIdentityToken) throws Exception {
        }

        public void onDestroy(Connection c, String parentDataSourceIdentityToken) throws Exception {
        }

        public void onCheckOut(Connection c, String parentDataSourceIdentityToken) throws Exception {
            c.setAutoCommit(false);
            c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }

        public void onCheckIn(Connection c, String parentDataSourceIdentityToken) throws Exception {
        }
    }

    final String getTransformedConnectString(String dbName) {
        return transformConnectString(dbName, getConnectString());
    }

    final String transformConnectString(String dbName, String connStr) {
        return new ConnectStringTransformer(connInfo, dbName).transform(connStr);
    }

    public abstract String getDisplayName();

    public abstract int getDefaultPort();

    public abstract String getConnectString();

    public abstract String getDriverClass();

    /**
     * A connection info with no host is reported as an embedded database.
     */
    public String toString() {
        String connDesc;
        if (connInfo == null) {
            connDesc = " - not connected";
        } else if (connInfo.getHost() == null) {
            connDesc = " - embedded database";
        } else {
            connDesc = " to " + connInfo.toString();
        }
        return getDisplayName() + connDesc;
    }

    /**
     * The IllegalStateException is not an SQLException, so it passes through the catch unwrapped.
     */
    public Connection getConnection() throws SQLException {
        try {
            if (source == null) {
                throw new IllegalStateException("Must call 'connect()' before calling getConnection");
            }
            return source.getConnection();
        } catch (SQLException e) {
            // initCause keeps the driver's exception as the cause; the cast is needed because
            // initCause returns Throwable.
            throw (SQLException) (new SQLException("Error getting connection for " + connInfo).initCause(e));
        }
    }

    public String getAddForeignKeyConstraintString(String fkName, String[] onColumns, String referedTableName, String[] referedColumns) {
        return dialect.getAddForeignKeyConstraintString(fkName, onColumns, referedTableName, referedColumns, true);
    }

    public String getDropForeignKeyConstraintString(String fkName, String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("alter table ").append(tableName).append(" drop foreign key ").append(fkName);
        return sb.toString();
    }

    public String getDropForeignKeyString() {
        return dialect.getDropForeignKeyString();
    }

    public boolean requiresExplicitDropConstraint() {
        return false;
    }

    //depends on dialect class for details
    public String getTypeName(int jdbcType, int size) {
        try {
            if (size == -1) {
                return dialect.getTypeName(jdbcType);
            } else {
                return dialect.getTypeName(jdbcType, size, 0, 0);
            }
        } catch (HibernateException e) {
            throw new RuntimeException("Failure getting type name for SQL Type " + jdbcType + " size: " + size + " for dialect " + dialect.toString(), e);
        }
    }

    /**
     * Get the end string to be used in a drop table.  The default is an empty string.  Only define this method if the
     * connect string requires something.
     *
     * @return an empty string
     */
    public String getExtraEndDropTableString() {
        return "";
    }

    /**
     * Whether the database truncates rather than rounds when casting to an int.
     */
    public boolean truncatesWhenCastingToInt() {
        return false;
    }

    /**
     * Characters => Strings used for escaping SQL string literals
     */
    private static final char[] escapeChars = {'\''};
    private static final String[] escapeToStrings = {"''"};

    char[] getCharsToEscape() {
        return escapeChars;
    }

    String[] getStringsToEscapeTo() {
        return escapeToStrings;
    }

    /**
     * Formats the string for inclusion in an SQL statement or expression
     *
     * @param val the string to be escaped
     * @return the escaped string
     */
    public String escapeStringLiteral(String val) {
        return '\'' + CJIO.escape(val, getCharsToEscape(), getStringsToEscapeTo()) + '\'';
    }

    public String getStringForBooleanLiteral(boolean value) {
        return (value ? "TRUE" : "FALSE");
    }

    public boolean areBooleansStoredAsNumeric() {
        return false;
    }

    /**
     * Return true if the bridge supports "(BooleanTypeExpression = <literal>)" as supported by SQL-2003
     */
    public boolean supportsBooleanExpressionEquals() {
        return true;
    }

    /**
     * Returns a portion of a column definition to declare the specified column as auto incrementing.
     * This text will be appended to any other column definition information, i.e. data type and/or precision.
     * The return value may be null to indicate that auto incrementing is not supported as part of the column
     * definition.  In this case, see instead {@link #getAddAutoIncrementTableInstructions(com.callazo.green.xdatabase.impl.definition.ColumnDefinition,int)}
     *
     * @param columnDefinition the column to be declared as auto incrementing
     * @return text to append to the column definition or null to indicate other means is required.
     * @see #getAddAutoIncrementTableInstructions(com.callazo.green.xdatabase.impl.definition.ColumnDefinition, int)
     */
    public String getAutoIncrementOnColumnDefinitionText(ColumnDefinition columnDefinition) {
        return null;
    }

    /**
     * Returns SQL to set a column to be auto incrementing on an existing table.  This method will be called when
     * auto incrementing needs to be enabled as a result of DDL which includes auto incrementing as part of the
     * "ADD" portion of an ALTER TABLE statement. If instead, the auto incrementing is to be included in the
     * column definition {@link #getAutoIncrementOnColumnDefinitionText(com.callazo.green.xdatabase.impl.definition.ColumnDefinition)}
     * will be used.
     * <br/><br/>
     * The default implementation returns an empty list.
     *
     * @param columnDefinition specifies the table and column to become auto incrementing
     * @param initialValue     the initial value of the column
     * @return a list of statements to enable auto incrementing
     * @see #getAutoIncrementOnColumnDefinitionText(com.callazo.green.xdatabase.impl.definition.ColumnDefinition)
     */
    public List<String> getAddAutoIncrementTableInstructions(ColumnDefinition columnDefinition, int initialValue) {
        return Collections.emptyList();
    }

    /**
     * Name of the sequence used for auto incrementing the column, or null if none is used.
     */
    public String getSequenceNameForAutoIncrementing(ColumnDefinition columnDefinition) {
        return null;
    }

    /**
     * Name of the trigger used for auto incrementing the column, or null if none is used.
     */
    public String getTriggerNameForAutoIncrementing(ColumnDefinition columnDefinition) {
        return null;
    }

    /**
     * SQL to run after dropping a table with an auto incrementing column, or null if none is needed.
     */
    public String getPostDropAutoIncrementOnTableInstructions(TableDefinition tableDefinition) {
        return null;
    }

    /**
     * Whether generated keys should be explicitly requested when executing an insert.
     */
    public boolean shouldExplicitlyRequestGeneratedKeys() {
        return true;
    }

    /**
     * Returns null when the table has no auto-incrementing column or the driver returned no
     * generated-key row; only the first row is read.
     */
    public Number getAutoIncrementedValueAfterInsert(Connection connection, Statement originalStatement, InsertImpl insertImpl) throws DatabaseException, SQLException {
        TableDefinition tableDefinition = insertImpl.getTableDefinition();
        if (tableDefinition == null || tableDefinition.getAutoIncrementingColumn() == null) {
            return null;
        }

        ResultSet resultSet = originalStatement.getGeneratedKeys();
        if (resultSet == null || !resultSet.next()) {
            return null;
        }

        return extractAutoIncrementValue(tableDefinition.getAutoIncrementingColumn(), resultSet);
    }

    Number extractAutoIncrementValue(ColumnDefinition autoIncrementingColumn, ResultSet resultSet) throws DatabaseException {
        // now extract the value from the result set
        SQLNumberImpl num = new SQLNumberImpl(SQLTypeImpl.Type.COLUMN, autoIncrementingColumn.getSqlType());
        // The key is read from column 1 of the generated-keys result set.
        return num.extractResult(this, resultSet, 1);
    }

    public boolean setBlobUsingBinaryStream() {
        return true;
    }

    public void setBlobToNull(PreparedStatement preparedStatement, int columnIndex) throws SQLException {
        preparedStatement.setNull(columnIndex, Types.BLOB);
    }

    public void declareTableIndexColumnName(StringBuilder buf, ColumnDefinition colDef) {
        buf.append(colDef.getName());
    }

    /**
     * With ignoreCase both sides are wrapped in upper(), giving "(upper(a) = upper(b))"; the node
     * must have at least two children.
     */
    public void handleStringEq(SQLTypeImpl<?> node, SQLTypeVisitor visitor, SQLTypeCollector collector, boolean ignoreCase) throws DatabaseException {
        collector.appendString("(");
        if (ignoreCase) {
            collector.appendString("upper(");
        }
        visitor.visit((SQLTypeImpl<?>) node.getChildren().get(0), collector);
        if (ignoreCase) {
            collector.appendString(")");
        }
        collector.appendString(" = ");
        if (ignoreCase) {
            collector.appendString("upper(");
        }
        visitor.visit((SQLTypeImpl<?>) node.getChildren().get(1), collector);
        if (ignoreCase) {
            collector.appendString(")");
        }
        collector.appendString(")");
    }

    /**
     * ignoreCase is not applied here; the comparison uses the values exactly as visited.
     */
    public void handleStringIn(SQLTypeImpl<?> node, SQLTypeVisitor visitor, SQLTypeCollector collector, boolean ignoreCase) throws DatabaseException {
        SQLTypeImpl<?> child1 = (SQLTypeImpl<?>) node.getChildren().get(0);
        SQLTypeImpl<?> child2 = (SQLTypeImpl<?>) node.getChildren().get(1);
        collector.appendString("(");
        visitor.visit(child1, collector);
        collector.appendString(" IN ");
        visitor.visit(child2, collector);
        collector.appendString(")");
    }

    public Result createResult(QueryImpl query, ResultSet rs) {
        return new ResultImpl(this, query, rs);
    }

    /**
     * The statement is closed even if execution throws.
     */
    static void executeSimpleStatement(Connection con, String sql) throws SQLException {
        Statement stmt = con.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    public DatabaseConnectionInfoImpl getConnInfo() {
        return connInfo;
    }

    public String getIdentityInsertSQL(String tableName, boolean enable) {
        return null;
    }

    /**
     * Gets the preferred strategy when fetching blobs from the ResultSet
     */
    public int getBlobResultSetFetchingStrategy() {
        // Subclasses may return a different strategy number; 1 is the default.
        return 1;
    }

    public boolean isInvalidUsernameOrPasswordException(SQLException e) {
        return false;
    }

    public boolean isInvalidInstanceNameException(SQLException e) {
        return false;
    }

}
