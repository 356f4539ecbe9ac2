/*
 * Keeps the "systemdir" setting of the "core" settings group, storing it with forward slashes and
 * returning it with backslashes when the OS is Windows. Instances read and write through the
 * inherited getSetting and setSetting. The static helpers build a new manager on each call: either
 * load and then read, or set and then write. The quiet save variant logs a write failure instead
 * of throwing it.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import org.jetbrains.annotations.NotNull;

public class CoreSettingsManager extends AbstractSettingsManager {
    public static final String UNSPECIFIED_SYSTEM = "<unspecified>";

    private static final CJTrace trace = new CJTrace(CoreSettingsManager.class);

    private static final String SYSTEM_KEY = "systemdir";

    @SuppressWarnings({"WeakerAccess", "unused"})
    public CoreSettingsManager() {
        super("core", new String[]{SYSTEM_KEY});
    }

    @NotNull
    public String getSystemString() {
        String sysString = getSetting(SYSTEM_KEY, UNSPECIFIED_SYSTEM);
        if (CJProduct.isOsWindows()) {
            // replaceAll treats its arguments as a regex and a replacement, so "\\\\" yields one
            // backslash; for example, "C:/sys/dir" becomes "C:\sys\dir".
            sysString = sysString.replaceAll("\\/", "\\\\"); // conversion: '/' --> '\'
        }
        return sysString;
    }

    public void setSystemString(@NotNull String systemString) {
        if (CJProduct.isOsWindows()) {
            // A literal, non-regex replace, so "C:\sys" is stored as "C:/sys".
            systemString = systemString.replace("\\", "/"); // conversion: '\' --> '/'
        }
        setSetting(SYSTEM_KEY, systemString);
    }

    /**
     * Loads the settings and returns the configured system directory.
     * @return the system directory, or {@link #UNSPECIFIED_SYSTEM} if none is set
     */
    @SuppressWarnings("unused")
    public static String getSelectedSystem() {

        CoreSettingsManager mgr = new CoreSettingsManager();

        mgr.loadConfigQuietly();
        
        // The value comes back already converted for Windows by getSystemString.
        return mgr.getSystemString();
    }


    public static void setAndSaveSystemString(@NotNull String systemString) throws CJConfigurationException {

        CoreSettingsManager settings = new CoreSettingsManager();

        // Normalises the slashes before writeConfig persists the value.
        settings.setSystemString(systemString);

        settings.writeConfig();
    }

    /**
     * Saves the system directory, logging any error instead of throwing it.
     * @param systemString: is the directory where the system files are located.
     */
    public static void setAndSaveSystemStringQuietly(@NotNull String systemString) {

        try {
            setAndSaveSystemString(systemString);
        }
        catch (CJConfigurationException e) {
            String msg = "Encountered error while writing server configuration";
            if (trace.on) trace.error(msg, e);
            CJProduct.logFault(msg, e);
        }
    }

    public static boolean canWriteSettingsFile() {
        // True when the file does not exist yet, or when it exists and is writable.
        return !SERVER_PROPERTIES.exists() || SERVER_PROPERTIES.canWrite();
    }
}
