/*
 * Defines the enable-addon command, whose only option is a required -addon that takes the add-on
 * name as its argument.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class EnableAddonOpts extends BaseOpts {
    final Option addonOpt;

    public EnableAddonOpts() {
        OptionBuilder.withArgName("addon");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("The name of the addon to enable");
        addonOpt = OptionBuilder.create("addon");

        commandName = "enable-addon";
        options.addOption(addonOpt);

    }
}
