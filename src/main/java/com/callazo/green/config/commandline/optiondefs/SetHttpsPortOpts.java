package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Defines the set-https-port command with one optional -port argument; the value is read as text,
 * and nothing here checks that it is numeric.
 */
public class SetHttpsPortOpts extends BaseOpts {
    final Option portOpt;

    public SetHttpsPortOpts() {
        OptionBuilder.withArgName("port");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("HTTPS port value, numeric");
        portOpt = OptionBuilder.create("port");

        commandName = "set-https-port";
        options.addOption(portOpt);

    }
}
