/*
 * Defines the integrity-check command: a required -systemsdir pointing at the system root, flags
 * for JSON output (-json), verbose progress (-v) and automatic fixing (-fix), and an optional -out
 * naming a file to write output to. Options are built one at a time with OptionBuilder and then
 * added to the inherited options set.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class IntegrityCheckOpts extends BaseOpts {

    final Option systemsDirOpt;
    final Option jsonOpt;
    final Option verboseOpt;
    final Option outOpt;
    final Option fixOpt;

    public IntegrityCheckOpts() {
        // -systemsdir is the only required option; every other one lacks an isRequired call, so
        // the reset done by each create leaves it optional.
        OptionBuilder.withArgName("systemsdir");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("The directory that contains the root of the system that is checked.");
        systemsDirOpt = OptionBuilder.create("systemsdir");

        OptionBuilder.withArgName("json");
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Output as JSON.");
        jsonOpt = OptionBuilder.create("json");

        OptionBuilder.withArgName("verbose");
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Verbose progress.");
        verboseOpt = OptionBuilder.create("v");

        // -out takes one argument, the output file name.
        OptionBuilder.withArgName("out");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Write output to file.");
        outOpt = OptionBuilder.create("out");

        OptionBuilder.withArgName("fix");
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Fix all automatically fixable problems.");
        fixOpt = OptionBuilder.create("fix");

        commandName = "integrity-check";
        options.addOption(systemsDirOpt);
        options.addOption(jsonOpt);
        options.addOption(verboseOpt);
        options.addOption(outOpt);
        options.addOption(fixOpt);
    }
}
