/*
 * Implements a shell command that lists the subsystems the subsystem manager reports as running,
 * and starts, stops or queries one of them by name. builtinMain reads the first argument. With no
 * argument it lists the running subsystems. With "stopall" it asks the manager to stop everything
 * and then lists whatever still runs. Any other word is resolved to a class and may be followed by
 * an action, which defaults to status. Names are translated to and from class names through
 * knownSubystems, so the four listed classes can be typed by simple name in any case; any other
 * subsystem must be given by its fully qualified class name.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.system.Subsystem;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.event.EventServices;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.SubsystemManager;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.ui.JediView;
import com.callazo.green.core.ui.TomcatLauncher;

import java.util.Arrays;
import java.util.List;

public class Subsys extends CoreBuiltinBase
{

    /**
     * Filled by the static block below, which runs when the class is initialised and so before
     * getProcInfo can return this object.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Give status and start/stop services.";
        info.usage = "subsys [name] [start/stop/status]\r\n" +
                "   show all subsystems, or just the named one\r\n" +
                "   and optionall start/stop the named one\r\n" +
                "subsys stopall\r\n" +
                "   stop all subsystems";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Table used by both name translators; matching is case-insensitive and the first match in
     * this order wins.
     */
    private static List<Class> knownSubystems = Arrays.asList(FieldComm.class, EventServices.class, JediView.class, TomcatLauncher.class);

    @Override
    public int builtinMain()
    {
        SubsystemManager subsystemManager = CoreApp.getSubsystemManager();

        // A null default lets a missing first argument be told apart from any typed word.
        String ss = nextStringArg(null);

        boolean reportAll = false;
        if (ss == null)
        {
            // show all
            reportAll = true;
        } else if (ss.equalsIgnoreCase("stopall"))
        {
            stdout.println("trying to stop all...");
            subsystemManager.stopAllSubsystems();
            stdout.println("done trying");
            // The list that follows shows anything that is still running after the stop attempt.
            reportAll = true;
        } else
        {
            // a particular ss was specified.
            Class<? extends Subsystem> ssClass;
            try
            {
                // Unknown names pass through unchanged and make Class.forName throw, which ends
                // the command with exit code 127; for example "jediview" becomes JediView's full
                // class name first.
                ssClass = (Class<? extends Subsystem>) Class.forName(toFullyQualifiedClassName(ss));
            } catch (Exception e)
            {
                stdout.println("Subsystem named " + ss + " not found");
                return 127;
            }
            // A missing action defaults to "status", so "subsys fieldcomm" only reports the state.
            String action = nextStringArg("status");
            if (action.equalsIgnoreCase("start"))
            {
                // start it
                if (!subsystemManager.isSubsystemRunning(ssClass))
                {
                    stdout.println("trying to start " + ss);
                    // startSubsystem's boolean result decides between exit code 2 and the
                    // "started" message.
                    if (!subsystemManager.startSubsystem(ssClass))
                    {
                        stdout.println(ss + " failed to start");
                        return 2;
                    }
                    stdout.println(ss + " started");
                } else
                {
                    stdout.println(ss + " is already running");
                }
            } else if (action.equalsIgnoreCase("stop"))
            {
                // stop it
                if (subsystemManager.isSubsystemRunning(ssClass))
                {
                    stdout.println("trying to stop " + ss);
                    subsystemManager.stopSubsystem(ssClass);
                    // Whether the stop worked is judged by asking for the running state again, not
                    // by a return value.
                    if (subsystemManager.isSubsystemRunning(ssClass))
                    {
                        stdout.println(ss + " failed to stop");
                        return 2;
                    }
                    stdout.println(ss + " stopped");
                } else
                {
                    stdout.println(ss + " is not running");
                }
            } else if (action.equalsIgnoreCase("status"))
            {
                // give status only
                stdout.println(ss + " is " + (subsystemManager.isSubsystemRunning(ssClass) ? "" : "NOT ") + "running");
            } else
            {
                // Any action other than start, stop or status is rejected on stderr with exit code
                // 1.
                stderr.println("what?");
                return 1;
            }

        }
        if (reportAll)
        {
            // Only running subsystems are listed; each class name is shortened back to its simple
            // name where the table knows it.
            List<Subsystem> list = subsystemManager.getAllRunningSubsystems();
            stdout.println(list.size() + " subsystems are running: ");
            for (Subsystem subsystem : list)
                stdout.println("    " + fromFullyQualifiedClassName(subsystem.getClass().getName()));
        }
        return 0;
    }

    /**
     * Maps a typed simple name to its full class name, e.g. "TOMCATLAUNCHER" to TomcatLauncher's
     * full name, and returns anything that is not in the table as it was given.
     */
    private static String toFullyQualifiedClassName(String name)
    {
        for (Class subsysClass : knownSubystems)
            if (subsysClass.getSimpleName().equalsIgnoreCase(name))
                return subsysClass.getName();

        return name;
    }


    /**
     * Reverse of toFullyQualifiedClassName: a full class name in the table becomes its simple
     * name, and any other name is returned unchanged.
     */
    private static String fromFullyQualifiedClassName(String name)
    {
        for (Class subsysClass : knownSubystems)
            if (subsysClass.getName().equalsIgnoreCase(name))
                return subsysClass.getSimpleName();

        return name;
    }
}
