/*
 * Defines the import-system-state command. It requires the export bundle, the temporary source and
 * permanent destination system names, the application role user and password, and the database
 * host and port. The optional extras are -volume with a base directory, the -t trends flag,
 * -systemsdir, and -dbnameid, a value added to database names to make them unique per instance.
 * Every option is built with OptionBuilder's static calls and then registered in one block at the
 * end, under the inherited commandName and options fields.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class ImportSystemOpts extends BaseOpts {
    final Option bundleOpt;
    final Option srcSystemOpt;
    final Option destSystemOpt;
    final Option roleauserOpt;
    final Option rolepwOpt;
    final Option dbHostOpt;
    final Option dbPortOpt;
    final Option volumeOpt;
    final Option trendsOpt;
    final Option systemsDirOpt;
    final Option dbNameId;

    public ImportSystemOpts() {
        // These must always be provided
        OptionBuilder.withArgName("bundle");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Archive bundle zip file from export-system-state");
        bundleOpt = OptionBuilder.create("bundle");

        OptionBuilder.withArgName("source");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System name of temporary Derby system to migrate from");
        srcSystemOpt = OptionBuilder.create("source");

        OptionBuilder.withArgName("dest");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System name of permanent DB system to migrate to");
        destSystemOpt = OptionBuilder.create("dest");

        OptionBuilder.withArgName("roleuser");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Application user name");
        roleauserOpt = OptionBuilder.create("roleuser");

        OptionBuilder.withArgName("rolepw");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Application user pw");
        rolepwOpt = OptionBuilder.create("rolepw");

        OptionBuilder.withArgName("dbhost");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System database IP host");
        dbHostOpt = OptionBuilder.create("dbhost");

        // The port is taken as a text argument, and nothing here checks that it is numeric.
        OptionBuilder.withArgName("dbport");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System database IP port");
        dbPortOpt = OptionBuilder.create("dbport");

        // These are optional
        OptionBuilder.withArgName("volume base directory");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Populate target volumes on import");
        volumeOpt = OptionBuilder.create("volume");

        // -t is a bare flag with a one-character name, the same flag name the export command uses
        // for trends.
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Include trends database on import");
        trendsOpt = OptionBuilder.create('t');

        // No isRequired call is made here, so create's reset leaves -systemsdir optional.
        OptionBuilder.withArgName("systemsdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory that contains the root of the system to import.");
        systemsDirOpt = OptionBuilder.create("systemsdir");

        // When -dbnameid is absent, database names are used without the added value.
        OptionBuilder.withArgName("dbnameid");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("This value, if present, is added to the db names to make them instance unique");
        dbNameId = OptionBuilder.create("dbnameid");

        commandName = "import-system-state";
        options.addOption(bundleOpt);
        options.addOption(srcSystemOpt);
        options.addOption(destSystemOpt);
        options.addOption(roleauserOpt);
        options.addOption(rolepwOpt);
        options.addOption(dbHostOpt);
        options.addOption(dbPortOpt);
        options.addOption(volumeOpt);
        options.addOption(trendsOpt);
        options.addOption(systemsDirOpt);
        options.addOption(dbNameId);
    }
}
