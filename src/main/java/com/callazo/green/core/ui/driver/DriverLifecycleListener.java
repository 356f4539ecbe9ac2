package com.callazo.green.core.ui.driver;

import java.io.File;

/**
 * Listener for when the file of a driver is loaded or unloaded by the Core.
 *  
 */
public interface DriverLifecycleListener {
    /**
     * Called with the driver's file under the system directory.
     */
    void load(File warFile);

    void unload(File warFile);
}
