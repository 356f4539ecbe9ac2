/*
 * Defines the options of create-database. Five options are required: admin user and password,
 * application user and password, and host. -dbnameid is optional. Each option takes one value, and
 * if any required one is missing, parsing fails and usage is printed.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class CreateDbOpts extends BaseOpts {

    final Option dbauserOpt;
    final Option dbapwOpt;
    final Option roleauserOpt;
    final Option rolepwOpt;
    final Option dbHostOpt;
    final Option dbNameId;

    public CreateDbOpts() {

        OptionBuilder.withArgName("dbauser");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Database admin user name");
        dbauserOpt = OptionBuilder.create("dbauser");

        OptionBuilder.withArgName("dbapw");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Database admin user pw");
        dbapwOpt = OptionBuilder.create("dbapw");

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

        OptionBuilder.withArgName("dbnameid");
        OptionBuilder.hasArg();
        // isRequired(false) makes -dbnameid the only optional option in this set.
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("This value, if present, is added to the db names to make them instance unique");
        dbNameId = OptionBuilder.create("dbnameid");

        // Options are added in this order, and the help output follows the options as registered.
        commandName = "create-database";
        options.addOption(dbauserOpt);
        options.addOption(dbapwOpt);
        options.addOption(roleauserOpt);
        options.addOption(rolepwOpt);
        options.addOption(dbHostOpt);
        options.addOption(dbNameId);
    }
}
