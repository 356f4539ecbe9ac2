/*
 * Design application mode; isDesign returns true. start brings up the core, the server database,
 * the telnet daemon, the Tomcat subsystem and the event point cache, then checks for update
 * failures. stop releases these roughly in reverse order: cache, Tomcat, all remaining subsystems,
 * database, and finally the timed-event thread.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.event.EventPointCache;
import com.callazo.green.core.main.AppMode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.ServerAppMode;
import com.callazo.green.core.process.executable.Telnetd;
import com.callazo.green.core.ui.TomcatLauncher;

public class DesignAppMode extends AppMode{

    protected void start() throws Exception {
        Core.start();
        openDatabase();
        Telnetd.createTelnetd();
        CoreApp.getSubsystemManager().startSubsystem(TomcatLauncher.class);
        EventPointCache.init();
        ServerAppMode.checkForUpdateFailures();
    }

    protected void stop() {
        EventPointCache.close();
        // Tomcat is stopped by class before stopAllSubsystems, so it goes down ahead of the other
        // subsystems.
        CoreApp.getSubsystemManager().stopSubsystem(TomcatLauncher.class);
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreDatabaseServer.close();
        TimedEvent.stopExecutionThread();
    }

    protected boolean isDesign()
    {
        return true;
    }

    protected void openDatabase() throws Exception {
        CoreDatabaseServer.openForServer();
    }
}
