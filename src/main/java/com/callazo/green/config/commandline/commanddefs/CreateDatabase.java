/*
 * Prepares a PostgreSQL server for a system. It connects with the admin host, user and password
 * from the options and creates a role. It then grants that role to the admin user and creates four
 * databases for the role. The databases share one name prefix and differ by the suffixes core,
 * event, audit and trend.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.config.commandline.DockerAutoMigrate;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.config.commandline.optiondefs.DatabaseInitializer;

public class CreateDatabase
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> createDatabaseAction = (String[] args, BaseOpts opts) -> {
        DatabaseInitializer databaseInitializer = new DatabaseInitializer(opts.getOptionValue("dbhost"),
                                                                          opts.getOptionValue("dbauser"),
                                                                          opts.getOptionValue("dbapw"));
        // Each database name is this prefix with a suffix appended directly, since no separator is
        // added here.
        String dbNameId = DockerAutoMigrate.createDbNamePrefix(opts);

        // Called before any change is made, and its return value is not used.
        databaseInitializer.getPgSqlVersion();

        // create the role, grant the role to the admin role and create the databases
        databaseInitializer.createPgRole(opts.getOptionValue("roleuser"), opts.getOptionValue("rolepw"));
        // The role is granted and used as database owner only after it has been created, because
        // PostgreSQL rejects references to a role that does not exist.
        databaseInitializer.grantRoleToDba(opts.getOptionValue("roleuser"), opts.getOptionValue("dbauser"));
        databaseInitializer.createPgSqlDb(opts.getOptionValue("roleuser"), dbNameId + "core");
        databaseInitializer.createPgSqlDb(opts.getOptionValue("roleuser"), dbNameId + "event");
        databaseInitializer.createPgSqlDb(opts.getOptionValue("roleuser"), dbNameId + "audit");
        databaseInitializer.createPgSqlDb(opts.getOptionValue("roleuser"), dbNameId + "trend");

        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getCreateDatabaselambda()
    {
        return createDatabaseAction;
    }
}
