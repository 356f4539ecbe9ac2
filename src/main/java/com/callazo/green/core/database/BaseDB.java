/*
 * Manages one typed relational database through a JdbcBridge: it creates the schema from a
 * DatabaseDefinition, opens and closes connections, checks that the live schema matches the
 * definition, upgrades it, and keeps a single-row VERSION table and an optional CJ_LOCK table.
 * create or open must run first, since they build the bridge that nearly every other method
 * dereferences; create also drops and rebuilds the defined tables and then closes its connection.
 * Schema work goes through DatabaseMetaData lookups, while DDL strings are assembled here and
 * executed by the bridge, with SQLExceptions turned into DatabaseExceptions by
 * bridge.convertException. Nested producer and consumer classes copy table rows between databases
 * for replication, committing in batches.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.DBLock;
import com.callazo.green.core.data.DatabaseLockedException;
import com.callazo.green.core.database.DatabaseDefinition.AllowNulls;
import com.callazo.green.core.database.DatabaseDefinition.ColumnDefinition;
import com.callazo.green.core.database.DatabaseDefinition.ForeignKeyConstraint;
import com.callazo.green.core.database.DatabaseDefinition.IndexDefinition;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;
import com.callazo.green.core.database.replicate.BaseReplicationConsumer;
import com.callazo.green.core.database.replicate.BaseReplicationProducer;
import com.callazo.green.core.database.replicate.ColumnData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.core.database.BaseDB.PropertyResultSetType.Columns;
import static com.callazo.green.core.database.BaseDB.PropertyResultSetType.Indices;
import static com.callazo.green.core.database.DBDataType.LONG;
import static com.callazo.green.core.database.DBDataType.STRING;
import static com.callazo.green.core.database.DatabaseDefinition.PrimaryKey.FALSE;
import static com.callazo.green.core.database.JdbcBridge.DbAction.DB_ACTION_ALTER_ADD;
import static com.callazo.green.core.database.JdbcBridge.DbAction.DB_ACTION_ALTER_COL;
import static com.callazo.green.core.database.JdbcBridge.DbAction.DB_ACTION_CREATE;

/**
 * Abstract base; each instance serves one DBType and owns the bridge it builds on create or open.
 */
public abstract class BaseDB
{
    /**
     * Each log call checks a level flag (on, general, detail, verbose) first, so message strings
     * are only built when that level is enabled.
     */
    private static final CJTrace trace = new CJTrace(BaseDB.class);

    /**
     * Returned by getStringParts for a null value; one shared zero-length array avoids allocating
     * on every call.
     */
    private static final String[] EMPTY_STRING_PARTS = new String[0];

    /**
     * Definition of the VERSION table, shared by all instances and added to every definition by
     * the constructor.
     */
    protected static final TableDefinition versionTD = new TableDefinition("VERSION");
    static {
        versionTD.addColumn("VERSION_ID_", FALSE, STRING, 20, AllowNulls.FALSE);
        versionTD.addColumn("PRODUCT_KEY_", FALSE, STRING, 10, AllowNulls.TRUE);
        versionTD.addColumn("PRODUCT_NAME_", FALSE, STRING, 50, AllowNulls.TRUE);
        versionTD.addColumn("PRODUCT_VERSION_", FALSE, STRING, 20, AllowNulls.TRUE);
        versionTD.addColumn("FAMILY_KEY_", FALSE, STRING, 10, AllowNulls.TRUE);
        // Seeds the single row that getFromVersionTableHelper reads and setVersion updates without
        // a WHERE clause; VERSION_ID_ starts as a single space until setVersion fills it.
        versionTD.addExtraStmt("Insert Into VERSION (VERSION_ID_) values (' ')");
    }

    /**
     * CJ_LOCK records who holds the database lock; it is created, dropped, column-verified and
     * counted only when the bridge reports usesDatabaseLocking.
     */
    protected static final TableDefinition lockTD = new TableDefinition("CJ_LOCK");
    static {
        lockTD.addColumn("RUNMODE_",  FALSE, STRING, 20, AllowNulls.FALSE);
        lockTD.addColumn("SYSTEM_ID_", FALSE, STRING, 50, AllowNulls.FALSE);
        // LOCK_TIME_ stores System.currentTimeMillis from lock(); the size of -1 is passed on for
        // the LONG type, whose conversion the bridge handles.
        lockTD.addColumn("LOCK_TIME_",  FALSE, LONG, -1, AllowNulls.TRUE);
    }

    /**
     * Replaced on each create or open call by a fresh bridge from the factory; null until then
     * unless setBridge is used, and close does not clear it.
     */
    protected JdbcBridge bridge;

    /**
     * Named after the DBType; the tables it lists, in their order, drive createTables, dropTables,
     * verify, getStats and upgradeDatabase.
     */
    protected DatabaseDefinition dbDefinition;

    private JdbcBridgeFactory jdbcBridgeFactory;
    private DBType type;
    /**
     * In-memory copy of the lock this instance inserted or last read in lock(); verifyLock
     * compares it with the row currently in CJ_LOCK.
     */
    private DBLock lock;
    /**
     * Connection settings passed to the latest create or open call.
     */
    private DBInfo dbInfo;

    /**
     * VERSION and CJ_LOCK are added before anything else, so every database built on this class
     * has both in its definition.
     */
    protected BaseDB(DBType type, @NotNull JdbcBridgeFactory jdbcBridgeFactory)
    {
        this.type = type;
        dbDefinition = new DatabaseDefinition(type.toString());
        dbDefinition.addTable(versionTD);
        dbDefinition.addTable(lockTD);

        this.jdbcBridgeFactory = jdbcBridgeFactory;
    }

    public String getName() { return type.toString(); }

    public String getBridgeType() { return bridge.getType(); }

    public JdbcBridge getBridge() { return bridge; }

    public void setBridge(JdbcBridge bridge) { this.bridge = bridge; }

    public DBInfo getDbInfo() { return dbInfo; }

    public void rollback(){
        bridge.rollback();
    }

    /**
     * Builds a new bridge, sets up and logs into the database with write access, drops and
     * recreates the defined tables, and closes the connector afterwards. A DatabaseException from
     * createTables passes through unchanged, while SQLExceptions from setup or login are traced
     * and converted with a login message.
     */
    public void create( DBInfo dbInfo ) throws DatabaseException
    {
        if (trace.verbose) trace.info("Entering create() method");

        this.dbInfo = dbInfo;

        // Each create replaces the bridge with a new one from the factory, tied to these settings
        // and this type.
        bridge = jdbcBridgeFactory.createBridge(dbInfo, type);

        try
        {
            bridge.setupDB(type, dbInfo);
            bridge.loginDB(type, dbInfo, false);
            try
            {
                createTables();
            }
            finally
            {
                // Runs even when createTables throws, so create leaves the connector closed either
                // way; further use of the database goes through open.
                bridge.getBridgeConnector().close(type);
            }
        }
        catch (SQLException e)
        {
            String msg = "Error logging into " + type +" database: ";
            if (trace.on) trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }

        if (trace.verbose) trace.info("Exiting create() method");
    }

    /**
     * Shortcut that opens with write access; final so subclasses change behaviour only through the
     * two-argument form.
     */
    final public void open( DBInfo dbInfo ) throws DatabaseException {
        open(dbInfo, false);
    }

    /**
     * Unlike create, this only logs in; the schema is neither created nor checked here, which
     * verify and upgradeDatabase do separately.
     */
    public void open( DBInfo dbInfo, boolean readonly ) throws DatabaseException
    {
        if (trace.verbose) trace.info("Entering open() method");

        this.dbInfo = dbInfo;

        bridge = jdbcBridgeFactory.createBridge(dbInfo, type);

        try
        {
            // readonly is handed to the bridge, which decides what a read-only login means for its
            // database.
            bridge.loginDB(type, dbInfo, readonly);
        }
        catch (SQLException e)
        {
            String msg = "Error logging into " + type + " database: ";
            if (trace.on) trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }

         if (trace.verbose) trace.info("Exiting open() method");
    }

    /**
     * Delegates to the bridge with the given settings, which need not be the ones the database was
     * opened with; the SQLException is converted without an extra message.
     */
    public void backup(DBInfo dbInfo) throws DatabaseException
    {
        try {
            bridge.backupDB(type, dbInfo);
        } catch (SQLException e) {
            throw bridge.convertException(e);
        }
    }

