package com.callazo.green.xdatabase;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public abstract class DatabaseEnvironment {
    /**
     * Subclasses supply the diagnostic name and location; the connection hooks default to doing
     * nothing.
     */
    public DatabaseEnvironment() {
    }

    /**
     * A name describing this database for diagnostics.
     */
    @NotNull
    public abstract String getNameForDiagnostics();

    /**
     * Returns the location in the host system where the database
     * is located or where it will be located.
     * <p>Obviously this should only be used if you understand the
     * characteristics of the underlying database system.
     */
    @NotNull
    public abstract File getDatabaseLocation();

    /**
     * Callers get a fresh connection info object rather than one shared across environments.
     */
    @NotNull
    public DatabaseConnectionInfo newDatabaseConnectionInfo() {
        // The bean is looked up by the name "databaseConnectionInfo" and given this environment as
        // its constructor argument, so each call asks the context for a new info object tied to
        // this database.
        return ApplicationContextFactory.getBean(DatabaseConnectionInfo.class, "databaseConnectionInfo", new Object[]{this});
    }

    /**
     * This method is called when a new connection to the database is created. This method can
     * be overriden in order to keep a count of connections.
     * @see #unregisterDatabaseConnection(DatabaseConnection)
     */
    public void registerDatabaseConnection(@NotNull DatabaseConnection conn) {
    }

    /**
     * This method is called when a connection to the database is closed. This method can
     * be overriden in order to keep a count of connections.
     * @see #registerDatabaseConnection(DatabaseConnection)
     */
    public void unregisterDatabaseConnection(@NotNull DatabaseConnection conn) {
    }
}
