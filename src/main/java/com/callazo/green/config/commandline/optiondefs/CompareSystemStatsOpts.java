/*
 * Defines the options of compare-system-stats: -system is required and -systemsdir is optional,
 * and both take a value.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class CompareSystemStatsOpts extends BaseOpts {

    final Option systemOpt;
    final Option systemsDirOpt;

    public CompareSystemStatsOpts() {

        OptionBuilder.withArgName("system");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Name of system to create stats from");
        systemOpt = OptionBuilder.create("system");

        OptionBuilder.withArgName("systemsdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory that contains the root of the system.");
        systemsDirOpt = OptionBuilder.create("systemsdir");

        commandName = "compare-system-stats";
        options.addOption(systemOpt);
        options.addOption(systemsDirOpt);
    }
}
