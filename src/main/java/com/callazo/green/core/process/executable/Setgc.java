/*
 * Implements the "setgc" command, which shows or changes the gcimpl entry in the launcher
 * configuration loaded through MonitoredLauncher. Given an argument, it maps default, g1 or
 * parallel to an empty value, -XX:+UseG1GC or -XX:+UseParallelGC. It stores that value with
 * setOrAdd and saves the configuration. It then reports the current value from the same in-memory
 * configuration. An IOException from loading or saving prints its message and returns 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.launcher.Configuration;

import java.io.IOException;

public class Setgc extends CoreBuiltinBase {

 /* CoreProcInfo BLOCK START {*/
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;  //valid value either USERTYPE_NORMAL or USERTYPE_DEVELOPER
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;  //valid values HELPTYPE_COMMON, HELPTYPE_UNCOMMON, HELPTYPE_DEVELOPER, HELPTYPE_HIDDEN
        info.userPriv = 105;

        info.description = "show / set current Java GC impl";
        info.usage = "setgc ...................................... show current GC impl\r\n" +
                "setgc [default|g1|parallel] ... set GC impl (restart required)";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }
    /* CoreProcInfo BLOCK END } */

    protected static final String XX_USE_PARALLEL_GC = "-XX:+UseParallelGC";
    protected static final String XX_USE_G1_GC = "-XX:+UseG1GC";
    /**
     * Configuration key that holds the GC argument.
     */
    protected static final String GCIMPL_KEY = "gcimpl";

    @Override
    public int builtinMain() {
        try {
            final Configuration config = MonitoredLauncher.loadConfiguration();
            if (hasMoreArgs()) {
                final String newImpl = nextStringArg(XX_USE_PARALLEL_GC);
                if ("default".equals(newImpl)) {
                    // "default" stores an empty value, which the report below shows as "none set -
                    // VM default".
                    setOrAdd(config, "");
                } else if ("g1".equals(newImpl)) {
                    setOrAdd(config, XX_USE_G1_GC);
                } else if ("parallel".equals(newImpl)) {
                    setOrAdd(config, XX_USE_PARALLEL_GC);
                } else {
                    stderr.println("not a valid GC impl value");
                    // Returns before saving, so an invalid value leaves the stored configuration
                    // as it was.
                    return 2;
                }
                MonitoredLauncher.saveConfiguration(config);
                stdout.println("Application must be restarted to take effect.");
            }
            // Reads the configuration object just changed, so after a set this shows the new value
            // even though it only applies after a restart.
            final String gcImpl = config.getValue(GCIMPL_KEY, "");
            if (gcImpl == null || gcImpl.isBlank()) {
                stdout.println("none set - VM default");
            } else {
                stdout.println("GC arg set to: " + gcImpl);
            }
            return 0;
        } catch (IOException e) {
            stderr.println(e.getMessage());
            return 2;
        }
    }

    private void setOrAdd(final Configuration config, final String value) {
        // Overwrites the key when it exists and adds it otherwise.
        if (config.hasProperty(GCIMPL_KEY)) {
            config.setValue(GCIMPL_KEY, value);
        } else {
            config.add(GCIMPL_KEY, value, true);
        }
    }

}
