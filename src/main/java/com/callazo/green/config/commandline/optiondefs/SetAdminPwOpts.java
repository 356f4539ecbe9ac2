package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Defines the set-admin-password command, which requires both -system, naming the target system,
 * and -adminpw, carrying the new admin password in clear text as its argument value.
 */
public class SetAdminPwOpts extends BaseOpts {

    final Option systemOpt;
    final Option pwOpt;

    public SetAdminPwOpts() {

        OptionBuilder.withArgName("system");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Name of system to set admin pw on");
        systemOpt = OptionBuilder.create("system");

        OptionBuilder.withArgName("adminpw");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("The clear text password");
        pwOpt = OptionBuilder.create("adminpw");

        commandName = "set-admin-password";
        options.addOption(systemOpt);
        options.addOption(pwOpt);
    }
}
