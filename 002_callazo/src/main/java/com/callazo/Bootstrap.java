/*
 * Reads a launcher properties file named by the `cjgreen.properties.file.path` system property and
 * runs each mode it lists, in order. Each mode is either the external update tool or a `Launcher`
 * built from the mode's keys. If any mode reports success, the whole cycle starts again with a
 * freshly built `LauncherBuilder`, so the properties file is read anew. Logging is on only when a
 * file named `launcherlog` exists in the working directory. Property and launch failures show an
 * error dialog and are then rethrown.
 */
package com.callazo;

import com.callazo.launcher.LaunchException;
import com.callazo.launcher.LaunchedProcess;
import com.callazo.launcher.Launcher;
import com.callazo.launcher.LauncherBuilder;
import com.callazo.launcher.MessageBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

public class Bootstrap
{
    /**
     * Shared prefix for property keys; a mode's keys look like `cjgreen.<mode>.class`.
     */
    private static final String PROP_START = "cjgreen.";
    public static final String PROP_LOCATION = PROP_START + "properties.file.path";

    /**
     * Exit code that a child process or the update tool returns to ask for the mode cycle to
     * restart.
     */
    public static final int EXIT_APPLIED_UPDATE = 90;

    /**
     * Stays null unless logging is enabled, and `log` then writes nothing.
     */
    public static PrintStream bootLog;
    /**
     * Uses a 12-hour clock with no AM/PM marker, e.g. `03:04:05:006`.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss:SSS");

    static
    {
        if (new File("launcherlog").exists())
        {
            try
            {
                // The runtime name differs per JVM, so each process gets its own log file.
                String processName = ManagementFactory.getRuntimeMXBean().getName();
                // Autoflush is on so that logged lines reach the file even if the process ends
                // abruptly.
                bootLog = new PrintStream(new FileOutputStream(processName + "_bootstrap.log"), true);
            }
            catch (FileNotFoundException e)
            {
                bootLog = System.err;
            }
        }
    }

    public static void log(String msg)
    {
        if (bootLog != null)
        {
            String time = dateFormat.format(new Date());
            msg = time + " " + msg;
            bootLog.println(msg);
        }
    }

    public static void main(String[] args) throws Exception
    {
        try
        {
            new Bootstrap().boot(args);
        }
        catch (IOException e)
        {
            // Only `IOException` and `LaunchException` get a dialog. Rethrowing makes the JVM end
            // with a stack trace and a non-zero status.
            reportErrorToUI("Error loading properties for application.  See log for details.", "Error loading properties");
            throw e;
        }
        catch (LaunchException e)
        {
            reportErrorToUI("Error running application.  See log for details.", "Error running application");
            throw e;
        }
    }

    private static void reportErrorToUI(String error, String msg)
    {
        try
        {
            // A null parent centers the dialog on the screen; the call blocks until the user
            // dismisses it.
            JOptionPane.showMessageDialog(null, error, msg, JOptionPane.ERROR_MESSAGE);
        }
        catch (RuntimeException ignored)
        {
            // there may be a problem running UI in this headless environment
        }
    }

    /**
     * There is no loop state: each pass rebuilds the builder from disk, so a restart sees any file
     * an update has rewritten.
     */
    public void boot(String[] args) throws IOException, LaunchException
    {
        //go until mode returns false
        while (runEachMode(args))
        { }
    }

    protected LauncherBuilder createBuilder() throws IOException
    {
        String filePath = System.getProperty(PROP_LOCATION);
        // A `FileNotFoundException` is an `IOException`, so `main` shows the properties error
        // dialog.
        if (filePath == null)
            throw new FileNotFoundException("Bootstrap properties file must be given using -D" + PROP_LOCATION);
        File file = new File(filePath);
        return new LauncherBuilder(file);
    }

    /**
     * Returns true at the first mode that returns true, skipping the rest. Example: modes
     * `update,app` with update exiting 90 gives true and a restart; with update exiting 0, `app`
     * runs next.
     */
    private boolean runEachMode(String[] args) throws IOException, LaunchException
    {
        LauncherBuilder builder = createBuilder();
        // An absent or empty `cjgreen.modes` value yields a single empty-string mode.
        final List<String> modes = builder.getLaunchModes();

        for (String mode : modes)
        {
            log("running mode: " + mode);
            if (launch(mode, builder, args))
            {
                log("mode returned true");
                return true;
            }
            else
                log("mode returned false");
        }

        log("runEachMode done");
        return false;
    }

    protected boolean launch(String mode, LauncherBuilder builder, String[] args) throws LaunchException
    {
        // The `update` mode reads no keys and runs a fixed executable instead.
        if ("update".equals(mode))
            return launchUpdateProcess();

        Launcher launcher = builder.createLauncher(PROP_START + mode + ".");
        // Command-line arguments are appended after the mode's configured args.
        launcher.addArguments(args);

        if (launcher.getMainClass() == null)
            throw new LaunchException("No main class specified for mode \"" + mode + '"');

        if (launcher.getClassPath().isEmpty())
            throw new LaunchException("No classpath specified for mode: \"" + mode + '"');

        return launcher.launchAndWait();
    }

    /**
     * Collects every character it receives into the given buffer. Passing the same instance for
     * stdout and stderr merges both streams into one text.
     */
    public static class StringMessage implements MessageBuffer
    {
        private final StringBuffer buf;

        public StringMessage(StringBuffer buf)
        {
            this.buf = buf;
        }

        @Override
        public void append(char c)
        {
            buf.append(c);
        }
    }

    private boolean launchUpdateProcess()
    {
        try
        {
            // The path is relative to the working directory.
            String updateName = Launcher.IS_RUNNING_ON_WINDOWS ? "update.exe" : "./update";
            final String[] cmd = {updateName};
            log("running: " + Arrays.toString(cmd));
            Process process = Runtime.getRuntime().exec(cmd);
            StringBuffer output = new StringBuffer();
            StringMessage buf = new StringMessage(output);
            // A null writer is passed when logging is off.
            PrintWriter processLog = bootLog == null ? null : new PrintWriter(bootLog);
            LaunchedProcess launchedProcess = new LaunchedProcess(process, processLog, buf, buf);
            log("waiting...");
            int rval = launchedProcess.waitFor();
            log("rval=" + rval);
            log("output=***\n" + output.toString() + "\n***");
            // Only exit code 90 restarts the cycle; any other code lets the next mode run.
            return EXIT_APPLIED_UPDATE == rval;
        }
        catch (IOException | InterruptedException e)
        {
            // A failure to start or wait for the tool counts as false, so the next mode still
            // runs.
            log(e.getMessage());
            return false;
        }
    }

}
