package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Defines the license-status command with a single -full flag; isRequired(true) makes it
 * mandatory, so parsing fails unless -full is given.
 */
public class LicenseStatusOpts extends BaseOpts {
    final Option fullOpt;

    public LicenseStatusOpts() {
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(true);
        OptionBuilder.withDescription("Check full status including platform OS compatibility");
        fullOpt = OptionBuilder.create("full");

        commandName = "license-status";

        options.addOption(fullOpt);

    }
}
