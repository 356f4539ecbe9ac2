/*
 * Represents one named, versioned database schema and, once create or connect has succeeded, the
 * live connection to it. A single bridge field carries that connection: create and connect build
 * it lazily from the connection info's type, disconnect it if any step fails, and on success
 * register this object with the info's environment; close reverses this and clears the field so
 * the next create or connect builds a fresh bridge. Queries, updates, inserts and upgrades each
 * run through a short-lived access object that draws a new JDBC connection from the bridge and is
 * closed in a finally block, and writes commit only once the task has returned. copyTo creates a
 * second instance from a copied definition, fills it with this database's data and returns it
 * still connected.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionException;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseCopyMessageListener;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchemaNotFoundException;
import com.callazo.green.addonsupport.xdatabase.DatabaseVersionMismatchException;
import com.callazo.green.addonsupport.xdatabase.DatabaseWriteAccess;
import com.callazo.green.addonsupport.xdatabase.Insert;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.SubQuery;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.UpdateTask;
import com.callazo.green.addonsupport.xdatabase.UpgradeException;
import com.callazo.green.addonsupport.xdatabase.UpgradeTask;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;
import com.callazo.green.xdatabase.impl.bridge.DerbyBridge;
import com.callazo.green.xdatabase.impl.copy.CopyMessageHandler;
import com.callazo.green.xdatabase.impl.copy.DatabaseCopyHelper;
import com.callazo.green.xdatabase.impl.definition.DatabaseDefinition;
import com.callazo.green.xdatabase.impl.metadata.MetadataAccess;
import com.callazo.green.xdatabase.impl.util.ConnectionFailureReasonInvestigator;
import com.callazo.green.xdatabase.impl.util.DatabaseCreationHelper;
import com.callazo.green.xdatabase.impl.util.DefinitionUtility;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseImpl implements DatabaseConnection, DatabaseSchema {
    /**
     * Built from this instance in the constructor; connect reads it to check the stored schema
     * version, while create and runUpgrade write it.
     */
    private final VersionTable versionTable;
    private final DatabaseDefinition def;
    /**
     * Null until create or connect runs and again after close; setTestBridge can set it directly.
     */
    private Bridge bridge;

    public DatabaseImpl(@NotNull String name, int version) {
        this(new DatabaseDefinition(name, version));
        // The name is checked only after the delegated constructor has built the definition and
        // version table; the definition-based constructor does no name check.
        NameValidator.validateDatabaseName(name);
    }

    public DatabaseImpl(DatabaseDefinition definition) {
        this.def = definition;
        this.versionTable = new VersionTable(this);
    }

    @Override
    public int getVersion() {
        return def.getVersion();
    }

    @NotNull
    public DatabaseConnection create(@NotNull DatabaseConnectionInfo connInfo) throws DatabaseConnectionException, DatabaseException {
        return create(connInfo, true);
    }

    @NotNull
    private DatabaseConnection create(@NotNull DatabaseConnectionInfo connInfo, boolean completeCreate) throws DatabaseConnectionException, DatabaseException {
        // The bridge type is fixed by whichever call first creates it; a later call with a
        // different connection type reuses the existing bridge, dropping only an open connection
        // first.
        if (bridge == null)
            bridge = DatabaseFactory.forType(connInfo.getType()).createBridge();
        else
            if (bridge.isConnected())
                bridge.disconnect();
        // Stays true until every step has succeeded, so any exception, checked or unchecked,
        // leaves the bridge disconnected by the finally block.
        boolean disconnectInFinally = true;
        try {
            // The casts require connInfo to be a DatabaseConnectionInfoImpl; any other
            // implementation fails with ClassCastException, and the finally block still
            // disconnects.
            bridge.createDatabase((DatabaseConnectionInfoImpl) connInfo, getName());

            // connect and configure bridge
            try {
                bridge.connect((DatabaseConnectionInfoImpl) connInfo, getName());
            } catch (SQLException e) {
                // The SQLException from connecting is replaced by whatever failure reason the
                // investigator derives from the settings, so it never reaches the outer catch.
                throw new ConnectionFailureReasonInvestigator().determineFailureReason(connInfo);
            }
            // completeCreate is true for the public create and false when copyTo builds a target
            // whose creation is completed after the data copy.
            new DatabaseCreationHelper(this).create(completeCreate);
            // Written after the schema has been created, so the stored version is the definition's
            // version.
            versionTable.setVersion(def.getVersion());

            // Cleared just before registration, so an unchecked exception from registering would
            // skip the disconnect.
            disconnectInFinally = false;
            ((DatabaseConnectionInfoImpl) connInfo).getDatabaseEnvironment().registerDatabaseConnection(this);

            return this;

        } catch (SQLException e) {
            // Only SQL errors from creating the database, building the schema or writing the
            // version arrive here and are wrapped with their message kept.
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (disconnectInFinally) {
                bridge.disconnect();
            }
        }
    }

    @NotNull
    public DatabaseConnection connect(@NotNull DatabaseConnectionInfo connInfo) throws DatabaseConnectionException, DatabaseException, DatabaseVersionMismatchException {
        // Unlike create, an already connected bridge is kept connected and reused as it is.
        if (bridge == null)
            bridge = DatabaseFactory.forType(connInfo.getType()).createBridge();

        boolean disconnectInFinally = true;
        try {

            try {
                if (!bridge.isConnected()) {
                    bridge.connect((DatabaseConnectionInfoImpl) connInfo, getName());
                }
            } catch (SQLException e) {
                // With Derby, a missing database is reported as not created rather than passed to
                // the failure investigator; the match is on the exact message text.
                if (bridge instanceof DerbyBridge && e.getMessage().equals("Database does not exist, cannot connect"))
                    throw new DatabaseException("The database has not been created", e);
                throw new ConnectionFailureReasonInvestigator().determineFailureReason(connInfo);
            }
            try {
                int actual = versionTable.getVersion();
                int expected = getVersion();
                // -1 from the version table is taken to mean no schema exists; otherwise the
                // stored and expected versions must be equal, for example stored 3 against
                // expected 4 throws the mismatch exception carrying 3 and 4.
                if (actual == -1) throw new DatabaseSchemaNotFoundException(def.getName());
                if (actual != expected) {
                    throw new DatabaseVersionMismatchException("Database version (" + actual + ") does not match the expected value (" + expected + ")", actual, expected);
                }

            } catch (DatabaseException e) {
                // A DatabaseException from reading the version table is reported as the database
                // not having been created, with the original kept as the cause.
                throw new DatabaseException("The database has not been created", e);
            }

            // no exceptions thus far means we should not disconnect at the end...
            disconnectInFinally = false;

            ((DatabaseConnectionInfoImpl) connInfo).getDatabaseEnvironment().registerDatabaseConnection(this);

            return this;

        } finally {
            // Any failure above, including a version mismatch, leaves no open connection behind.
            if (disconnectInFinally) {
                bridge.disconnect();
            }
        }
    }

    @NotNull
    public Query buildSelect(@NotNull SQLType<?>... columns) {
        return new QueryImpl(columns);
    }

    @NotNull
    public <T extends SQLType<?>> SubQuery<T> buildSubSelect(@NotNull T column) {
        return new SubQueryImpl<T>(column);
    }

    @NotNull
    public Insert buildInsert(@NotNull SetExpression... sets) {
        return new InsertImpl(sets);
    }

    public DatabaseDefinition getDefinition() {
        return def;
    }

    @Override
    @NotNull
    public String getName() {
        return getDefinition().getName();
    }

    public VersionTable getVersionTable() {
        return versionTable;
    }

    boolean isConnected() {
        // True only while a bridge exists and reports an open connection; false after close
        // because the bridge is set to null.
        return (bridge != null) && bridge.isConnected();
    }

    public void setTestBridge(Bridge testBridge) {
        // The previous bridge is replaced without being disconnected.
        bridge = testBridge;
    }

    public Connection getNewConnection() throws SQLException {
        // Every access object depends on this check, so reads, writes and getDatabaseInfo fail
        // with IllegalStateException before create or connect, or after close.
        if (!isConnected())
            throw new IllegalStateException("Connection not established.  Must call connect or create before using the database.");
        // Each call hands out a connection the caller must close; the access classes do so in
        // their close.
        return bridge.getConnection();
    }

    public Bridge getBridge() {
        return bridge;
    }

    @NotNull
    public TableSchema addTable(@NotNull String name) {
        return new TableSchemaImpl(this, name);
    }

    @NotNull
    public Update buildUpdate(@NotNull SetExpression... sets) {
        return new UpdateImpl(sets);
    }

    @NotNull
    public Update buildDelete(@NotNull TableSchema table) {
        return new DeleteImpl((TableSchemaImpl) table);
    }

    public <T> T runQuery(@NotNull QueryTask<T> task) throws DatabaseException {
        // The access opens its connection lazily on the first query and releases it in close, even
        // when the task throws.
        DatabaseReadAccessImpl access = new DatabaseReadAccessImpl(this);
        try {
            return task.execute(access);
        } finally {
            access.close();
        }
    }

    public void runUpdate(@NotNull UpdateTask task) throws DatabaseException {
        DatabaseWriteAccessImpl access = new DatabaseWriteAccessImpl(this);
        try {
            task.execute(access);
            // Commit happens only after the task returns normally; if the task throws, close runs
            // without a commit.
            access.commit();
        } finally {
            access.close();
        }
    }

    public void runUpgrade(@NotNull DatabaseSchema newDB, @NotNull UpgradeTask task) throws UpgradeException {
        DatabaseUpgradeAccessImpl access = new DatabaseUpgradeAccessImpl(this, (DatabaseImpl) newDB);
        try {
            try {
                task.execute(access);
                // The version is updated only after the task succeeds and before commit is called.
                versionTable.updateVersion(newDB);
                access.commit();
            } finally {
                access.close();
            }
        } catch (Exception e) {
            // Every exception, including DatabaseException and unchecked ones from the task, the
            // version update, commit or close, is wrapped as UpgradeException.
            throw new UpgradeException("Upgrade failed", e);
        }
    }

    @Override
    public void execute(@NotNull final Update... updates) throws DatabaseException {
        // All updates run in one write access and are committed together at the end; an exception
        // from any of them skips the commit.
        runUpdate(new UpdateTask() {
            public void execute(DatabaseWriteAccess access) throws DatabaseException {
               for (Update update : updates) {
                   access.execute(update);
               }
            }
        });
    }

    @Override
    public Number execute(@NotNull final Insert insert) throws DatabaseException {
        // The local holder lets the anonymous task hand back the value, since the task can only
        // capture effectively final variables; the method returns null if no value was set.
        class NumberHolder {
            private Number number;
        }
        final NumberHolder holder = new NumberHolder();
        runUpdate(new UpdateTask() {
            public void execute(DatabaseWriteAccess access) throws DatabaseException {
                holder.number = access.execute(insert);
            }
        });
        return holder.number;
    }

    /**
     * Runs every insert in one write access and discards the values each insert returns.
     */
    public void execute(@NotNull final Insert... updates) throws DatabaseException {
        runUpdate(new UpdateTask() {
            public void execute(DatabaseWriteAccess access) throws DatabaseException {
               for (Insert update : updates) {
                   access.execute(update);
               }
            }
        });
    }

    @NotNull
    public DatabaseInfo getDatabaseInfo() {
        try {
            // Metadata is read over a fresh connection that is closed afterwards; before connect
            // this throws IllegalStateException, which is not caught here.
            Connection connection = getNewConnection();
            try {
                MetadataAccess dmd = bridge.getMetadataAccess(connection);
                return new DatabaseInfoImpl(dmd, bridge.getConnInfo());
            } finally {
                connection.close();
            }
        } catch (SQLException e) {
            // On an SQL failure the result carries only the connection info, so all of its
            // metadata getters return null.
            return new DatabaseInfoImpl(bridge.getConnInfo());
        }
    }

    @NotNull
    public DatabaseConnection copyTo(@NotNull DatabaseConnectionInfo connectionInfo, @Nullable DatabaseCopyMessageListener listener) throws DatabaseException {
        // create message handler
        CopyMessageHandler messageHandler = new CopyMessageHandler(listener);

        // start
        messageHandler.copyStart(this);

        // derive target db from db
        DatabaseImpl target = new DatabaseImpl(new DefinitionUtility().copyDefinitionWithoutVersionTable(this.def));

        // attempt to create the database
        target.create(connectionInfo, false);

        boolean closeTarget = true;
        try {
            new DatabaseCopyHelper().copyData(this, target, messageHandler);
            // Finishes the creation step skipped by create(connectionInfo, false) once the rows
            // are in place.
            new DatabaseCreationHelper(target).createComplete();
            closeTarget = false;
        } catch (SQLException e) {
            throw new DatabaseException("Error copying database to " + connectionInfo, e);
        } finally {
            // The target is closed only when the copy fails, so the returned connection is ready
            // for use.
            if (closeTarget)
                target.close();
        }

        // tell messagehandler that copy is done
        messageHandler.copyEnd();

        // return connection to destination
        return target;
    }

    @Override
    public void close() {
        if (bridge != null) {
            // Taken from the bridge so the environment registered during create or connect is the
            // one unregistered.
            DatabaseConnectionInfoImpl connInfo = bridge.getConnInfo();
            if (bridge.isConnected())
                bridge.disconnect();
            if (connInfo != null)
                connInfo.getDatabaseEnvironment().unregisterDatabaseConnection(this);
            // Clearing the bridge makes a second close do nothing and lets a later create or
            // connect build a bridge for whatever type it is given.
            bridge = null;
        }
    }
}
