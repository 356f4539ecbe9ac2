package com.callazo.salamander.foundation.connection;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseVersionMismatchException;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.SalFileUtility;
import com.callazo.salamander.foundation.datastore.DatabaseUtility;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

import java.io.File;
import java.util.List;

/**
 * A factory for creating and maintaining the connection objects.
 * It creates database connections and/or file connections given the right information.
 * 
 */
public class ConnectionFactory {

    /**
     * Creates a sal connection object given a specific sal and the preferred connection type.
     * @param sal The sal to create a connection to
     * @param connectionType The preferred connection type to connect through
     * @param salPreferences Preferences used to initialize the connection
     * @return The initialized connection
     * @throws SalConnectionException If the connection cannot be created
     */
    public static SalConnection createConnection(Sal sal, SalConnectionType connectionType, SalPreferences salPreferences)
        throws SalConnectionException{

        // The FILE branch can yield null when no library in the sals directory matches the sal id,
        // in which case a SalConnectionException is thrown.
        SalConnection salConnection;

        //Create the connection of the requested type
        switch (connectionType) {
            case DATABASE:
                salConnection = createDBConnection(sal, salPreferences);
                break;
            case FILE:
                // Passing true restricts the search to the highest version of each library.
                salConnection = createFileConnectionFromPreferences(sal, salPreferences, true);
                if (salConnection == null) {
                    throw new SalConnectionException("No sal library found for the requested sal.",
                            sal, connectionType, salPreferences);
                }
                break;
            default:
                throw new SalConnectionException("Unknown connection type given.  Developer error",
                        sal, connectionType, salPreferences);
        }

        //Initialize the connection with the preferences
        salConnection.initializeConnection(salPreferences);

        return salConnection;
    }


    /**
     * Creates a connection to a sal file directly.  This connection does not know anything about the database since it
     * is using a file directly.
     * @param file The file to create the connection to
     * @return The initialized file connection
     * @throws SalConnectionException If for some reason, the file is not what the connection was expecting or is invalid
     */
    public static FileConnection createDirectFileConnection(File file, SalPreferences salPreferences)
        throws SalConnectionException{
            FileConnection connection = new FileConnection(file);
            connection.initializeConnection(salPreferences);
            return connection;
    }

    /**
     * Creates a file connection from the supported libraries in the sals directory.
     * @param sal The sal we are looking for
     * @param salPreferences The preferences used to load the connections
     * @param onlyIncludeLatestVersions Indicates that we should ignore older versions of the library and pull out
     *                                  only the highest version
     * @return The connection for the sal, or null if none was found
     * @throws SalConnectionException If the folder is not valid or the file specified is not a valid file
     */
    private static FileConnection createFileConnectionFromPreferences(Sal sal,
                                                                     SalPreferences salPreferences,
                                                                     boolean onlyIncludeLatestVersions)
        throws SalConnectionException{

        // Every supported connection in the directory is created here; all but the match are
        // closed below so the unused ones are released.
        List<SalConnection> connections = SalFileUtility.getSupportedSalConnections(
                EquipmentBuilderDirectory.getSalsDirectory(), salPreferences, onlyIncludeLatestVersions);

        FileConnection requestedConnection = null;

        //Make sure we close all the connections but the one we are returning
        try {
            if (connections != null) {
                for (SalConnection salConnection : connections) {
                    // If several connections share the id, the last match wins and the earlier
                    // matches are neither returned nor closed.
                    if (sal.getId().equals(salConnection.getConnectionInfo().getSalID())) {
                        requestedConnection = (FileConnection)salConnection;
                    }else {
                        salConnection.close();
                    }
                }
            }
        }catch (Exception e) {
            //If we had a problem closing a connection, let's just continue so we can release whatever connection we
            //are returning
        }

        return requestedConnection;
    }


    /**
     * Creates a database connection object.
     * @param sal The specific sal file to connect to
     * @param salPreferences The preferences passed along with any connection error
     * @return The database connection
     * @throws SalConnectionException Thrown if we cannot connect with the database at all
     */
    private static DBConnection createDBConnection(Sal sal, SalPreferences salPreferences) throws SalConnectionException {
        try {
            SALCrossDatabase salCrossDatabase = DatabaseUtility.createSalDatabaseConnection(sal);
            return new DBConnection(salCrossDatabase);
        }catch (DatabaseException e) {
            throw new SalConnectionException("Unable to connect to database.  " + e.getMessage(),
                    sal, SalConnectionType.DATABASE, salPreferences);
        }catch (DatabaseVersionMismatchException e) {
            throw new SalConnectionException("Database version mismatch.  " + e.getMessage(),
                    sal, SalConnectionType.DATABASE, salPreferences);
        }
    }


    /**
     * Creates a direct connection to the xdatabase using an already existing connection
     * @param salCrossDatabase Cross database connection
     * @return The initialized database connection
     * @throws SalConnectionException Thrown if we cannot connect to an invalid salCrossDatabase given in
     */
    public static DBConnection createDirectDatabaseConnection(SALCrossDatabase salCrossDatabase, SalPreferences salPreferences)
        throws SalConnectionException{

            DBConnection connection = new DBConnection(salCrossDatabase);
            connection.initializeConnection(salPreferences);
            return connection;
    }

}
