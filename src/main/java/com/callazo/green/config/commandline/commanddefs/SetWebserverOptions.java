/*
 * Loads the stored webserver settings, changes them to match the command's options, and writes
 * them back in one step. The SSL mode is always set. Local-only binding and the SOAP mode change
 * only when their options are present.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.config.commandline.CommandLineHelper;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.webserver.SOAPMode;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.WebserverSettingsManager;

/**
 * Sets webserver options and writes them to the webserver configuration.
 */
public class SetWebserverOptions {

    private final ThrowingFunction<String[], BaseOpts, Object, Exception> setWebserverlambda =
            (args, opts) -> {
                // valueOf needs the exact, case-sensitive constant name; a missing or unknown
                // value throws before any settings are loaded, so nothing is written.
                SSLMode sslMode = SSLMode.valueOf(opts.getOptionValue("sslmode"));

                WebserverSettingsManager config = CommandLineHelper.loadConfigurationData();
                config.setSSLMode(sslMode);

                if (opts.hasOption("localonly")) {
                    System.out.println("Configuring server for local access");
                    // The server address is set only when -localonly is present; without it the
                    // stored address is kept.
                    config.setAddressString("127.0.0.1");
                }

                if (opts.hasOption("soapoverhttp")) {
                    final String soapFlag = opts.getOptionValue("soapoverhttp");
                    // parseBoolean is true only for "true", in any case, so any other value
                    // selects the default mode; if the option is absent, the mode is not changed.
                    config.setSoapMode(Boolean.parseBoolean(soapFlag) ? SOAPMode.allowsoapoverhttp : SOAPMode.soapdefaultmode);
                }

                // Every change above is held in memory until this write.
                config.writeConfig();
                return null;
            };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSetWebserverlambda(){
        return setWebserverlambda;
    }

}
