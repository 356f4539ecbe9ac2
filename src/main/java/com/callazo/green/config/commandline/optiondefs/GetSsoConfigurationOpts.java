/*
 * Defines the get-sso-config command with an optional -system argument and a -json flag that
 * selects JSON output.
 */
package com.callazo.green.config.commandline.optiondefs;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class GetSsoConfigurationOpts extends BaseOpts {

    final Option systemOpt;
    final Option jsonOpt;

    public GetSsoConfigurationOpts() {
        OptionBuilder.withArgName("system");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("Name of system to apply SSO operations to");
        systemOpt = OptionBuilder.create("system");

        // hasArg(false) makes -json a flag; because isRequired is never called, it stays optional
        // like -system.
        OptionBuilder.withArgName("json");
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Output as JSON.");
        jsonOpt = OptionBuilder.create("json");

        commandName = "get-sso-config";

        options.addOption(jsonOpt);
        options.addOption(systemOpt);

    }
}
