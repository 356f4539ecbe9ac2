/*
 * Pairs a DatabaseSchema, obtained from DatabaseFactory by name and version, with the connection
 * that create or connect opens from it. Subclasses declare tables through addTable. The build
 * methods go to the schema and need no connection. The run and execute calls pass through to the
 * current connection, so they need create or connect to have succeeded first. After close the
 * connection is cleared, and those calls throw IllegalStateException until create or connect is
 * called again.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generic utility that provides a more consistent way of interacting with databases.
 */
public class Database implements DatabaseConnection
{
    /**
     * Holds the table definitions and builds the statements; it is set once, in the constructor.
     */
    @NotNull
    protected final DatabaseSchema schema;
    /**
     * Null until create or connect succeeds, and null again after close.
     */
    @Nullable
    private DatabaseConnection connection;

    /**
     * The schema comes from the application context through DatabaseFactory, which rethrows the
     * root RuntimeException of a failed lookup when there is one.
     */
    protected Database(@NotNull String name, int version) {
        schema = DatabaseFactory.createSchema(name, version);
    }

    @NotNull
    protected TableSchema addTable(@NotNull String name) {
        return schema.addTable(name);
    }

    /**
     * Keeps the connection returned by schema.create; if that call throws, the field keeps its
     * previous value.
     */
    public void create(@NotNull DatabaseConnectionInfo connInfo)
            throws DatabaseConnectionException, DatabaseException
    {
        this.connection = schema.create(connInfo);
    }

    /**
     * If schema.connect throws, including DatabaseVersionMismatchException, the field keeps its
     * previous value.
     */
    public void connect(@NotNull DatabaseConnectionInfo connInfo)
            throws DatabaseConnectionException, DatabaseException, DatabaseVersionMismatchException
    {
        this.connection = schema.connect(connInfo);
    }

    /**
     * The guarded accessor behind every run, execute, insert, getDatabaseInfo and copyTo method
     * here; it throws instead of returning null.
     */
    @NotNull
    protected DatabaseConnection getConnection() {
        if (connection == null)
            throw new IllegalStateException("Connection not established.  Must call connect or create before using the database.");
        return connection;
    }

    /**
     * Unlike getConnection, this returns null when no connection is open instead of throwing.
     */
    protected DatabaseConnection connection() {
        return connection;
    }

    public int getVersion() {
        return schema.getVersion();
    }

    @NotNull
    public Query buildSelect(@NotNull SQLType<?>... columns) {
        return schema.buildSelect(columns);
    }

    @NotNull
    public <T extends SQLType<?>> SubQuery<T> buildSubSelect(@NotNull T column) {
        return schema.buildSubSelect(column);
    }

    @NotNull
    public Insert buildInsert(@NotNull SetExpression... sets) {
        return schema.buildInsert(sets);
    }

    @NotNull
    public Update buildUpdate(@NotNull SetExpression... sets) {
        return schema.buildUpdate(sets);
    }

    @NotNull
    public Update buildDelete(@NotNull TableSchema table) {
        return schema.buildDelete(table);
    }

    /**
     * This method and the execute, getDatabaseInfo and copyTo methods below delegate to the open
     * connection, so each throws IllegalStateException through getConnection when none is open.
     */
    @Nullable
    @Override
    public <T> T runQuery(@NotNull QueryTask<T> task) throws DatabaseException {
        return getConnection().runQuery(task);
    }

    @Override
    public void runUpdate(@NotNull UpdateTask task) throws DatabaseException {
        getConnection().runUpdate(task);
    }

    /**
     * Delegates to the schema and does not check for an open connection.
     */
    public void runUpgrade(@NotNull DatabaseSchema newDB, UpgradeTask task) throws UpgradeException {
        schema.runUpgrade(newDB, task);
    }

    /**
     * Convenience method for running an insert in one line of code.
     */
    @Nullable
    public Number insert(@NotNull SetExpression... sets) throws DatabaseException {
        // The insert is built by the schema first, and only then is getConnection checked and the
        // insert executed on it; the result is the generated key or null.
        return schema.buildInsert(sets).execute(getConnection());
    }

    @Nullable
    @Override
    public Number execute(@NotNull Insert insert) throws DatabaseException {
        return getConnection().execute(insert);
    }

    @Override
    public void execute(@NotNull Update... updates) throws DatabaseException {
        getConnection().execute(updates);
    }

    @Override
    public void execute(@NotNull Insert... inserts) throws DatabaseException {
        getConnection().execute(inserts);
    }

    @NotNull
    @Override
    public DatabaseInfo getDatabaseInfo() {
        return getConnection().getDatabaseInfo();
    }

    @NotNull
    @Override
    public DatabaseConnection copyTo(@NotNull DatabaseConnectionInfo connectionInfo, @Nullable DatabaseCopyMessageListener listener) throws DatabaseException {
        return getConnection().copyTo(connectionInfo, listener);
    }

    /**
     * Because the field is cleared, a second close does nothing. The schema is kept, so create or
     * connect can be called again.
     */
    @Override
    public void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
