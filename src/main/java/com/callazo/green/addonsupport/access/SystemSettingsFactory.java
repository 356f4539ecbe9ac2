package com.callazo.green.addonsupport.access;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the {@link SystemSettings} of the system.
 */
public class SystemSettingsFactory {
    private SystemSettingsFactory() {
    }

    /**
     * @return the current system settings
     */
    @NotNull
    public static SystemSettings newSystemSettings() {
        // Looked up by bean name on every call; the name must match the bean definition.
        return ApplicationContextFactory.getBean(SystemSettings.class, "systemSettings");
    }
}
