/*
 * Subsystem that starts the embedded Tomcat server and keeps its driver apps in step with driver
 * lifecycle events. start calls init first, which loads the webserver settings and gets the server
 * from TomcatServerSingleton. After the server starts, a listener is registered with
 * DriverLifecycle so that later driver loads and unloads add or remove apps. Drivers that already
 * exist are replayed to that listener. stop acts only once init has set ts.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.system.Subsystem;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.driver.DriverLifecycle;
import com.callazo.green.core.ui.driver.DriverLifecycleListener;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.File;

public class TomcatLauncher implements Subsystem {

    protected TomcatServer ts;
    /**
     * Resolved once, when the class loads, as "addons" under the program data directory.
     */
    private final static File ADDONS_DIR = new File(CJProductDirectories.getProgramDataDir(), "addons");

    protected void init() throws Exception {
        WebserverSettingsManager conf = new WebserverSettingsManager();
        conf.loadConfig();
        ts = TomcatServerSingleton.init(conf, ADDONS_DIR, Core.getSystemDirectory(), CJProduct.isDeveloperIgnoreOverride());
    }

    public void start() throws Exception {
        init();
        ts.start();

        TomcatDriverLifecycleListener driverListener = new TomcatDriverLifecycleListener(ts);
        DriverLifecycle.singleton.registerLifecycleListener(driverListener);
        // Replays drivers that already exist to the same listener, so drivers loaded before Tomcat
        // started are also deployed as apps.
        DriverLifecycle.singleton.notifyOfExistingDrivers(driverListener);
    }

    public void stop() throws Exception {
        if (this.ts != null) {
            ts.stop();
        }
    }

    /**
     * Adapter that forwards driver load and unload events to adding and removing driver apps on
     * the server.
     */
    private static class TomcatDriverLifecycleListener implements DriverLifecycleListener {
        TomcatServer tomcatServer;

        public TomcatDriverLifecycleListener(TomcatServer tomcatServer) {
            this.tomcatServer = tomcatServer;
        }

        public void load(File driverFile) {
            tomcatServer.addDriverApp(driverFile);
        }

        public void unload(File driverFile) {
            tomcatServer.removeDriverApp(driverFile);
        }
    }
}
