package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;

/**
 * Defines the set-client-addr command with two argument-less flags, -forwarded and -request, built
 * directly with the Option constructor instead of OptionBuilder.
 */
public class SetClientAddrOpts extends BaseOpts {
    public SetClientAddrOpts() {
        commandName = "set-client-addr";
        options.addOption(new Option("forwarded", "Client address is found in X-Forwarded-For"));
        options.addOption(new Option("request", "Client address is found in request"));
    }

}
