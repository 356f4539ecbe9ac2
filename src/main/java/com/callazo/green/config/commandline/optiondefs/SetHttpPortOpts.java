package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Defines the set-http-port command with one optional -port argument; the value is taken as text
 * and is not checked to be numeric here.
 */
public class SetHttpPortOpts extends BaseOpts {
    final Option portOpt;

    public SetHttpPortOpts() {
        OptionBuilder.withArgName("port");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("HTTP port value, numeric");
        portOpt = OptionBuilder.create("port");

        commandName = "set-http-port";
        options.addOption(portOpt);

    }
}
