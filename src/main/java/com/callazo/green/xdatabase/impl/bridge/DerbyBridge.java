/*
 * Adapts the common bridge to embedded Derby, where each database is a directory named after it
 * plus .derby under the environment's database location. Connecting checks that the directory
 * exists and passes its absolute path as the value for <dbname>, so the pooled data source opens
 * those files. Creating and dropping act on that directory, and disconnecting destroys the pool
 * before sending a shutdown URL for the same path. Booleans, identity columns, unsized blobs and
 * the ROUND and AVG templates differ from the base.
 */
package com.callazo.green.xdatabase.impl.bridge;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.FileLogger;
import com.callazo.green.xdatabase.DatabaseEnvironment;
import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoImpl;
import com.callazo.green.xdatabase.impl.FuncName;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.metadata.DerbyMetadataAccessImpl;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import org.hibernate.dialect.DerbyTenSevenDialect;

public class DerbyBridge extends Bridge {
    /**
     * Created once at class load; stays null if the log file cannot be opened.
     */
    public static final FileLogger derbyLogger = createFileLogger();

    private static final FileLogger createFileLogger() {
        try {
            return FileLogger.createNormalLogger("derby");
        } catch (IOException e) {
            return null;
        }
    }

    public static final String DERBY_EXTENSION = ".derby";

    public DerbyBridge() {
        super(new DerbyTenSevenDialect());
        // route Derby's error stream to derbyLogger
        System.setProperty("derby.stream.error.field", DerbyBridge.class.getCanonicalName() + ".derbyLogger");
    }

    public MetadataAccess getMetadataAccess(Connection connection) throws SQLException {
        return new DerbyMetadataAccessImpl(connection, connInfo);
    }

    /**
     * Set by either connect overload and read by disconnect to build the shutdown URL; disconnect
     * leaves it set.
     */
    private File databaseDirectory;

    @Override
    public void connect(DatabaseConnectionInfoImpl conn, String dbName) throws SQLException {
        // A missing directory fails here, before any pool is built; only createDatabase adds the
        // create flag.
        databaseDirectory = getDatabaseDirectory(conn.getDatabaseEnvironment(), dbName);
        if (!databaseDirectory.exists())
            throw new SQLException("Database does not exist, cannot connect");

        super.connect(conn, databaseDirectory.getAbsolutePath());
    }

    @Override
    public void connect(DatabaseConnectionInfoImpl conn, String dbName, int retries, int retryDelay) throws SQLException {
        databaseDirectory = getDatabaseDirectory(conn.getDatabaseEnvironment(), dbName);
        if (!databaseDirectory.exists()) {
            throw new SQLException("Database does not exist, cannot connect");
        }

        super.connect(conn, databaseDirectory.getAbsolutePath(), retries, retryDelay);
    }

    public void disconnect() {
        // The pool is destroyed first and connInfo cleared; the shutdown URL still transforms
        // because it holds only the <dbname> token, which never reads connInfo.
        super.disconnect();
        if (databaseDirectory != null) {
            String shutdownString = transformConnectString(databaseDirectory.getAbsolutePath(),
                    getConnectString() + ";shutdown=true");

            try {
                // Derby reports a shutdown by throwing SQLException, so failures here are ignored.
                DriverManager.getConnection(shutdownString);
            } catch (SQLException ignored) {
            }
        }
    }

    @Override
    public void createDatabase(DatabaseConnectionInfoImpl info, String databaseName) throws DatabaseException {
        File dbDir = getDatabaseDirectory(info.getDatabaseEnvironment(), databaseName);
        // An existing database of the same name is deleted, so creation starts from an empty
        // directory.
        if (dbDir.exists())
            CJFileUtils.deleteDirectory(dbDir);

        try {
            // Loads the embedded driver class so DriverManager can resolve the jdbc:derby URL
            // below.
            Class.forName(getDriverClass());
        } catch (ClassNotFoundException e) {
            throw new DatabaseException("Failed to create database. Derby driver missing");
        }

        try {
            // Example: directory /data/sales.derby gives jdbc:derby:/data/sales.derby;create=true;
            // the connection is closed at once since only the files are wanted.
            String createString = transformConnectString(dbDir.getAbsolutePath(), getConnectString() + ";create=true");
            Connection connection = DriverManager.getConnection(createString);
            connection.close();
        } catch (SQLException e) {
            throw new DatabaseException("Failed to create database.", e);
        }
    }

    @Override
    public void dropDatabase(DatabaseConnectionInfoImpl info, String databaseName) {
        File dbDir = getDatabaseDirectory(info.getDatabaseEnvironment(), databaseName);
        if (dbDir.exists())
            CJFileUtils.deleteDirectory(dbDir);
    }

    private static File getDatabaseDirectory(DatabaseEnvironment env, String dbName) {
        File databaseRootDirectory = env.getDatabaseLocation();
        // Example: location /data and name sales resolve to /data/sales.derby.
        return new File(databaseRootDirectory.getAbsolutePath(), dbName + DERBY_EXTENSION);
    }

    @Override
    public String getDisplayName() {
        return "Derby";
    }

    @Override
    public int getDefaultPort() {
        // The connect string has no <port> token, so this value never reaches the URL.
        return 0;
    }

    @Override
    public String getConnectString() {
        return "jdbc:derby:<dbname>";
    }

    @Override
    public String getDriverClass() {
        return "org.apache.derby.jdbc.EmbeddedDriver";
    }

    @Override
    public String getAutoIncrementOnColumnDefinitionText(ColumnDefinition columnDefinition) {
        return " generated by default as identity";
    }

    public String getStringForBooleanLiteral(boolean value) {
        return (value ? "1" : "0");
    }

    public boolean areBooleansStoredAsNumeric() {
        return true;
    }

    @Override
    public String getTypeName(int sqlType, int size) {
        // An unsized BLOB is given Integer.MAX_VALUE so the base method takes the sized dialect
        // lookup instead of the unsized one.
        if (sqlType == Types.BLOB && size == -1) {
            size = Integer.MAX_VALUE;
        }
        return super.getTypeName(sqlType, size);
    }

    @Override
    public boolean requiresExplicitDropConstraint() {
        return true;
    }

    @Override
    public boolean truncatesWhenCastingToInt() {
        return true;
    }

    /**
     * Runs from Bridge's constructor, before DerbyBridge's own constructor body; the later
     * addFunction calls replace the base ROUND and AVG templates in the map.
     */
    @Override
    protected void mapFunctions() {
        super.mapFunctions();
        // getFunctionSQL(ROUND, "x") yields ((x) + .5).
        addFunction(FuncName.ROUND, "(($1) + .5)");
        // Derby averages an integer column as an integer; the cast keeps the fraction.
        addFunction(FuncName.AVG, "AVG(CAST($1 AS DOUBLE))");
    }

    @Override
    public List<String> getAddAutoIncrementTableInstructions(ColumnDefinition columnDefinition, int initialValue) {
        String table = columnDefinition.getTableDefinition().getName();
        String column = columnDefinition.getName();
        // Example: table T, column ID and initial value 100 give ALTER TABLE T ALTER COLUMN ID
        // RESTART WITH 100.
        return Collections.singletonList("ALTER TABLE "+table+" ALTER COLUMN "+column+" RESTART WITH "+initialValue);
    }
}
