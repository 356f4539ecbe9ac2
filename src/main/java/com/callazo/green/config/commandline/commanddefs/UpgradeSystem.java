/*
 * Finds the directory of a named system and runs the embedded upgrade on it. By default the
 * directory comes from the product's systems directory, and -systemsdir can name another parent
 * directory. Three positional arguments are passed to EmbeddedUpgrade.main.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.upgrade.EmbeddedUpgrade;

import java.io.File;

public class UpgradeSystem {
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> upgradeSystemlambda = (args,opts)->{

            String system = opts.getOptionValue("system");

            // was systems dir override specified?
            String systemsDirs = opts.getOptionValue("systemsdir");
            // The system name is always joined as a child, so -systemsdir names the parent
            // directory and not the system's own directory.
            File systemsDirFile = systemsDirs == null ?
                    new File(CJProductDirectories.getSystemsDir(), system) :
                    new File(systemsDirs, system);

            // The order of these arguments is fixed, and the first one is null when -progress is
            // not given.
            String[] upgradeArgs = new String[] {
                    opts.getOptionValue("progress"),
                    systemsDirFile.getAbsolutePath(),
                    "verbose"
            };
            EmbeddedUpgrade.main(upgradeArgs);
        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getUpgradeSystemlambda(){
        return upgradeSystemlambda;
    }
}
