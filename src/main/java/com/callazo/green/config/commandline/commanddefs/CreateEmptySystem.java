/*
 * Creates a new, empty system from the product's renewdb.xml. The system's database is created
 * from that file using connection details built by AutoMigrator. The system is then opened in
 * tools mode, and a data session sets the display name. When CJProduct.isAOpen() is false, the
 * session also assigns the admin user and may prebuild discovery configuration. All work is
 * committed before the database server is closed. The command action defaults the database type to
 * DockerAutoMigrate.postgresDbType when "dbtype" is absent.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.Feature;
import com.callazo.green.config.commandline.AutoMigrator;
import com.callazo.green.config.commandline.DockerAutoMigrate;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.controller.proxy.PrebuildConfiguration;
import com.callazo.green.controller.proxy.PrebuildDatabase;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.main.CoreApp;

import java.io.File;

public class CreateEmptySystem
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> createEmptySystemAction = (String[] args, BaseOpts opts) -> {
        String dbNameId = DockerAutoMigrate.createDbNamePrefix(opts);

        createNewSystem(opts.getOptionValue("name"),
                        opts.getOptionValue("dispname"),
                        opts.getOptionValue("systemsdir"),
                        opts.getOptionValue("dbhost"),
                        opts.getOptionValue("dbport"),
                        opts.getOptionValue("roleuser"),
                        opts.getOptionValue("rolepw"),
                        opts.getOptionValue("adminpw"),
                        opts.hasOption("dbtype") ? opts.getOptionValue("dbtype") : DockerAutoMigrate.postgresDbType,
                        dbNameId);

        return null; // if good otherwise exception
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getCreateEmptySystemlambda()
    {
        return createEmptySystemAction;
    }

    /**
     * The order is fixed: the product is initialised, the system is created from XML, the database
     * server is opened, and then a session edits the system. The CJExceptions thrown inside are
     * also caught by the outer handler and wrapped again, so the caller receives the outer message
     * around the inner one.
     */
    void createNewSystem(String systemName, String systemDisplayName, String systemsDir, String dbHost, String dbPort, String dbRole, String dbRollPw, String adminPw, String dbType, String dbNameId) throws CJException
    {
        try {
            // Runs first, before any product-directory or feature lookup below.
            CoreApp.initCJProduct();

            System.out.println("Creating a new empty system [" + systemName + "]: pgPort=" + dbPort + " pgHost=" + dbHost);

            File XMLFile = getDefaultRenewDbXMLFile();

            File systemsDirFile = systemsDir == null ? CJProductDirectories.getSystemsDir() : new File(systemsDir);
            File systemNameFile = new File(systemsDirFile, systemName);
            // From here on, systemName holds the absolute path, so the error messages and every
            // database call below use the full path.
            systemName = systemNameFile.getAbsolutePath();

            if (XMLFile == null || !XMLFile.exists()) {
                System.out.println("Internal Error. Unable to find the renewdb.xml to create database.");
                throw new CJException("Unable to create a new system [ " + systemName + "]: " + "Unable to find the renewdb.xml to create database. ");
            }

            // The database settings are built from the absolute system path and the database name
            // prefix passed in by the action.
            DBInfo.Set dbSet = AutoMigrator.getNewDatabaseInfoSet(systemName, dbType, dbHost, dbPort, dbRole, dbRollPw, dbNameId);
            try {
                CoreDatabaseServer.createSystem(systemName, XMLFile, dbSet);
            }
            catch (Exception e) {
                System.out.println("Internal Error. Unable to create system. " + e.getMessage());
                throw new CJException("Unable to create a new system [ " + systemName + "]: " + e.getMessage(), e);
            }

            CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE, dbSet);

            System.out.println("Opened system " + systemName + " for creation.");

            // The server is closed inside this block, so the session's try-with-resources close
            // happens after CoreDatabaseServer.close().
            try (CoreDataSession dbSession = CoreDataSession.open(1)) {
                dbSession.getExpectedNode("$geo").setDisplayName(systemDisplayName);

                // Admin credentials and prebuilding are applied only when CJProduct.isAOpen() is
                // false.
                if (!CJProduct.isAOpen()) {
                    // Save admin user name and password
                    try {
                        // Failures of either assignment are only printed, so system creation still
                        // continues without an admin user.
                        Operator.assignAdminPassword(dbSession, adminPw);
                        Operator.assignAdminUserName(dbSession, "administrator");

                    }
                    catch (CJDataValueException e) {
                        System.out.println("Error updating admin user for new system [" + systemName + " ]: " + e.getMessage());
                    }
                    catch (CoreIntegrityException e) {
                        System.out.println("No admin user created for new system [ " + systemName + " ]: " + e.getMessage());
                    }

                    // Prebuild database if the product definition supports automated discovery and ccn
                    try {
                        // Prebuilding runs when either discovery feature is supported. CCN support
                        // selects External_Open_External_Ccn, and otherwise External_Open is used.
                        // A CJException here is printed, not rethrown.
                        if (Feature.OpenDiscovery.isSupported() || Feature.CcnDiscovery.isSupported()) {
                            PrebuildDatabase builder = new PrebuildDatabase(dbSession);
                            builder.setRotaryAddress(0);
                            if (Feature.CcnDiscovery.isSupported())
                                builder.build(PrebuildConfiguration.External_Open_External_Ccn);
                            else
                                builder.build(PrebuildConfiguration.External_Open);
                        }
                    }
                    catch (CJException e) {
                        e.printStackTrace();
                    }

                }

                // The session's changes are committed before the root session is written to the
                // database, and the server is closed last.
                dbSession.commit();
                CoreDataSession.getRootSession().commitRootToDB();
                CoreDatabaseServer.close();
            }

        }
        catch (Exception e) {
            System.out.println("Unable to create a new system [ " + systemName + "]: " + e.getMessage());
            throw new CJException("Unable to create a new system [ " + systemName + "]: " + e.getMessage(), e);
        }
    }

    /**
     * Only builds the path. Whether the file exists is checked by createNewSystem.
     */
    public File getDefaultRenewDbXMLFile()
    {
        return new File(CJProductDirectories.getXmlfilesDir(), "renewdb.xml");
    }
}