    /**
     * Runs one statement and commits it at once, so each call is its own transaction.
     */
    public void executeUpdate(String sql) throws DatabaseException
    {
        try {
            bridge.executeUpdate(sql);
            bridge.commit();
        } catch (SQLException e) {
            throw bridge.convertException(e);
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no rows
     * or that value is SQL NULL; the statement is closed in the finally block before the value
     * reaches the caller.
     */
    public String executeSimpleStringResultQuery(String sql) throws DatabaseException {
        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                return rs.next() ? rs.getString(1) : null;
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch (SQLException e) {
            throw bridge.convertException(e);
        }
    }

    /**
     * Reestablishes the db connection if needed, testing it with a select on the VERSION table.
     * @throws DatabaseException If an SQLException occurs while trying to re-establish the connection.
     * @return true if the connection has been re-established.
     */
    public boolean reestablishConnectionIfNeeded() throws DatabaseException {
        // Uses the bridge's current connector for the check.
        return reestablishConnectionIfNeeded(bridge.getBridgeConnector(),
                new Exception("Dummy exception created to call alternate signature"));
    }

    /**
     * Reestablishes the db connection if needed, testing it with a select on the VERSION table.
     * @param e  the exception which triggered the need to reconnect. Written to the trace.
     * @throws DatabaseException If an SQLException occurs while trying to re-establish the connection.
     * @return true if the connection has been re-established.
     */
    public boolean reestablishConnectionIfNeeded( Exception e ) throws DatabaseException
    {
        return reestablishConnectionIfNeeded(bridge.getBridgeConnector(), e);
    }

    /**
     * Tries to reestablish the connection and read from the version table. Logs the root cause to the trace.
     * @param rootCause  the exception which triggered the need to reconnect. Written to the trace.
     * @throws DatabaseException If an SQLException occurs while trying to re-establish the connection.
     * @return true if the connection has been successfully re-established.
     */
    public boolean reestablishConnectionIfNeeded( DatabaseConnectionAdapter connector, Exception rootCause )
            throws DatabaseException
    {
        // Clears the thread's interrupted status before reconnecting.
        if (Thread.interrupted()) trace.error("reestablishConnectionIfNeeded cleared thread interrupted status");

        // The dump is written before the reconnection attempt, so the cause reaches the trace even
        // if reconnecting throws.
        dumpRootCause(connector, rootCause);

        // VERSION serves as the probe table because the constructor puts it in every definition.
        final String sql = "Select VERSION_ID_ From VERSION";
        try {
            // The connector decides whether the connection is broken and reconnects; true means a
            // new connection is in place, and callers such as setVersion, unlock, getLock and
            // getInfo then retry their whole operation.
            return connector.reestablishConnectionIfNeeded(type, sql);
        }
        catch (SQLException e) {
         	String msg = "Unable to reestablish " + type +" database connection: ";
            if (trace.on) trace.error( msg, e );
            throw bridge.convertException( msg, e);
        }
    }

    /**
     * Logs the root cause and the connector's toString().
     * @param connector  use the connectors toString()
     * @param rootCause  the exception which triggered the need to reconnect. Written to the trace.
     */
    private void dumpRootCause( DatabaseConnectionAdapter connector, Exception rootCause )
    {
        // The whole dump, including the calls on the connector, is skipped when tracing is off.
        if (trace.on)
        {
            final String newline = "\n";
                StringBuilder msg = new StringBuilder();
                msg.append("*********Start***************\n");
                msg.append(Thread.currentThread().getName());
                msg.append(newline);
                msg.append( CJIO.traceToString(rootCause) );

                try{
                    msg.append( "connector only to string = ");
                    msg.append( connector.toString() );
                    msg.append(newline);
                    msg.append( "connectors to string = ");
                    Connection connection = connector.getConnection();
                    // A closed connection is reported as Closed instead of by its toString.
                    msg.append( connection.isClosed() ? "Closed" : connection.toString() );
                    msg.append(newline);
                }
                catch (SQLException e1) {
                    // If isClosed fails with an SQLException the dump reports no connection and is
                    // still finished and logged.
                    msg.append("no connection\n");
                }
                catch ( NullPointerException e1 ) {
                    // The connection may not have been acquired yet.
                    msg.append("The toString() failed in the jdbc connection class. Returned a NPE.\n");
                }

                msg.append("********* End ***************\n");
                trace.error( msg.toString() );
            }
    }

    public void close() {
        // Does nothing if neither create, open nor setBridge has supplied a bridge.
        if (bridge != null) {
            try {
                // Removing through the values view of the factory's map removes one entry mapped
                // to this bridge before its connector is closed; close errors are traced and not
                // rethrown.
                jdbcBridgeFactory.getBridgeMap().values().remove(bridge);
                bridge.getBridgeConnector().close(type);
            }
            catch (SQLException e) {
                String msg = "Error closing " + type +" database: ";
                if (trace.on) trace.error(msg, e);
            }
        }
    }

    /**
     * Each of these getters reads one column of the first VERSION row through
     * getFromVersionTableHelper.
     */
    public String getVersion() throws DatabaseException
    {
        return getFromVersionTableHelper("VERSION_ID_");
    }

    public String getProductKey() throws DatabaseException
    {
        return getFromVersionTableHelper("PRODUCT_KEY_");
    }

    public String getFamilyKey() throws DatabaseException
    {
        return getFromVersionTableHelper("FAMILY_KEY_");
    }

    public String getProductName() throws DatabaseException
    {
        return getFromVersionTableHelper("PRODUCT_NAME_");
    }

    public String getProductVersion() throws DatabaseException
    {
        return getFromVersionTableHelper("PRODUCT_VERSION_");
    }

    private String getFromVersionTableHelper(String column) throws DatabaseException
    {
        // column is spliced into the SQL as given; the only callers pass the fixed column names of
        // the getters above.
        final String sql = "Select " + column + " From VERSION";
        Statement stmt = null;
        try
        {
            try
            {
                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                // The first row's value is returned even when it is null, which the nullable
                // product columns allow; after create, VERSION_ID_ reads back as a single space
                // until setVersion runs.
                if (rs.next()) return rs.getString(1);
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            String msg = "Error reading version from " + type + " database: ";
            if (trace.on) trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }

        // Reached only when the query returned no row, so an empty VERSION table is an error
        // rather than a null result.
        throw new DatabaseException("No version information in " + type + " database.");
    }

    public void setVersionToCurrent() throws DatabaseException {
        // The stored version is the server revision and the database.subversion property joined by
        // a dot, so revision 7 with subversion 3 gives 7.3; the other four values also come from
        // CJProduct.
        String dbVersion = CJProduct.getServerRevision() + "." +
                CJProduct.getProperty("database.subversion");
        setVersion(dbVersion, CJProduct.getKey(), CJProduct.getDistProductName(),
                CJProduct.getVersion(), CJProduct.getFamilyKey());
    }

    public void setVersion(String version, String productKey, String productName, String productVersion,
                           String familyKey) throws DatabaseException
    {
        // Only non-null arguments become SET clauses, so a null argument leaves that column as it
        // is; 50 is just an initial capacity.
        final StringBuilder buff = buildAndAppend(50, "Update VERSION Set ");

        if (version != null)
            buff.append("VERSION_ID_ = '").append(version.replace("'", "''")).append("', ");

        if (productKey != null)
            buff.append("PRODUCT_KEY_ = '").append(productKey.replace("'", "''")).append("', ");

        if (productName != null)
            buff.append("PRODUCT_NAME_ = '").append(productName.replace("'", "''")).append("', ");

        if (productVersion != null)
            buff.append("PRODUCT_VERSION_ = '").append(productVersion.replace("'", "''")).append("', ");

        if (familyKey != null)
            buff.append("FAMILY_KEY_ = '").append(familyKey.replace("'", "''")).append("', ");

        // Cuts the comma and space left by the last clause; version 1.0 and product key K give
        // Update VERSION Set VERSION_ID_ = '1.0', PRODUCT_KEY_ = 'K'.
        final String sql = buff.substring(0, buff.length() - 2);

        try
        {
            bridge.executeUpdate(sql);
            bridge.commit();
        }
        catch (SQLException e)
        {
            // After a failed update the connection is tested and, if it had to be rebuilt, the
            // whole update is built and run again; otherwise the user is notified, the error
            // traced and a converted exception thrown.
            if (reestablishConnectionIfNeeded()){
                setVersion(version, productKey, productName, productVersion, familyKey);
            }
            else {
                notifyUser(e);

                String msg = "Exception setting version in " + type + " database.";
                if (trace.on) trace.error(msg, e);

                throw bridge.convertException(msg, e);
            }
        }
    }

    protected static StringBuilder buildAndAppend(int size, String s)
    {
        // size is only a capacity hint, so a value smaller than s does no harm.
        StringBuilder buff = new StringBuilder(size);
        buff.append(s);
        return buff;
    }

    protected static String escapeDbString(String str) {
        // Escapes without any length limit.
        return escapeDbString(str, 0);
    }

    // TODO: Have a better method to work on a buffer rather than using multiple buffers.
    // Make it work on buffer, starting at index X, ending at index Y and perhaps a 'maxlen' so
    // that no more then maxlen characters are added?
    protected static String escapeDbString(String str, int maxLength)
    {
        // Encodes a string for storage: backslash and pipe get a backslash prefix, characters
        // below space or from 0xFF up become a backslash plus four lower-case hex digits, and a
        // NUL ends the string. A tab becomes \0009 and x|y becomes x\|y. The builder is created
        // only at the first character that needs work, so a string without any comes back as the
        // same object, or cut to maxLength.
        if (str == null) return str;

        int size = str.length();
        // A positive maxLength caps both how many input characters are scanned and how long the
        // output may grow; zero or less means no limit. Each input character yields at least one
        // output character, so inputs past maxLength could never fit anyway.
        if (maxLength > 0 && maxLength < size) {
            // pretend we are only escaping that maxlen length
            size = maxLength;
        }
        StringBuilder buff = null;

        for (int i = 0; i < size; i++)
        {
            char c = str.charAt(i);

            // Everything from the NUL on is dropped; with no earlier escapes the result is the
            // prefix before it, which is empty when the NUL comes first.
            if (c == '\0')
            {
                // If a null is found, the string ends
                if (buff == null)
                    buff = buildAndAppend(i, str.substring(0, i));
                break;
            }
            if (c == '\\' || c == '|')
            {
                if (buff == null)
                    buff = buildAndAppend(size + 25, str.substring(0, i));

                // A two-character escape that would overflow the limit is left out whole rather
                // than split, and scanning stops: limit 3 with input ab| gives ab, since ab\|
                // needs 4.
                if ( maxLength > 0 && buff.length()+2 > maxLength ) break;
                buff.append('\\').append(c);
            }
            else if (c < ' ' || c >= 0xFF)
            {
                if (buff == null)
                    buff = buildAndAppend(size + 25, str.substring(0, i));

                // Same rule for the five-character hex escape.
                if ( maxLength > 0 && buff.length()+5 > maxLength ) break;
                buff.append( '\\' );
                // The shifts and masks take the four nibbles from high to low; for 0x0009 they
                // give 0, 0, 0 and 9.
                buff.append( Character.forDigit( c >> 12, 16 ) );
                buff.append( Character.forDigit( (c & 0x0F00) >> 8, 16 ) );
                buff.append( Character.forDigit( (c & 0x00F0) >> 4, 16 ) );
                buff.append( Character.forDigit( (c & 0x000F), 16 ) );
            }
            else if (buff != null) {
                // Once escaping has started the builder, plain characters stop when the output
                // reaches the limit.
                if ( maxLength > 0 && buff.length() == maxLength ) break;
                buff.append(c);
            }
        }

        if (buff != null) return buff.toString();
        // With no escapes the output equals the input, so the limit is applied by a plain
        // substring.
        if ( maxLength > 0 && str.length() > maxLength ) return str.substring( 0, maxLength );
        return str;
    }

    protected String unescapeDbString(String str) {
        return unescapeDbString(str, false);
    }

    protected String unescapeDbString( String str, boolean stopOnError )
    {
        // Reverses escapeDbString: a backslash before a backslash or pipe yields that character,
        // and any other backslash must be followed by four hex digits giving a character code, so
        // a\0009b becomes a, tab, b. A lone backslash at the very end is copied only if earlier
        // escapes already started the builder; otherwise the input comes back unchanged.
        if ( str == null ) return str;

        final int size = str.length();
        StringBuilder buff = null;
        for ( int i = 0; i < size; i++ )
        {
            char c = str.charAt( i );

            if (c == '\\' && i < size - 1)
            {
                char c2 = str.charAt( i + 1 );

                if ( c2 == '\\' || c2 == '|' )
                {
                    if ( buff == null )
                        buff = buildAndAppend( size, str.substring( 0, i ) );
                    buff.append( c2 );
                    // Skips the escaped character; the loop increment then moves past it.
                    i++;
                }
                else
                {
                    if ( buff == null )
                        buff = buildAndAppend( size, str.substring( 0, i ) );
                    try {
                        // substring throws StringIndexOutOfBoundsException when fewer than four
                        // characters follow; that is handled below like a bad hex digit.
                        int v = Integer.parseInt( str.substring( i+1, i+5 ), 16 );
                        buff.append( (char) v );
                        // Together with the loop increment this moves past the backslash and all
                        // four digits.
                        i += 4;
                    } catch ( NumberFormatException e ) {
                        String msg = "Encountered illegal escape sequence. Ignoring escape character at position: " + i + " for string: " + str;
                        // With stopOnError the exception reaches the caller; otherwise the fault
                        // is logged to the product log and to the error manager with code 1002,
                        // and decoding goes on.
                        if ( stopOnError ) throw e;
                        CJProduct.logFault( msg, e );
                        bridge.getErrorManagerLogger().logCritError( 1002, msg );
                        // Together with the loop increment this drops both the backslash and the
                        // character right after it: a\zz decodes to az.
                        i++;
                    } catch  ( StringIndexOutOfBoundsException e ) {
                        String msg = "Encountered illegal escape sequence. Ignoring escape character at position :" + i + " for string :" + str;
                        if ( stopOnError ) throw e;
                        CJProduct.logFault( msg, e );
                        bridge.getErrorManagerLogger().logCritError( 1002, msg );
                        i++;
                    }
                }
            }
            else if ( buff != null )
                buff.append( c );
        }

        return buff != null ? buff.toString() : str;
    }

    /**
     * Splits value into maxLen-sized pieces, the last holding the rest; maxLen is a divisor and so
     * must be positive. For length 25 and maxLen 10, noElements is (25 + 9) / 10 - 1 = 2, giving
     * pieces 0-9, 10-19 and 20-24, while length 20 gives two full pieces.
     */
    protected String[] getStringParts( String value, int maxLen )
    {
        if ( value == null )
            return EMPTY_STRING_PARTS;

        int noElements = ( value.length() + (maxLen-1) ) / maxLen - 1;
        String[] parts = new String[noElements+1];
        for (int i = 0; i < noElements; i++)
            parts[i] = value.substring( i*maxLen, (i+1)*maxLen );
        parts[noElements] = value.substring( noElements*maxLen );

        return parts;
    }

    public void pingDatabase() throws DatabaseException
    {
        // A cheap round trip: a connection failure or an empty VERSION table surfaces as a
        // DatabaseException.
        getVersion();
    }

   /* ********************************************************************************
    * Create methods
    **********************************************************************************/
    private void createTables() throws DatabaseException {

        // Existing copies are removed first, so create starts from empty tables and any data they
        // held is lost.
        dropTables(); // Drop all tables (if they exist)

        // Tables are created in definition order, so a table whose foreign key names an earlier
        // table finds that table already present.
        for (TableDefinition td : dbDefinition.getTables()) {
            // Don't create the lock table unless a database
            // that supports it is being used.
            if ( td.getName().equalsIgnoreCase( lockTD.getName() ) &&
                    ! bridge.usesDatabaseLocking() ) continue;

            // Don't create deleted tables
            if ( td.isDeleted() ) continue;

            try
            {
                // Tables not marked auto-create are skipped here; upgradeDatabase and
                // createTableIfNotExists create tables without checking this flag.
                if (td.isAutoCreate()) {
                    createTable(td);
                    // Committing per table keeps the earlier tables even if a later one fails.
                    bridge.commit();
                }
            }
            catch (SQLException e)
            {
                String msg = "Exception creating table " + td.getName() + ": ";
                if (trace.on) trace.error(msg, e);
                throw bridge.convertException(msg, e);
            }
        }
    }

    private void createTable( TableDefinition td ) throws DatabaseException
    {
        createTable(bridge.getBridgeConnector(), td);
    }
    
    /**
     * Creates the table under its plain name and turns SQL errors into DatabaseException; msg is
     * only traced, and the converted exception carries the bridge's own text.
     */
    private void createTable( DatabaseConnectionAdapter connector, TableDefinition td ) throws DatabaseException
    {
        try
        {
            createTable(connector, td, "");
        }
        catch (SQLException e)
        {
            String msg = "Exception creating table " + td.getName() + ": ";
            if (trace.on) trace.error(msg, e);
            throw bridge.convertException(e);
        }
    }

    private String buildTableName(@NotNull TableDefinition td, @NotNull String tableNameSuffix) {
        return td.getName() + tableNameSuffix;
    }

    protected void createTable( @NotNull TableDefinition td, @NotNull String tableNameSuffix ) throws SQLException
    {
        createTable(bridge.getBridgeConnector(), td, tableNameSuffix);
    }

    /**
     * Issues all DDL for one table on the given connector without committing: CREATE TABLE with
     * columns and primary key, then each index, each foreign key, the definition's extra
     * statements and the bridge's additional statements. The suffix lets one definition produce a
     * separately named copy; index and constraint names get it too, so they do not clash with the
     * originals' names.
     */
    protected void createTable( DatabaseConnectionAdapter connector,
                                @NotNull TableDefinition td,
                                @NotNull String tableNameSuffix ) throws SQLException
    {
        final String tableName = buildTableName(td, tableNameSuffix);
        final StringBuilder buf = buildAndAppend(50, "CREATE TABLE ");
        buf.append(tableName).append(" (");

        for (Iterator<ColumnDefinition> colIt = td.getColumns().iterator(); colIt.hasNext();) {
            final ColumnDefinition column = colIt.next();
            // Nullable columns get an explicit NULL except on Derby, where they get no keyword;
            // VERSION on another bridge yields VERSION_ID_ <type> NOT NULL, PRODUCT_KEY_ <type>
            // NULL and so on.
            buf.append(column.getName()).append(" ").
                    append(bridge.convertTypeToDBSpecific(column.getType(), column.getTypeSize(),DB_ACTION_CREATE)).append(" ").
                    append(column.allowNull() ? (bridge instanceof DerbyBridge ? "" : "NULL") : "NOT NULL");
            if (colIt.hasNext()) {
                buf.append(", ");
            }
        }

        final IndexDefinition primKey = td.getPrimaryKey();
        // A table without primary-key columns gets no PRIMARY KEY clause.
        if (! primKey.getColumns().isEmpty()) {
            buf.append(", PRIMARY KEY (");
            for (Iterator<ColumnDefinition> it = primKey.getColumns().iterator(); it.hasNext();) {
                buf.append(it.next().getName());
                if (it.hasNext())
                    buf.append(", ");
            }
            buf.append(')');
        }

        buf.append(")");
        bridge.executeUpdate(connector, buf.toString());

        // Create the indices
        StringBuilder idxBuf = new StringBuilder(100);
        for (IndexDefinition index : td.getIndices()) {
           // The builder is reused across indices, so it is cleared first.
           idxBuf.setLength(0);
           // A unique index IX_A on column A of table T with suffix _2 gives CREATE UNIQUE INDEX
           // IX_A_2 ON T_2 (A).
           idxBuf.append("CREATE ").
                   append(index.isUnique() ? "UNIQUE " : "").
                   append("INDEX ").
                   append(index.getName()).
                   append(tableNameSuffix).
                   append(" ON ").
                   append(tableName).
                   append(" (");
           for (Iterator<ColumnDefinition> it = index.getColumns().iterator(); it.hasNext();) {
              idxBuf.append(it.next().getName());
              if (it.hasNext())
                 idxBuf.append(", ");
           }
           idxBuf.append(')');
           bridge.executeUpdate(connector, idxBuf.toString());
        }

        // Create the foreign key constraints
        StringBuilder constraintBuf = new StringBuilder(100);
        for(ForeignKeyConstraint constraint : td.getConstraints()){
            constraintBuf.setLength(0);
            constraintBuf.append("ALTER TABLE ")
                        .append(tableName)
                        .append(" ADD CONSTRAINT ");
            constraintBuf.append(constraint.getName())
                        .append(tableNameSuffix)
                        .append(" FOREIGN KEY (")
                        .append(constraint.getLocalColumn().getName());
            // The referenced table keeps its plain name, so a suffixed copy points at the
            // unsuffixed table; ON DELETE CASCADE makes a delete there remove the matching rows
            // here.
            constraintBuf.append(") REFERENCES ")
                        .append(constraint.getForeignTable().getName())
                        .append("(");
            constraintBuf.append(constraint.getForeignColumn().getName())
                        .append(") ON DELETE CASCADE");
            bridge.executeUpdate(connector, constraintBuf.toString());
        }

        // Execute extra statements of the table definition (e.g. VERSION).
        for (String stmt : td.getExtraStmts())
            bridge.executeUpdate(connector, stmt);

        // Execute bridge specific additional statements
        for (String stmt : bridge.getAdditionalTableStmts(td))
            bridge.executeUpdate(connector, stmt);
    }

    public boolean doesTableExist( String tableName ) throws DatabaseException
    {
        return doesTableExist( getBridge().getBridgeConnector(), tableName );
    }

    /**
     * The metadata comes from the given connector and is closed in finally, also when the lookup
     * throws.
     */
    public boolean doesTableExist( DatabaseConnectionAdapter connector, String tableName ) throws DatabaseException
    {
        DatabaseMetaData dmd = null;
        try {
            dmd = bridge.getMetaData( connector );
            return doesTableExist(dmd, tableName);
        } catch (SQLException e) {
            throw bridge.convertException(e);
        }
        finally
        {
            bridge.closeMetaData(connector, dmd);
        }
    }

    /**
     * True when the metadata lists at least one table matching the name, lower-cased first when
     * the database stores identifiers that way.
     */
    protected boolean doesTableExist( DatabaseMetaData dmd, String tableName ) throws SQLException
    {
        if (dmd.storesLowerCaseIdentifiers())
            tableName = tableName.toLowerCase();

        // try-with-resources closes the result set before the answer is returned.
        try(ResultSet rs = dmd.getTables(null, null, tableName, null)) {
            return rs.next();
        }
    }

    /**
     * A column as the database reports it: upper-cased name, the driver's type name and its
     * reported size.
     */
    class DbColumn {
        String name;
        String type;
        int size;
        
        DbColumn( String name, String type, int size ) {
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }

    List<DbColumn> getDbColumns( String tableName ) throws DatabaseException {
        return getDbColumns( bridge.getBridgeConnector(), tableName );
    }

    /**
     * Reads every column of the table from metadata with the pattern %, so a table that does not
     * exist gives an empty list.
     */
    List<DbColumn> getDbColumns( DatabaseConnectionAdapter connector, String tableName ) throws DatabaseException
    {
        DatabaseMetaData dmd = null;
        try {
            dmd = bridge.getMetaData( connector );

            if (dmd.storesLowerCaseIdentifiers())
                tableName = tableName.toLowerCase();

            ResultSet rs = dmd.getColumns( null, null, tableName, "%" );
            List<DbColumn> dbColumns = new ArrayList<>( );
            while (rs.next())
            {
                // JDBC positions 4, 6 and 7 are COLUMN_NAME, TYPE_NAME and COLUMN_SIZE; names are
                // upper-cased as in verifyColumns.
                final String dbColumnName = rs.getString(4).toUpperCase();
                final String dbType = rs.getString(6);
                final int dbSize = rs.getInt(7);
                DbColumn dbColumn = new DbColumn( dbColumnName, dbType, dbSize );
                dbColumns.add( dbColumn );
            }
            rs.close();
            return dbColumns;

        } catch (SQLException e) {
            throw bridge.convertException(e);
        }
        finally
        {
            bridge.closeMetaData( connector, dmd );
        }
    }

    /**
     * Returns a List of Strings of all existing database table names, in lower case.
     * <p/>
     * If an exception is encountered while trying to get the table data, then the names of all
     * tables in the database definition are returned.
     * @return a List of Strings of all existing database table names.
     */
    protected List<String> findExistingTables() {
        final List<String> existingTables = new ArrayList<>();

        DatabaseMetaData dmd = null;
        try {
            dmd = bridge.getMetaData();    // don't care what table this is relative to.
            // % matches every table the metadata exposes, not only those in the definition; column
            // 3 is TABLE_NAME, lower-cased so callers can compare without regard to case.
            ResultSet rs = dmd.getTables(null, null, "%", null);
            while (rs.next())
                existingTables.add(rs.getString(3).toLowerCase());
        } catch (SQLException e) {
            // Assume all tables exist if we can't determine which ones actually do.
            for (TableDefinition td : dbDefinition.getTables())
                existingTables.add(td.getName().toLowerCase());
        } finally {
            // Runs on success and on failure alike.
            bridge.closeMetaData(dmd);
        }

        return existingTables;
    }

    private void dropTables(){

        // Find the exsiting tables...
        final List<String> existingTables = findExistingTables();
        final List<TableDefinition> tables = dbDefinition.getTables();
        // Walks the definition from last to first, so a table that references an earlier table
        // through a foreign key is dropped before the table it points to.
        final ListIterator<TableDefinition> it = tables.listIterator(tables.size());
        while (it.hasPrevious())
        {
            final TableDefinition td = it.previous();

            // Don't drop the lock table unless a database
            // that supports it is being used.
            if ( td.getName().equalsIgnoreCase( lockTD.getName() ) &&
                    ! bridge.usesDatabaseLocking() ) continue;

            // Skip, if table not present
            if (!existingTables.contains(td.getName().toLowerCase())){
                // Tables absent from the database are skipped, which avoids a failing DROP for
                // each of them.
                if (trace.verbose) trace.info("Not dropping table " + td.getName() +
                " because it doesn't exist in the database");
            }
            else // Table exists, drop it...
                dropTable(td);
        }

        // Now drop all data series tables...
        for (String tableName : existingTables)
            if (tableName.toLowerCase().startsWith("dataseries"))
                dropTable(tableName);
    }

    /**
     * Public entry points drop by the definition's table name; failures are traced, not thrown.
     */
    public void dropTable( @NotNull TableDefinition td )
    {
        dropTable( bridge.getBridgeConnector(), td.getName() );
    }

    public void dropTable( DatabaseConnectionAdapter connector, @NotNull TableDefinition td )
    {
        dropTable( connector, td.getName() );
    }

    private void dropTable(String tableName) {
        dropTable( bridge.getBridgeConnector(), tableName );
    }

    /**
     * Each drop is committed on the same connector at once; errors are only traced, so dropTables
     * and upgradeDatabase carry on after a failed drop.
     */
    private void dropTable( DatabaseConnectionAdapter connector, String tableName )
    {
        if (trace.verbose) trace.info("Dropping table " + tableName);

        final String sql = "DROP TABLE " + tableName;
        try
        {
            bridge.executeUpdate(connector, sql);
            bridge.commit( connector );
        }
        catch (SQLException e)
        {
            if (trace.on) trace.error( "Encountered SQLException while dropping table " + tableName + ". ", e );
        }
    }

    /**
     * Checks and creates on the same connector, then commits there; a table that already exists is
     * left as it is even if its columns differ from td.
     */
    public void createTableIfNotExists( DatabaseConnectionAdapter connector, @NotNull TableDefinition td )
        throws DatabaseException {
        if (!doesTableExist(connector, td.getName())) {
            try {
                createTable(connector, td);
                bridge.commit( connector );
            } catch (SQLException e) {
                throw bridge.convertException(e);
            }
        }
    }

    public void createTableIfNotExists( @NotNull TableDefinition td ) throws DatabaseException {
        createTableIfNotExists(bridge.getBridgeConnector(), td);
    }


   /* ********************************************************************************
    * Verify methods
    **********************************************************************************/
    /**
     * Makes sure that every defined table has its defined columns, with the expected
     * types, and its defined indices.
     *
     * @throws DatabaseException if any columns or indices are missing or invalid.
     */
    public void verify() throws DatabaseException
    {
        if (trace.detail) trace.info("Verifying " + dbDefinition.getName() + " database");

        DatabaseMetaData dmd = null;
        try
        {
            // One metadata object serves all tables and is closed in finally.
            dmd = bridge.getMetaData();
            for (TableDefinition td : dbDefinition.getTables())
            {
                if (trace.detail) trace.info("   Verifying " + td.getName() + " table");

                // Ignore deleted tables
                if (td.isDeleted()) continue;

                // CJ_LOCK columns are checked only when the bridge uses locking, since otherwise
                // the table is never created; indices are checked for every table, and a table
                // with no defined indices passes that check.
                if ( ! td.getName().equalsIgnoreCase( lockTD.getName() )
                        || bridge.usesDatabaseLocking() )
                {
                    verifyColumns(td, dmd);
                }
                verifyIndices(td, dmd);
            }
            if (trace.general) trace.info("Verified " + dbDefinition.getName() + " database.");
        }
        catch (SQLException e)
        {
            if (trace.on) trace.error("Exception: ", e);
            throw bridge.convertException(e);
        }
        finally
        {
            bridge.closeMetaData(dmd);
        }
    }

    private void verifyColumns( TableDefinition td, DatabaseMetaData dmd )
        throws SQLException, DatabaseException
    {
        // Works on a copy so matched definitions can be removed without touching td; whatever
        // remains at the end was not found in the database.
        final List<ColumnDefinition> definedColumnsCopy = new ArrayList<>(td.getColumns());

        // getProperty lower-cases the table name when needed; the result is read by JDBC position,
        // 4 name, 6 type name, 7 size. A missing table returns no rows, so all its columns end up
        // reported missing.
        try(ResultSet rs = getProperty(Columns, dmd, td)) {
            while (rs.next()) {
                final String dbColumnName = rs.getString(4).toUpperCase();
                final String dbType = rs.getString(6);
                final int dbSize = rs.getInt(7);

                if (trace.verbose) trace.info("      Verifying column " + dbColumnName);

                // The lookup uses the upper-cased name from the database.
                final ColumnDefinition definedColumn = td.getColumn(dbColumnName);
                if (definedColumn != null) {
                    // The bridge decides whether the database's type and size fit the defined
                    // type, since type names differ between databases.
                    if (!bridge.verifyType(definedColumn.getType(), definedColumn.getTypeSize(), dbType, dbSize)) {
                        String msg = dbDefinition.getName() + " database invalid.  Table " + td.getName() + " column "
                                + dbColumnName + " is of unexpected type: " +
                                dbType + "(" + dbSize + "), expecting type: " +
                                definedColumn.getType() + "(" + definedColumn.getTypeSize() + ").";
                        if (trace.on)
                            trace.error(msg);

                        throw new DatabaseException(msg);
                    } else {
                        definedColumnsCopy.remove(definedColumn);
                    }
                } else {
                    // If a table has extra columns, that's ok.
                    // this will allow upgrades to proceed.
                    if (trace.on)
                        trace.error(
                                "      WARNING :" + dbDefinition.getName() + " database may be invalid.  Table "
                                        + td.getName() + " contains extra column: " + dbColumnName);
                }
            }
        }

        // Ensure all table columns were found
        if ( ! definedColumnsCopy.isEmpty() )
            throw new DatabaseException(dbDefinition.getName() + " Database invalid.  Table " + td.getName() +
                    " missing one or more columns.");
    }

    private void verifyIndices( TableDefinition td, DatabaseMetaData dmd )
        throws SQLException, DatabaseException
   {
        // Maps each defined index found in the database to its column names in index order.
        final Map<IndexDefinition, ArrayList<String>> foundIndices = new HashMap<>();

        // getIndexInfo asks for all indices (unique false) with approximate statistics allowed; it
        // returns one row per index column, read at JDBC positions 6 INDEX_NAME, 8
        // ORDINAL_POSITION and 9 COLUMN_NAME.
        try(ResultSet rs = getProperty(Indices, dmd, td)) {
           // Find all of the index columns and add them to the list-of-columns
           // for each table index
           while (rs.next()) {
              // For Derby, some indexes are unnamed. So there is a possibility of a null index name in the result set.
              String dbIndexName = rs.getString(6);
              if (dbIndexName == null) // Index is unnamed.
                 continue; // Nothing to verify.
 
              IndexDefinition definedIndex = td.getIndex(dbIndexName.toUpperCase());
              if (definedIndex == null)
                  continue; // Found an extra index - ignore it.

              // ORDINAL_POSITION starts at 1.
              final short columnIdx = rs.getShort(8);
              final String columnName = rs.getString(9).toUpperCase();

              ArrayList<String> foundColumns = foundIndices.get(definedIndex);
              if (foundColumns == null) {  // first column so far in this index
                  foundColumns = new ArrayList<>(0);
                  foundIndices.put(definedIndex, foundColumns);
              }

              // Add the column to the found column list at the appropriate position
              // (this is necessary since it is possible to get the column information back out of order

              while (foundColumns.size() < columnIdx)
                  foundColumns.add(null);
              // The list is padded with nulls up to the position before the slot is set, so rows
              // out of order still land right: B at position 2 first gives [null, B], then A at
              // position 1 gives [A, B].
              foundColumns.set(columnIdx - 1, columnName);
          }
        }

        // A defined index never seen in the metadata is missing; one that was seen must list the
        // same column names in the same order, compared with List.equals against the upper-cased
        // names read above.
        for (IndexDefinition index : td.getIndices()) {
           List<String> foundColumns = foundIndices.get(index);
           if (foundColumns == null) {
              // Whole index is missing
              throw new DatabaseException(dbDefinition.getName() + " Database invalid.  Table " + td.getName() +
                 " is missing index " + index.getName());
           }
    
           List<ColumnDefinition> definedColumns = index.getColumns();
           List<String> columns = new ArrayList<>(definedColumns.size());
           for(ColumnDefinition column : definedColumns) {
              columns.add(column.getName());
           }
    
           if (!foundColumns.equals(columns)) {
              throw new DatabaseException(dbDefinition.getName() + " Database invalid.  Table " + td.getName() +
                 " has incorrect index " + index.getName());
           }
        }
    }

   /* ********************************************************************************
    * Database lock methods
    **********************************************************************************/
    public boolean isLocked() throws DatabaseException {
        // Locking unused or no CJ_LOCK row gives false; a row while this bridge records the lock
        // as acquired also gives false; only a row while this bridge holds no lock gives true.
        if ( ! bridge.usesDatabaseLocking() ) return false;
        // getLock tries to reconnect after a failed query before it throws.
        DBLock theLock = getLock();
        if ( theLock != null && bridge.getLockAcquired() ) return false;
        return theLock != null;
    }

    /**
     * Inserts a lock row only when locking is in use and this bridge has not acquired the lock
     * yet; otherwise it just reads the current lock into the lock field, which is then null when
     * locking is off or the table is empty.
     */
    public void lock( String runmode, String systemId ) throws DatabaseLockedException, DatabaseException {

        if (trace.verbose) trace.info("Entering lockDatabase method");

        if (bridge.usesDatabaseLocking())
        {
            if ( !bridge.getLockAcquired() )
            {
                // The lock time is the current wall-clock time in milliseconds.
                final DBLock dbLock = new DBLock( runmode, systemId,
                        System.currentTimeMillis());

                // Quotes are doubled and String.valueOf stores a null run mode or id as the text
                // null; run mode R, system S and time 1000 give Insert INTO CJ_LOCK (RUNMODE_,
                // SYSTEM_ID_, LOCK_TIME_) values ( 'R','S',1000).
                StringBuilder lockBuff = buildAndAppend(120, "Insert INTO CJ_LOCK (RUNMODE_, SYSTEM_ID_, LOCK_TIME_) values ( '");
                lockBuff.append(String.valueOf(dbLock.getRunmode()).replace("'", "''"))
                        .append("'," + "'" + String.valueOf(dbLock.getSystemId()).replace("'", "''") + "'," )
                        .append(dbLock.getLockTime()).append(")");

                try
                {
                    bridge.executeUpdate( lockBuff.toString() );
                    bridge.commit();
                }
                catch (SQLException e)
                {
                    String msg = "Exception locking " + type +
                                 " database: ";

                    if (trace.on) trace.error( msg, e );

                    throw bridge.convertException( msg, e );
                }

                // State changes only after the insert is committed, so a failed insert leaves this
                // instance without a lock.
                lock = dbLock;
                bridge.setLockAcquired( true );

                if (trace.verbose) trace.info("Exiting lockDatabase method");

                return;
            }
        }

        // If the lock was acquired at another point in time, then
        // it's easy to get it from the database.
        lock = getLock();
    }

    /**
     * True when locking is off or this instance holds no lock; otherwise the row now in CJ_LOCK
     * must equal the recorded lock according to DBLock.equals.
     */
    protected boolean verifyLock() throws DatabaseException {
        if (bridge.usesDatabaseLocking() && lock != null){
            final DBLock dbLock = getLock();
            return lock.equals(dbLock);
        }

        return true;
    }

    /**
     * Never throws; failures are logged. Without force it deletes only when this bridge acquired
     * the lock and the stored row still matches; with force it deletes whatever CJ_LOCK holds.
     */
    public void unlock(boolean force)
    {
        if (trace.verbose) trace.info("Entering unlockDatabase method");

        // No lock support in this version
        if (!bridge.usesDatabaseLocking()) return;

        try {
            if ( !force &&
                    (!bridge.getLockAcquired() || !verifyLock()))
                return;
        }
        catch (DatabaseException e) {
            CJProduct.logFault("Error verifying database lock", e);
            return;
        }

        // Deletes every row, not only the one this instance wrote.
        final String sql = "Delete From CJ_LOCK";

        try
        {
            bridge.executeUpdate(sql);
            bridge.commit();
            // Cleared only after the delete is committed.
            bridge.setLockAcquired(false);
        }
        catch (SQLException e)
        {
            try {
                // If the connection had to be rebuilt, the whole unlock, lock check included, runs
                // again; a failed reconnection attempt falls through to the logging below.
                if (reestablishConnectionIfNeeded()){
                    unlock(force);
                    return;
                }
            } catch (DatabaseException ignored) {

            }

            notifyUser(e);

            CJProduct.logFault("Exception while unlocking " + type + " database", e);
        }

        if (trace.verbose) trace.info("Exiting unlockDatabase method");
    }

    public DBLock getLock() throws DatabaseException {
        return getLock( true );
    }

    /**
     * Reads the first CJ_LOCK row into a DBLock, or null when the table is empty or locking is
     * off. With tryReconnect, a failed query triggers a reconnection check and, if the connection
     * was rebuilt, another read through getLock(), which may try to reconnect again.
     */
    public DBLock getLock( boolean tryReconnect) throws DatabaseException {
        if (!bridge.usesDatabaseLocking()) return null; // No lock support in this version

        final String sql = "Select RUNMODE_, SYSTEM_ID_, LOCK_TIME_ From CJ_LOCK";
        Statement stmt = null;
        try
        {
            try
            {
                stmt = bridge.executeQuery(sql);

                ResultSet rs = stmt.getResultSet();
                // An empty table means nobody holds the lock.
                if (!rs.next())
                    return null; // lock isn't set

                String rmode = rs.getString(1);
                String id = rs.getString(2);
                long time = rs.getLong(3);

                return new DBLock(rmode, id, time);
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            try {
                if ( tryReconnect && reestablishConnectionIfNeeded()){
                    return getLock();
                }
            } catch (DatabaseException ignored) {
                // silently ignore. Another exception is already being thrown
            }

            // Reached when reconnecting was not tried, not needed or itself failed; the original
            // query error is the one converted.
            throw bridge.convertException(e);
        }
    }

   /* ********************************************************************************
    * Notification and exception handling methods
    **********************************************************************************/
    protected void notifyUser(Exception e, String msg)
    {
        // The text is the exception message, then " -- " and msg if given, then on a new line the
        // bridge's last executed SQL if any; it goes to the system logger as critical message 1015
        // under a headline naming this database type.
        final StringBuilder fullMsg = new StringBuilder(e.getMessage());
        if (msg != null)
            fullMsg.append(" -- ").append(msg);

        String sql = bridge.getLatestExcutedStatement();
        if (sql != null)
            fullMsg.append(System.getProperty("line.separator")).append("   Last SQL Statement: ").append(sql);

        bridge.getSystemLogger().logCriticalMessage(1015, "Encountered error with " + type + " database.",
                                          fullMsg.toString(), true);
    }

    public void notifyUser(Exception e) { notifyUser(e, null); }

    /**
     * Notifies the user, then returns the converted exception so the caller can throw it.
     */
    public DatabaseException getDatabaseException( SQLException e ) throws DatabaseException
    {
        notifyUser(e);
        return bridge.convertException(e);
    }
    
    /**
     * Same, but msg is traced at general level and passed into the conversion.
     */
    public DatabaseException getDatabaseException( String msg, SQLException e ) throws DatabaseException
    {
        notifyUser(e);
        if (trace.general) 
            trace.error(msg, e);
         return bridge.convertException(msg, e);
    }

    /**
     * Prefixes msg with the statement's toString, whose content is whatever the driver provides.
     */
    public DatabaseException getDatabaseException( PreparedStatement ps, String msg, SQLException e ) throws DatabaseException {
        if (ps  != null)
           msg = ps.toString() + " " + msg;
        return getDatabaseException(msg, e);
    }

   /* ********************************************************************************
    * Ztest method declarations
    **********************************************************************************/
    public void ztest_close() throws DatabaseException
    {
        try {
            bridge.ztest_close();
        } catch (SQLException e) {
            throw bridge.convertException(e);
        }
    }

    /**
     * Checks the connection with the same VERSION select used for reconnection.
     */
    public boolean ztest_connectionEstablished() {
        String sql = "Select VERSION_ID_ From VERSION";
        return bridge.ztest_connectionEstablished(sql);
    }

    public boolean ztest_bridgeUsesDatabaseLocking() {
        return bridge.usesDatabaseLocking();
    }

    /**
     * Builds one ALTER TABLE for columnName as table now defines it: Add for a new column,
     * otherwise Alter column when the bridge supports that form and Modify when not. Adding
     * FAMILY_KEY_ to VERSION on a non-Derby bridge gives Alter Table VERSION Add FAMILY_KEY_
     * <type> NULL. Nothing is committed here; upgradeDatabase commits after all column changes of
     * a table.
     */
    private void alterColumnHelper(TableDefinition table, String columnName, boolean add) throws SQLException
    {
        final ColumnDefinition column = table.getColumn(columnName);
        final StringBuilder buf = new StringBuilder("Alter Table ").append(table.getName());

        if (add)
            buf.append(" Add ");
        else if (bridge.isAlterColumnSupported())
            buf.append(" Alter column ");
        else
            buf.append(" Modify ");

        buf.append(column.getName()).append(" ");
        // The action constant lets the bridge emit different type text for adding a column and for
        // changing an existing one.
        buf.append(bridge.convertTypeToDBSpecific(column.getType(), column.getTypeSize(),
                add ? DB_ACTION_ALTER_ADD : DB_ACTION_ALTER_COL));

        // Derby doesn't take a nullability clause here
        if (add && !(bridge instanceof DerbyBridge))
            buf.append(column.allowNull() ? " NULL" : " NOT NULL");

        bridge.executeUpdate(buf.toString());
    }

    /**
     * Uses the name as given without looking it up in table, so it also works for a column the
     * definition no longer has.
     */
    private void dropColumnHelper(TableDefinition table, String columnName) throws SQLException
    {
        bridge.executeUpdate("Alter Table " + table.getName() + " Drop Column " + columnName);
    }

    /**
     * Replication source: reads each table's rows through this database's bridge and hands them to
     * a consumer, reporting one migration step per row.
     */
    abstract protected static class BaseReplicationProducerImpl extends BaseReplicationProducer {

        private final BaseDB database;

        protected BaseReplicationProducerImpl(BaseDB database) {
            this.database = database;
        }

        @Override
        protected int countMigrationSteps(TableDefinition tableDef) throws Exception {
            // Prototype tables count as zero steps; the others count their rows, narrowed from
            // long to int.
            return tableDef.isProtoType() ? 0 : (int) database.bridge.countRowsInTable(tableDef);
        }

        @Override
        protected void replicateTable(TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
            replicateTable(tableDef, "", consumer);
        }

        protected void replicateTable(TableDefinition tableDef, String tableId, BaseReplicationConsumer consumer)
                throws Exception {
            // One ColumnData array per table, reused for every row: each row overwrites the same
            // objects before consumeRow, so they hold only the current row's values.
            final ColumnData[] coldata = createColumnData(tableDef);
            final String selectSQL = buildMigrationSelectStatement(tableDef, tableId);

            // The consumer learns the table and suffix before any row, so its insert statement is
            // ready when rows arrive.
            consumer.startTable(tableDef, tableId);
            Statement selectStmt = null;

            try
            {
                // The select runs through the producer's database, while the consumer writes
                // through its own database reference.
                selectStmt = database.bridge.executeQuery(selectSQL);
                ResultSet rs = selectStmt.getResultSet();

                while (rs.next())
                {
                    // Column i is read from result position i + 1, matching the column order used
                    // to build the select.
                    for (int i = 0; i < coldata.length; i++)
                        coldata[i].read(database.bridge, rs, i + 1);

                    consumer.consumeRow(coldata);

                    // Reports progress once per row, matching the count from countMigrationSteps.
                    stepComplete();
                }
            }
            finally {
                database.bridge.closeStatement(selectStmt);
            }


            // Called only after the select statement is closed; if reading throws, finishTable is
            // skipped.
            consumer.finishTable();
        }

        /**
         * Lists columns in definition order and removes the trailing comma and space; columns A
         * and B of T with suffix _2 give Select A, B From T_2.
         */
        protected String buildMigrationSelectStatement(TableDefinition tableDefinition,
                                                    String tableSuffix) {
            List<ColumnDefinition> columnsList = tableDefinition.getColumns();
            final StringBuilder selectSQLBuff = new StringBuilder("Select ");

            for ( ColumnDefinition columnDefinition : columnsList ) {
                selectSQLBuff.append( columnDefinition.getName() ).append(", ");
            }

            selectSQLBuff.delete(selectSQLBuff.length() - 2, selectSQLBuff.length());
            selectSQLBuff.append(" From ").append(tableDefinition.getName()).append(tableSuffix);
            return selectSQLBuff.toString();
        }

        protected String buildMigrationSelectStatement(TableDefinition tableDefinition) {
            return buildMigrationSelectStatement(tableDefinition, "");
        }


        public String getDatabaseVersion() throws DatabaseException {
            return database.getVersion();
        }
    }

    /**
     * Replication target: writes rows into the current table with a prepared insert, committing
     * after about a megabyte of written data and at every table start and end.
     */
    abstract protected static class BaseReplicationConsumerImpl implements BaseReplicationConsumer
    {
        protected BaseDB database;
        /**
         * Bytes reported by ColumnData.write since the last commit.
         */
        protected int bytesWritten;
        protected TableDefinition currentTable;
        /**
         * Parameterised insert for currentTable, rebuilt on each startTable.
         */
        protected String currentTableSQL;

        protected BaseReplicationConsumerImpl(BaseDB database)
        {
            this.database = database;
        }

        public void startConsuming()
        {
            bytesWritten = 0;
        }

        public void finishConsuming() throws SQLException {
            // Commits whatever remains below the one-megabyte threshold.
            database.bridge.commit();
        }

        public void startTable(TableDefinition tableDef) throws SQLException {
            startTable(tableDef, "");
        }

        public void startTable(TableDefinition tableDef, String tableSuffix) throws SQLException
        {
            // Commits the previous table's rows before switching, so a batch never spans two
            // tables.
            commitIfNeeded(true);

            currentTable = tableDef;
            currentTableSQL = buildMigrationInsertStatement(tableDef, tableSuffix);
        }

        public void finishTable() throws SQLException
        {
            commitIfNeeded(true);
        }

        public void consumeRow(ColumnData[] coldata) throws SQLException, DatabaseException {
            consumeRow(database.bridge.getBridgeConnector(), coldata);
        }
        
        /**
         * A new prepared statement is taken per row and finished in finally; parameters are
         * 1-based in definition order, matching the column list in currentTableSQL. The commit
         * check runs on the same adapter the row was written to.
         */
        public void consumeRow(DatabaseConnectionAdapter adapter, ColumnData[] coldata) throws SQLException, DatabaseException
        {
            PreparedStatement insertPS = null;
            try
            {
                insertPS = database.bridge.getPreparedStatement(adapter, currentTableSQL);
                for ( int i = 0; i < coldata.length; i++ )
                    bytesWritten += coldata[i].write( database.bridge, insertPS, i + 1 );
                database.bridge.executeUpdate(adapter, insertPS);
            }
            finally
            {
                database.bridge.finishPreparedStatement(adapter, insertPS);
            }

            commitIfNeeded(adapter, false);
        }


        protected void commitIfNeeded(boolean force) throws SQLException {
            commitIfNeeded(database.bridge.getBridgeConnector(), force);
        }
        
        protected void commitIfNeeded(DatabaseConnectionAdapter adapter, boolean force) throws SQLException {
            // Commits when forced or once 1,000,000 bytes have built up, then resets the count;
            // with rows of 300,000 bytes each, the commit comes after the fourth row at 1,200,000.
            if (force || bytesWritten >= 1000000) // commit after one MB
            {
                database.bridge.commit(adapter);
                bytesWritten = 0;
            }
        }

        private String buildMigrationInsertStatement(@NotNull TableDefinition tableDefinition,
                                                     @NotNull String tableSuffix) {
            // The column list and the placeholders both follow definition order; columns A and B
            // of T give Insert Into T (A, B) VALUES (?, ?).
            List<ColumnDefinition> columnsList = tableDefinition.getColumns();
            final StringBuilder insertSQLBuff = new StringBuilder("Insert Into ").append(tableDefinition.getName()).
                    append(tableSuffix).append(" (");

            for ( Iterator<ColumnDefinition> colIter = columnsList.iterator(); colIter.hasNext(); ) {
                insertSQLBuff.append( colIter.next().getName() );
                if ( colIter.hasNext() )
                    insertSQLBuff.append( ", " );
            }

            insertSQLBuff.append(") VALUES (");

            for ( int i = 0; i < columnsList.size(); i++ )
                insertSQLBuff.append("?, ");

            // Drops the comma and space after the last placeholder.
            insertSQLBuff.delete(insertSQLBuff.length() - 2, insertSQLBuff.length());
            insertSQLBuff.append(")");

            return insertSQLBuff.toString();
        }

        void consumeByTruncatingLongRowsHelper(ColumnData[] coldata, String currentTableSQL) throws SQLException {
            // Truncates string values longer than the bridge's limits (unescaping them first and
            // escaping them again within the limit), then inserts the row.
            PreparedStatement insertPS = null;
            try
            {
                // Uses the bridge's default connector and the SQL passed in, which hides the
                // currentTableSQL field; no commit check follows the insert here.
                insertPS = database.bridge.getPreparedStatement( currentTableSQL );

                for ( int i = 0; i < coldata.length; i++){
                    if ( coldata[i] instanceof ColumnData.LongString )
                    {
                        String value = ((ColumnData.LongString) coldata[i]).getValue();
                        int maxLongStringLength = database.bridge.getMaxLongStringLength();
                        // Truncation works on the unescaped text and escapes it again within the
                        // limit, so no escape sequence is cut in half: with a limit of 5, ab\|cdef
                        // unescapes to ab|cdef and escapes back to ab\|c.
                        if (value.length() > maxLongStringLength){
                            value = escapeDbString(
                                database.unescapeDbString(value, false), maxLongStringLength);
                            ((ColumnData.LongString) coldata[i]).setValue(value);
                        }
                    }
                    else if ( coldata[i] instanceof ColumnData.String){
                        String value = ((ColumnData.String) coldata[i]).getValue();
                        int maxStringLength = database.bridge.getMaxStringLength();
                        if (value.length() > maxStringLength){
                            value = escapeDbString(
                                database.unescapeDbString(value, false), maxStringLength);
                            ((ColumnData.String) coldata[i]).setValue(value);
                        }
                    }
                    // bytesWritten still grows, so the next commitIfNeeded call counts these rows.
                    bytesWritten += coldata[i].write( database.bridge, insertPS, i + 1 );
                }
                database.bridge.executeUpdate(insertPS);
            }
            finally
            {
                database.bridge.finishPreparedStatement( insertPS );
            }
        }
    }

    /**
     * Holder filled by getInfo; the private constructor means only BaseDB creates it. The first
     * group comes from JDBC metadata, the second from the connector's DBInfo, and size is set only
     * for verbose info.
     */
    public static final class DatabaseInfo
    {
       public String databaseProductName;
       public String databaseProductVersion;
       public String driverName;
       public String driverVersion;
       public String jdbcVersion;
       public String url;

        public String dbType;
        public String dbConnStr;
        public String dbDriver;
        public String systemDir;
        public String user;
        public String passwd;
        public String size;

       private DatabaseInfo() {
       }
    }

    public DatabaseInfo getInfo() throws DatabaseException {
        return getInfo(false);
    }

    public DatabaseInfo getVerboseInfo() throws DatabaseException {
        return getInfo(true);
    }

    /**
     * After an SQLException in either phase, a successful reconnection restarts the whole
     * collection; otherwise the error is traced and converted.
     */
    private DatabaseInfo getInfo(boolean verbose) throws DatabaseException {
        DatabaseInfo info = new DatabaseInfo();
        DatabaseMetaData dmd = null;
        try {
            dmd = bridge.getMetaData();

            info.databaseProductName = dmd.getDatabaseProductName();
            info.databaseProductVersion = dmd.getDatabaseProductVersion();
            info.driverName = dmd.getDriverName();
            info.driverVersion = dmd.getDriverVersion();
            info.url = dmd.getURL();

            // Guard against drivers that don't support the JDBC version calls.
            try {
                // A failure here only affects this field; the rest of the info is still filled.
                info.jdbcVersion = dmd.getJDBCMajorVersion() + "." + dmd.getJDBCMinorVersion();
            } catch (Throwable e) {
                info.jdbcVersion = "Error (" + e.toString() + ")";
            }

            DBInfo databaseInfo = bridge.getBridgeConnector().getDatabaseInfo();
            info.dbType = databaseInfo.getType();
            info.dbConnStr = databaseInfo.getConnStr();
            info.dbDriver = databaseInfo.getDriver();
            info.systemDir = databaseInfo.getSystemDir();
            info.user = databaseInfo.getUser();
            info.passwd = databaseInfo.getPassword();
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded(bridge.getBridgeConnector(), e)) {
                return getInfo(verbose);
            }

            if (trace.on) trace.error("Exception: ", e);
            throw bridge.convertException(e);
        }
        finally {
            // Also runs when the catch block restarts getInfo, after that nested call returns.
            bridge.closeMetaData(dmd);
        }

        if (verbose) {
            try {
                // The size lookup receives the lower-cased database type name.
                info.size = bridge.getSize(type.toString().toLowerCase());

            }
            catch (SQLException e) {
                if (reestablishConnectionIfNeeded(bridge.getBridgeConnector(), e)) {
                    return getInfo(verbose);
                }

                if (trace.on) trace.error("Exception: ", e);
                throw bridge.convertException(e);
            }
        }

        return info;
    }

    /**
     * Parallel arrays: tableNames[i] has rowCounts[i] rows.
     */
    public static final class DatabaseStats
    {
       public String[] tableNames;
       public long[] rowCounts;

       private DatabaseStats(int numTables) {
          tableNames = new String[numTables];
          rowCounts = new long[numTables];
       }
    }

    public long getRowCount(TableDefinition td) throws DatabaseException
    {
        try {
            return bridge.countRowsInTable(td);
        } catch (SQLException e) {
            if (trace.on) trace.error("Exception: ", e);
            throw bridge.convertException(e);
        }
    }

    public DatabaseStats getStats() throws DatabaseException
    {
        // Works on a copy, so removing CJ_LOCK does not alter the definition.
        List<TableDefinition> tables = new ArrayList<>(dbDefinition.getTables());

        // Don't include the CJ_LOCK table unless a database
        // that supports it is being used.
        if ( ! bridge.usesDatabaseLocking() ) {
            tables.remove(dbDefinition.getTable("CJ_LOCK"));
        }

        int i = 0;
        // The arrays are sized before deleted tables are skipped, so filled entries come first and
        // each skipped table leaves a trailing null name with a zero count.
        DatabaseStats stats = new DatabaseStats(tables.size());
        for (TableDefinition tableDef : tables) {
            if (!tableDef.isDeleted()) {
               stats.tableNames[i] = tableDef.getName();
               stats.rowCounts[i++] = getRowCount(tableDef);
            }
        }
        return stats;
    }

    public String getLastExecutedStatement() {
        return bridge.getLatestExcutedStatement();
    }

    /**
     * Returns false both when no index of that name exists and when the lookup fails, so false
     * does not prove absence; names are compared ignoring case.
     */
    public boolean hasIndex(String index, String tableName) {

        DatabaseMetaData dmd = null;
        ResultSet indexResultSet = null;

        try {
            dmd = bridge.getMetaData();

           /* The following resultSet rows will be returned in this order: */
           /*
            * 0). TABLE_CAT String => table catalog (may be null)
            * 1). TABLE_SCHEM String => table schema (may be null)
            * 2). TABLE_NAME String => table name
            * 3). NON_UNIQUE boolean => Can index values be non-unique.
            *      false when TYPE is tableIndexStatistic
            * 4). INDEX_QUALIFIER String => index catalog (may be null); null when TYPE is tableIndexStatistic
            * 5). INDEX_NAME String => index name; null when TYPE is tableIndexStatistic
            * 6). TYPE short => index type:
            *      - tableIndexStatistic - this identifies table statistics that are returned in conjuction with a table's index descriptions
            *      - tableIndexClustered - this is a clustered index
            *      - tableIndexHashed - this is a hashed index
            *      - tableIndexOther - this is some other style of index
            * 7). ORDINAL_POSITION short => column sequence number within index; zero when TYPE is tableIndexStatistic
            * 8). COLUMN_NAME String => column name; null when TYPE is tableIndexStatistic
            * 9). ASC_OR_DESC String => column sort sequence, "A" => ascending, "D" => descending, may be null if sort sequence is not supported; null when TYPE is tableIndexStatistic
            * 10). CARDINALITY int => When TYPE is tableIndexStatistic, then this is the number of rows in the table; otherwise, it is the number of unique values in the index.
            * 11). PAGES int => When TYPE is tableIndexStatisitic then this is the number of pages used for the table, otherwise it is the number pages used for the current index.
            * 12). FILTER_CONDITION String => Filter condition, if any. (may be null)
            */

            if (trace.verbose) trace.info("Database stores lower case identifiers = " + dmd.storesLowerCaseIdentifiers());

            if (dmd.storesLowerCaseIdentifiers())
                tableName = tableName.toLowerCase();

           // unique false asks for all indices, not only unique ones; approximate true lets the
           // driver answer from cached statistics.
           indexResultSet = dmd.getIndexInfo( null, null, tableName, false, true );

           while (indexResultSet.next())
            {
               // getString is 1-based, so position 6 is INDEX_NAME, listed as 5 in the zero-based
               // list above; statistics rows have a null name and are passed over.
               String name = indexResultSet.getString(6);

               if (name != null && name.equalsIgnoreCase(index))
                   return true;
            }

            return false;

         }
        catch (SQLException e) {
            String msg = "Error checking for existance of index '" + index + "' on table '" + tableName + "'";

            if (trace.on) trace.error(msg, e );

            return false;
        }
        finally {
           bridge.closeResultSet( indexResultSet );
            bridge.closeMetaData(dmd);
        }
    }

    enum PropertyResultSetType
    {
        Tables, Columns, Indices, PrimaryKeys
    }
    
    /**
     * Returns an open result set that the caller must close, as the verify methods do with
     * try-with-resources; the table name is lower-cased first when the database stores identifiers
     * that way.
     */
    @NotNull
    static ResultSet getProperty(PropertyResultSetType property, DatabaseMetaData dmd, TableDefinition td) throws
                                                                                                           SQLException {
        if (trace.verbose) trace.info("Database stores lower case identifiers = " + dmd.storesLowerCaseIdentifiers());
        String tableName = td.getName();
        if (dmd.storesLowerCaseIdentifiers())
            tableName = tableName.toLowerCase();
        switch (property) {

            case Tables:
                return dmd.getTables(null, null, tableName, null);
            case Columns:
                return dmd.getColumns(null, null, tableName, "%");
            case Indices:
                return dmd.getIndexInfo(null, null, tableName, false, true);
            case PrimaryKeys:
                return dmd.getPrimaryKeys(null, null, tableName);
            default:
                throw new IllegalArgumentException("no case for " + property);
        }
    }

    /**
     * Applies the differences UpgradeDBHelper finds between dbDefinition and the live database,
     * table by table: removed tables are dropped, added ones created whole, and the rest get
     * column changes followed by primary-key and index changes. Each step commits, so a failure
     * stops the run with earlier tables already changed.
     */
    public void upgradeDatabase() throws DatabaseException {

        // Get a list of all of the modifications that must be made
        // to the database table.
        // Each entry of the list represents a single database table
        // and all of the modifications that must be made to it.
        UpgradeDBHelper helper = new UpgradeDBHelper(bridge);
        List<UpgradeDBHelper.TableUpgradeData> upgradeData = helper.getDatabaseUpgradeData(dbDefinition);

        for (UpgradeDBHelper.TableUpgradeData tableUpgradeData : upgradeData) {
            try {
                TableDefinition td = tableUpgradeData.td;

                // If the table was removed, drop the table from the database
                if (tableUpgradeData.type == UpgradeDBHelper.ChangeType.REMOVED) {
                    // dropTable only traces its errors, so a failed drop does not stop the
                    // upgrade.
                    dropTable(td);
                    bridge.commit();
                    continue;
                }

                // If the table was added, create the table - all indices, etc will be included
                if (tableUpgradeData.type == UpgradeDBHelper.ChangeType.ADDED){
                    // Creates indices, constraints and extra statements too; its SQL errors arrive
                    // as DatabaseException, which this catch does not handle, so they leave the
                    // method directly.
                    createTable(td);
                    bridge.commit();
                    continue;
                }

                // Alter table columns
                List<UpgradeDBHelper.ColumnUpgradeData> columnUpgradeDataList = tableUpgradeData.columnData;
                for (UpgradeDBHelper.ColumnUpgradeData columnUpgradeData : columnUpgradeDataList) {
                    // Change types other than ADDED and MODIFIED are treated as a removal.
                    if (columnUpgradeData.type == UpgradeDBHelper.ChangeType.ADDED)
                        alterColumnHelper(td, columnUpgradeData.columnName, true);
                    else if (columnUpgradeData.type == UpgradeDBHelper.ChangeType.MODIFIED)
                        alterColumnHelper(td, columnUpgradeData.columnName, false);
                    else
                        dropColumnHelper(td, columnUpgradeData.columnName);
                }
                // Column changes are committed before index work, so new or altered indices can
                // use the updated columns.
                bridge.commit();

                // Alter primary key, if any
                UpgradeDBHelper.IndexUpgradeData pkUpgradeData = tableUpgradeData.pkData;
                if (pkUpgradeData != null){
                    alterDatabaseIndex(td, pkUpgradeData.indexName, true, pkUpgradeData.type);
                }

                // Alter indices, if any
                for (UpgradeDBHelper.IndexUpgradeData indexUpgradeData : tableUpgradeData.indexData)
                    alterDatabaseIndex(td, indexUpgradeData.indexName, false, indexUpgradeData.type);
            }
            catch (SQLException e) {
                if (trace.on) trace.error("Exception: ", e);
                throw bridge.convertException(e);
            }
        }
    }

    /**
     * MODIFIED drops and recreates, ADDED only creates and REMOVED only drops; each statement is
     * committed at once. The bridge supplies the SQL for both, and creation uses the current
     * definition of the primary key or of the named index.
     */
    protected void alterDatabaseIndex(TableDefinition td, String indexName,
                                      boolean isPrimaryKey, UpgradeDBHelper.ChangeType change) throws SQLException {
        // Drop the existing index or primary key unless it was newly added
        if (change != UpgradeDBHelper.ChangeType.ADDED){
            String dropIndex = bridge.getDropIndexString(td, indexName,isPrimaryKey);
            bridge.executeUpdate(dropIndex);
            bridge.commit();
        }

        // Create the new index if it wasn't removed
        if (change != UpgradeDBHelper.ChangeType.REMOVED) {
            String createPrimaryKey = bridge.getCreateIndexString(td,
                    isPrimaryKey ? td.getPrimaryKey() : td.getIndex(indexName),
                    isPrimaryKey);
            bridge.executeUpdate(createPrimaryKey);
            bridge.commit();
        }
    }

}
