package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Defines the reset-empty-passwords command, which requires both -system, naming the target
 * system, and -temppw, the temporary password to set for the affected users.
 */
public class ResetEmptyPwOpts extends BaseOpts {

    final Option systemOpt;
    final Option tempPwOpt;

    public ResetEmptyPwOpts() {

        OptionBuilder.withArgName("system");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Name of system to set force password change on");
        systemOpt = OptionBuilder.create("system");

        // The temporary password is given as a plain argument value; leaving it out makes parsing
        // fail because the option is required.
        OptionBuilder.withArgName("temppw");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Temporary password to set for user");
        tempPwOpt = OptionBuilder.create("temppw");

        commandName = "reset-empty-passwords";
        options.addOption(systemOpt);
        options.addOption(tempPwOpt);
    }

}
