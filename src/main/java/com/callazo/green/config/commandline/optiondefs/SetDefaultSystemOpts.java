package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Defines the set-default-system command with two optional arguments: -system naming the system to
 * make the default, and -systemsdir giving the directory that holds its root.
 */
public class SetDefaultSystemOpts extends BaseOpts {
    final Option systemOpt;
    final Option systemsDirOpt;

    public SetDefaultSystemOpts() {
        OptionBuilder.withArgName("system");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Name of system to set as default");
        systemOpt = OptionBuilder.create("system");

        // With no isRequired call, the reset done by the previous create leaves -systemsdir
        // optional, the same as -system.
        OptionBuilder.withArgName("systemsdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory that contains the root of the system to set as default.");
        systemsDirOpt = OptionBuilder.create("systemsdir");

        commandName = "set-default-system";

        options.addOption(systemOpt);
        options.addOption(systemsDirOpt);
    }
}
