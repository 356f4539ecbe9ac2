package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Defines the set-memory-opts command with one required -maxmemory argument giving the server's
 * maximum memory; the value is taken as text and is not validated here.
 */
public class SetMemoryOpts extends BaseOpts {
    final Option maxMemoryOpt;

    public SetMemoryOpts() {
        OptionBuilder.withArgName("maxmemory");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Maximum memory to allocate to server");
        maxMemoryOpt = OptionBuilder.create("maxmemory");

        commandName = "set-memory-opts";

        options.addOption(maxMemoryOpt);

    }

}
