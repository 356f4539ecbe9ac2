/*
 * Records in the webserver settings whether the client address is taken from forwarded information
 * or from the request itself, then saves the settings.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.config.commandline.CommandLineHelper;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.webserver.WebserverSettingsManager;

public class SetClientAddr
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> setClientAddrlambda = (args, opts) -> {

        WebserverSettingsManager config = CommandLineHelper.loadConfigurationData();
        // If both flags are given, forwarded wins; with neither, the usage text is thrown as an
        // IllegalArgumentException before anything is written.
        if (opts.hasOption("forwarded"))
            config.setClientAddressIsForwarded(true);
        else if (opts.hasOption("request"))
            config.setClientAddressIsForwarded(false);
        else
            throw new IllegalArgumentException(opts.getUsage());

        config.writeConfig();

        return null;
    };
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSetClientAddrlambda() { return setClientAddrlambda; }
}
