/*
 * Defines the options of create-empty-system. There are ten options, each taking one value. Seven
 * are required: roleuser, rolepw, dbport, dbhost, name, dispname and adminpw. systemsdir, dbtype
 * and dbnameid are optional. If any required option is absent, parsing fails and the usage text is
 * printed.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class CreateEmptySystemOpts extends BaseOpts {

    final Option roleauserOpt;
    final Option rolepwOpt;
    final Option dbPortOpt;
    final Option dbHostOpt;
    final Option nameOpt;
    final Option dispNameOpt;
    final Option adminPwOpt;
    final Option systemsDirOpt;
    final Option dbTypeOpt;
    final Option dbNameId;

    public CreateEmptySystemOpts() {

        OptionBuilder.withArgName("roleuser");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Application DB user name");
        roleauserOpt = OptionBuilder.create("roleuser");

        OptionBuilder.withArgName("rolepw");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Application DB user pw");
        rolepwOpt = OptionBuilder.create("rolepw");

        OptionBuilder.withArgName("dbport");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System database IP port");
        // The port is read as text here; any check of its number is left to the code that uses it.
        dbPortOpt = OptionBuilder.create("dbport");

        OptionBuilder.withArgName("dbhost");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System database IP host");
        dbHostOpt = OptionBuilder.create("dbhost");

        OptionBuilder.withArgName("name");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System name");
        nameOpt = OptionBuilder.create("name");

        OptionBuilder.withArgName("dispname");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("System display name");
        dispNameOpt = OptionBuilder.create("dispname");

        OptionBuilder.withArgName("adminpw");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("BAS server admin password");
        adminPwOpt = OptionBuilder.create("adminpw");

        OptionBuilder.withArgName("systemsdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory that contains the root of the system that is created.");
        // -systemsdir never calls isRequired, so it is optional and may be left out.
        systemsDirOpt = OptionBuilder.create("systemsdir");

        OptionBuilder.withArgName("dbtype");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("the database type, PostgreSQL or Derby.");
        // -dbtype is also optional; its description names the two accepted types, but parsing does
        // not check the value.
        dbTypeOpt = OptionBuilder.create("dbtype");

        OptionBuilder.withArgName("dbnameid");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("This value, if present, is added to the db names to make them instance unique");
        // -dbnameid is marked optional explicitly, like the other two optional entries.
        dbNameId = OptionBuilder.create("dbnameid");

        // commandName becomes the syntax line of the usage text printed when parsing fails.
        commandName = "create-empty-system";
        options.addOption(roleauserOpt);
        options.addOption(rolepwOpt);
        options.addOption(dbPortOpt);
        options.addOption(dbHostOpt);
        options.addOption(nameOpt);
        options.addOption(dispNameOpt);
        options.addOption(adminPwOpt);
        options.addOption(systemsDirOpt);
        options.addOption(dbTypeOpt);
        options.addOption(dbNameId);
    }
}
