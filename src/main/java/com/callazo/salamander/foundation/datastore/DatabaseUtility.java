/*
 * Opens a SALCrossDatabase on PostgreSQL for a given Sal, unless its configured address is the
 * word "null", in which case it returns null and callers must handle that. The host comes from
 * ResourceLord, and the port also comes from ResourceLord. Connection info objects are built by
 * one shared private DatabaseEnvironment subclass, which names the salfoundation module in
 * diagnostics and puts its files in that module's build temp directory.
 */
package com.callazo.salamander.foundation.datastore;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseType;
import com.callazo.green.addonsupport.xdatabase.DatabaseVersionMismatchException;
import com.callazo.green.common.DirectoryLocator;
import com.callazo.green.xdatabase.DatabaseEnvironment;
import com.callazo.salamander.common.ResourceLord;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

import java.io.File;

public class DatabaseUtility {
    /**
     * One environment for the whole class, created when the class loads and shared by every call.
     */
    private static final SalDatabaseEnvironment ENV = new SalDatabaseEnvironment();

    /**
     * Indication that the database address specified the null address.
     */
    public static final String NULL_ADDRESS = "null";

    /**
     * Create a SalDatabase object.
     *
     * @return the database object or null if no database is specified
     * @throws com.callazo.green.addonsupport.xdatabase.DatabaseVersionMismatchException
     * @throws com.callazo.green.addonsupport.xdatabase.DatabaseException
     *
     */
    public static SALCrossDatabase createSalDatabaseConnection(Sal sal) throws DatabaseVersionMismatchException, DatabaseException {
        // Stays null when the address is the null marker, which is how the method reports that no
        // database is configured.
        SALCrossDatabase database = null;
        String databaseAddress = ResourceLord.getDBAddress(sal);
        // Trimming means an address such as " null " also counts as no database. The address
        // itself must be non-null, or trim() throws.
        if (!NULL_ADDRESS.equals(databaseAddress.trim())) {
            database = new SALCrossDatabase();
            // The Sal is set on the database first, and only then is a connection opened on it.
            database.initialize(sal);

            DatabaseConnectionInfo connectionInfo = newDatabaseConnectionInfo();
            connectionInfo.setType(DatabaseType.PostgreSQL);
            connectionInfo.setHost(databaseAddress);
            connectionInfo.setPort(ResourceLord.getDBPort());
            // The database instance is named per Sal, while host and port come from shared
            // settings.
            connectionInfo.setInstance(sal.getDatabaseName());
            connectionInfo.setUser("ctrlspecuser");
            connectionInfo.setPasswd("<DB_PASSWORD>");
            database.openDatabase(connectionInfo);
        }
        return database;
    }


    /**
     * Creates a new <code>DatabaseConnectionInfo</code> instance from the
     * salfoundation database environment.
     *
     * @return a new <code>DatabaseConnectionInfo</code> instance
     */
    public static DatabaseConnectionInfo newDatabaseConnectionInfo() {
        // Delegates to the shared ENV, so every connection info comes from the salfoundation
        // environment.
        return ENV.newDatabaseConnectionInfo();
    }

    /**
     * Supplies the module-specific parts that DatabaseEnvironment asks for: a diagnostics label
     * and a storage location.
     */
    private static class SalDatabaseEnvironment extends DatabaseEnvironment {
        @Override
        public String getNameForDiagnostics() {
            return "module 'salfoundation'";
        }

        @Override
        public File getDatabaseLocation() {
            // Resolves the build temp directory under the key "salfoundation".
            return DirectoryLocator.getBuildTmpDirectory("salfoundation");
        }
    }
}
