package com.callazo.green.core.main;

import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.event.EventServices;
import com.callazo.green.core.ui.TomcatLauncher;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.webserver.WebserverSettingsManager;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The server mode behind the licence check, in a JVM of its own started in a copy of the
 * installation: on a new Derby system it brings up its subsystems in order (web server on a
 * loopback port), stops them, and the application ends through CoreApp.shutdown.
 */
class ServerStartTest
{
    /** Runs in the child JVM, whose working directory is the installation. */
    public static class ServerRun
    {
        public static void main(String[] args) throws Exception
        {
            WebserverSettingsManager settings = new WebserverSettingsManager();
            settings.loadConfig();
            settings.setPortNumber(0);
            settings.setAddressString("127.0.0.1");
            settings.writeConfig();
            CoreTestSystems.create("site");
            // the new system is opened as when it was created: opening an existing one checks the licensed products
            ServerAppMode mode = new ServerAppMode()
            {
                @Override
                protected void openDatabase() throws Exception
                {
                    CoreDatabaseServer.open("site", false, true, CoreDatabaseServer.SERVER_MODE);
                }
            };
            mode.start();
            SubsystemManager subsystems = CoreApp.getSubsystemManager();
            System.out.println("RUNNING events=" + subsystems.isSubsystemRunning(EventServices.class)
                + " trends=" + ServiceManager.isServiceRunning("TrendHistorianService")
                + " comm=" + subsystems.isSubsystemRunning(FieldComm.class)
                + " web=" + subsystems.isSubsystemRunning(TomcatLauncher.class));
            mode.stop();
            System.out.println("STOPPED " + subsystems.getAllRunningSubsystems().size() + " " + CoreDatabaseServer.isDatabaseAvailable());
            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
        }
    }

    @Test
    void serverModeStartsSubsystemsAndShutsDown(@TempDir File install) throws Exception
    {
        FileUtils.copyDirectory(new File("install"), install);
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Dcjprogramdata.dir=" + new File(install, "programdata"),
            "-cp", classPath(), ServerRun.class.getName())
            .directory(install).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW.getCode(), p.exitValue(), out);
        // the event services read the licensed alarm limit (MaxAlarmsCount) and stay down without a licence
        assertTrue(out.contains("RUNNING events=false trends=true comm=true web=true"), out);
        assertTrue(out.contains("STOPPED 0 false"), out);
    }

    private static String classPath()
    {
        Set<String> cp = new LinkedHashSet<String>();
        for (ClassLoader l = ServerStartTest.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader)
                for (URL url : ((URLClassLoader) l).getURLs())
                    cp.add(new File(url.getPath()).getAbsolutePath());
        for (String s : System.getProperty("java.class.path").split(File.pathSeparator))
            cp.add(new File(s).getAbsolutePath());
        return String.join(File.pathSeparator, cp);
    }
}
