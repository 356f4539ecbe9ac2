/*
 * Runs a boot loop that gets an ordered list of launch modes from a LauncherBuilder, built from
 * the file named by the system property cjgreen.properties.file.path, and runs the modes one after
 * another. The mode update runs an external update program. Every other mode configures a Launcher
 * from the properties under cjgreen.<mode>. and waits for it to finish. When a mode asks for a
 * restart, by exit code 90 or a true result, the whole list starts again with a new builder.
 * Failures are appended to bootstrap.log, shown in a dialog and rethrown.
 */
package com.callazo;

import com.callazo.launcher.LaunchException;
import com.callazo.launcher.LaunchedProcess;
import com.callazo.launcher.Launcher;
import com.callazo.launcher.LauncherBuilder;
import com.callazo.launcher.MessageBuffer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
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

@SuppressWarnings({"CallToPrintStackTrace", "UseOfSystemOutOrSystemErr"})
public class Bootstrap {
    private static final String PROP_START = "cjgreen.";
    public static final String PROP_LOCATION = PROP_START + "properties.file.path"; // The location of the properties to use for the boot process
    public static final String LAUNCH_EXCEPTION_LOG_FILE_NAME = "bootstrap.log";
    // Exit code by which the update program or a waited-for child asks for the mode list to start
    // over.
    public static final int EXIT_APPLIED_UPDATE = 90;

    // Stays null unless the static block opens it, so log and the child-output echo in Launcher do
    // nothing when tracing is off.
    public static PrintStream bootLog;
    static {
    	// Tracing is switched on only when a file named launcherlog exists in the working
    	// directory. The log file name is prefixed with the runtime MXBean name, and autoflush
    	// writes each line out as it is printed.
    	if (new File("launcherlog").exists()){
	        try {
	            String processName = ManagementFactory.getRuntimeMXBean().getName();
	           bootLog = new PrintStream(new FileOutputStream(processName+"_bootstrap.log"),true);
	        }
	        catch (FileNotFoundException e) {
	           bootLog = System.err;
	        }
    	}
    }

    public static DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss:SSS");
    // Writes one line prefixed with a 12-hour time, such as 03:14:07:042, that has no AM/PM
    // marker.
    public static void log(String msg){
        if(bootLog != null) {
            String time = dateFormat.format(new Date());
            msg = time + " " + msg;
            bootLog.println(msg);
        }
    }

    // A missing cjgreen.properties.file.path arrives here as a FileNotFoundException, which is an
    // IOException. Both kinds of failure are appended to bootstrap.log, reported and then
    // rethrown.
    public static void main(String[] args) throws Exception{
        try {
            new Bootstrap().boot(args);
        }
        catch (IOException e) {
            printErrorToFile(LAUNCH_EXCEPTION_LOG_FILE_NAME, e);
            reportErrorToUI("Error loading properties for application.  See " + LAUNCH_EXCEPTION_LOG_FILE_NAME + " for details.", "Error loading properties");
            throw e;
        }
        catch (LaunchException e) {
            printErrorToFile(LAUNCH_EXCEPTION_LOG_FILE_NAME, e);
            reportErrorToUI("Error running application.  See " + LAUNCH_EXCEPTION_LOG_FILE_NAME + " for details.", "Error running application");
            throw e;
        }
    }

    // The dialog is best effort: a RuntimeException such as HeadlessException is swallowed, so the
    // original error still propagates from main.
    private static void reportErrorToUI(String error, String msg) {
        try {
            JOptionPane.showMessageDialog(null, error, msg, JOptionPane.ERROR_MESSAGE);
        }
        catch (RuntimeException ignored) {
        }
    }

    public void boot(String[] args) throws IOException, LaunchException {
        while (runEachMode(args));
    }

    protected LauncherBuilder createBuilder() throws IOException{
        String filePath = System.getProperty(PROP_LOCATION);
        if(filePath == null){
            throw new FileNotFoundException("Bootstrap properties file must be given using -Dcjgreen.properties.file.path");
        }
        File file = new File(filePath);
        return new LauncherBuilder(file);
    }

    // Each pass starts from a newly constructed builder. The pass returns true at the first mode
    // that asks for a restart, and the later modes are skipped. It returns false when every mode
    // ran without asking, which includes an empty list.
    private boolean runEachMode(String[] args) throws IOException, LaunchException {
        LauncherBuilder builder = createBuilder();
        List<String> modes = builder.getLaunchModes();
        for (String mode : modes) {
            log("running mode: " + mode);
            if(launch(mode,builder,args)){
                log("mode returned true");
                return true;
            }else
            {
                log("mode returned false");
            }
        }
        log("runEachMode done");
        return false;
    }
    protected boolean launch(String mode,LauncherBuilder builder,String[] args) throws LaunchException {
        if("update".equals(mode)){
            return launchUpdateProcess();
        }else {
            // For mode app, the launcher reads properties that start with cjgreen.app. The
            // bootstrap's own command-line arguments are appended after the launcher's arguments.
            Launcher launcher = builder.createLauncher(PROP_START + mode + ".");
            launcher.addArguments(args);
            // Checked here so that a misconfigured mode fails with its name in the message before
            // any process starts.
            if (launcher.getMainClass() == null) {
                throw new LaunchException("No main class specified for mode \"" + mode + '"');
            }
            if (launcher.getClassPath().isEmpty()) {
                throw new LaunchException("No classpath specified for mode: \"" + mode + '"');
            }
            return launcher.launchAndWait();
        }
    }
    // Adapter through which a LaunchedProcess appends characters to a StringBuffer. Callers pass
    // the same instance for standard output and standard error, so both streams land in one
    // buffer.
    public static class StringMessage implements MessageBuffer {
        private final StringBuffer buf;

        public StringMessage(StringBuffer buf) {
            this.buf = buf;
        }

        @Override
        public void append(char c) {
            buf.append(c);
        }
    }
    private boolean launchUpdateProcess(){

        String updateName;
        if(Launcher.IS_RUNNING_ON_WINDOWS){
            updateName = "update.exe";
        }else{
            // The ./ prefix makes the program resolve against the working directory.
            updateName = "./update";
        }
        try {
            final String[] cmd = { updateName };
            log("running: "+ Arrays.toString(cmd));
            Process process = Runtime.getRuntime().exec(cmd);
            final StringBuffer output = new StringBuffer();
            final StringMessage buf = new StringMessage(output);
            final PrintWriter processLog = bootLog == null ? null : new PrintWriter(bootLog);
            LaunchedProcess launchedProcess = new LaunchedProcess(process, processLog, buf, buf);
            log("waiting...");
            // Only exit code 90 counts as an applied update. A failure to start or to wait counts
            // as no update, so the next mode runs.
            int rval = launchedProcess.waitFor();
            log("rval="+rval);
            log("output=***\n"+output.toString()+"\n***");
            return EXIT_APPLIED_UPDATE == rval;
        }
        catch (IOException | InterruptedException e) {
            log(e.getMessage());
            return false;
        }
    }

    private static void printErrorToFile(String fileName, Exception exception) {
        // Opens the file in append mode, so successive failures accumulate. If the file cannot be
        // opened, the reason goes only to the trace log.
        try(PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)))) {
            DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyy hh:mm:ss:SSS");
            out.write(dateFormat.format(new Date()) + " ");
            exception.printStackTrace(out);
        }
        catch (IOException e) {
            log(e.getMessage());
        }
    }
}
