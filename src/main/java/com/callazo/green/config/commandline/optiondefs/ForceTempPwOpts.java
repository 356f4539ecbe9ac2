/*
 * Defines the force-temp-password command, which needs both -system, naming the target system, and
 * -defaultuserpw, giving the clear text password set for users forced to reset.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class ForceTempPwOpts extends BaseOpts {

    final Option systemOpt;
    final Option pwOpt;

    public ForceTempPwOpts() {

        OptionBuilder.withArgName("system");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Name of system to set force password change on");
        systemOpt = OptionBuilder.create("system");

        // The password arrives as a plain argument value; both options are required, so parsing
        // fails if either is missing.
        OptionBuilder.withArgName("defaultuserpw");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("The clear text password for all forced password reset users");
        pwOpt = OptionBuilder.create("defaultuserpw");

        commandName = "force-temp-password";
        options.addOption(systemOpt);
        options.addOption(pwOpt);
    }

}
