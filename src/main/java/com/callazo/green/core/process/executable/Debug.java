/*
 * Implements a shell command that changes console trace levels, attaches or removes trace
 * listeners, switches the trace timer, and turns the remoteDebug launcher setting on or off.
 * commandMain reads the first argument, which defaults to "general", and sends it to kill, init,
 * timer, enable or disable. Any other word is treated as a trace level name and applied with an
 * optional filter. Enable and disable go through ConfigurationDecorator, which loads the launcher
 * configuration, reads or flips the remoteDebug property, and saves it back; the new setting
 * applies only after a restart. doMessages is a static helper that formats trace records for any
 * CoreWriter.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.common.trace.FileWriterTraceListener;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.launcher.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * The <code>debug</code> shell command.
 *
 */

public class Debug extends CoreCommandBase {

    /**
     * Static command metadata, filled once by the static block below and returned by getProcInfo.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType     = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType     = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Control of console debugging options.";
        info.usage =
            "debug [off|general|detail|verbose <filter>]  changes the trace level\r\n" +
            "debug [init <filepath>|kill]                 starts and stops debug tracing\r\n" +
            "debug [enable]                               enable remote debugging\r\n" +
            "                                             (req System Administration priv)\r\n" +
            "debug [disable]                              disable remote debugging\r\n" +
            "Use the 'info' and 'errors' commands to view debug records";

        info.allowNotLoggedIn = true;
    }

	public Debug() {
    }

    public static final CoreProcInfo getProcInfo() {
    	return info;
    }

    @Override
	public int commandMain() {
        try {
            // With no arguments the subcommand defaults to general, so a bare debug falls through
            // to the level-setting path at the end. Because the word is lower-cased here, the
            // later equalsIgnoreCase checks behave the same as equals.
            String subcommand = nextStringArg("general").toLowerCase();

            if(subcommand.equals("kill")) {
                CJTrace.removeConsoleListener();
                return 0;
            }
            if(subcommand.equals("init")) {
                return doInit(nextStringArg(null));
            }

            if(subcommand.equalsIgnoreCase("timer")) {
                // Any second argument other than slow, or none at all, selects the fast timer. The
                // printed state is read back from CJTrace rather than echoed from the argument.
                CJTrace.setUseSlowTimer(nextStringArgIs("slow"));
                stdout.println("Timer is set to " + (CJTrace.isUseSlowTimer() ? "slow" : "fast"));
                return 0;
            }

            if(subcommand.equalsIgnoreCase("enable")) {
                return doEnable();
            }

            if(subcommand.equalsIgnoreCase("disable")) {
                return doDisable();
            }

            // Reached only for words not handled above. The word is looked up as a trace level,
            // and the optional next argument (null when absent) is the filter, so "debug verbose
            // net" applies the verbose level to net.
            String filter = nextStringArg(null);

            //noinspection ConstantConditions
            if(CJTrace.applyFilter(filter, CJTrace.findLevelByName(subcommand)))
                return 0;
            
            stdout.println("Could not set level on :" + filter);
            return 2;
        } catch (Exception e) {
            stdout.println(e.getMessage());

            return 2;
        }
	}

    /**
     * Without a path it installs the single console listener and refuses a second one until "debug
     * kill" removes it. With a path it adds a file listener, and that branch does not check for
     * listeners already present. Returns 0 on success or when the user declines to overwrite, and
     * 2 on refusal or a file error.
     */
    private int doInit(String filePath) {
        if(filePath == null) {
            if(CJTrace.getConsoleListener() != null) {
                stdout.println("Cannot initialize more than one trace listener.");
                stdout.println("First \"debug kill\" the previous listener.");

                return 2;
            }
            
            CJTrace.initConsoleListener();
        } else {
            File traceFile = new File(filePath);

            // The path is checked against the product base directory and the .text/.log extensions
            // before the file is touched.
            assertDescendencyAndExtensions(CJProductDirectories.getBaseDir(), Arrays.asList(".text", ".log"), traceFile);

            if (traceFile.exists()) {
                if (!traceFile.canWrite()) {
                    stdout.println("File exists but is read-only.  Cannot create listener.");
                    return 2;
                }

                stdout.println("This file already exists.  Do you want to overwrite it?");
                // Declining counts as a normal outcome: exit code 0 and no listener is added.
                if (!getYesNo())
                    return 0;
            }

            try {
                CJTrace.addListener(new FileWriterTraceListener(traceFile));
            } catch (IOException e) {
                stdout.println("Something else is wrong with the file: " + e);
                return 2;
            }
        }

        stdout.println("Trace listener enabled.");
        return 0;
    }

    // prints the given trace messages, cut to 78 characters unless full
    public static void doMessages(String[] msgs, boolean full, CoreWriter writer) {
        // Each entry must have the form time|source|message, with a time field at least 20
        // characters long. A null entry ends the output early, so a partly filled array is
        // accepted, though the header still reports the full array length.
        writer.println("Last " + msgs.length + " messages:");
        for (String msg : msgs) {
            if (msg == null)
                break;

            StringTokenizer moreTokens = new StringTokenizer(msg, "|");
            String time = moreTokens.nextToken();
            String source = moreTokens.nextToken();

            // Switching the delimiter set to empty returns the rest of the record, starting at the
            // '|' that followed source; the next line strips that '|'. Any '|' inside the message
            // is kept, so "T|src|a|b" gives the message "a|b".
            String message = moreTokens.nextToken("");
            message = message.substring(1);

            // Full mode keeps characters 4 to 19 of the time field (16 characters) and short mode
            // keeps 11 to 19 (9 characters). In short mode, lines longer than 78 characters are
            // cut to 78 and end with a backslash, 79 characters in all.
            String line = time.substring(full ? 4 : 11, 20) + source + ": " + message;
            if (!full && line.length() > 78)
                line = line.substring(0, 78) + "\\";

            writer.println(line);
        }
        writer.println("End.");
    }

    /**
     * Returns true only if the debug_enable file in the base directory exists and its whole
     * content, after trimming whitespace, is "allow". A missing file gives false, and so does a
     * read error, which is also reported on stderr.
     */
    private boolean isDebugEnableFilePresent() {
        boolean ok = false;
        File file = new File(CJProductDirectories.getBaseDir(), "debug_enable");
        if (file.exists()) {
            try {
                String content = Files.readString(file.toPath());
                if ("allow".equals(content.trim())) {
                    ok = true;
                }
            } catch (IOException e) {
                stderr.println(e.getMessage());
            }
        }
        return ok;
    }

    private int doEnable() throws Exception {
        // The checks run in a fixed order: privilege, presence of the remoteDebug property,
        // current state, then the debug_enable file gate. The setting is flipped and saved only
        // when all of them pass. Refusals and the already-enabled case return 127; a missing
        // property returns 1.
        if (!getUser().getOperator().isAdministrator() && !getUser().isDeveloper()) {
            stdout.println("Command requires the Admin privilege set (or a developer license).");
            return 127;
        }
        ConfigurationDecorator config = new ConfigurationDecorator();
        if (!config.hasDebug()) {
            stdout.println("The running application does not have a remoteDebug configuration to enable.");
            return 1;
        }
        if (config.isDebugEnabled()) {
            stdout.println("Remote debugging already enabled.");
            return 127;
        }
        if (!isDebugEnableFilePresent()) {
            stdout.println("File 'debug_enable' with content 'allow' not present in base directory");
            return 127;
        }
        config.setDebugEnabled(true);
        config.save();
        stdout.println("Remote debugging enabled.");
        stdout.println("Restart for the change to take effect.");
        return 0;
    }

    /**
     * Uses the same property and state checks as doEnable but does not test privilege or the
     * debug_enable file. It returns 1 when there is no property and 127 when debugging is already
     * disabled.
     */
    private int doDisable() throws Exception {
        ConfigurationDecorator config = new ConfigurationDecorator();
        if (!config.hasDebug()) {
            stdout.println("The running application does not have a remoteDebug configuration to disable.");
            return 1;
        }
        if (!config.isDebugEnabled()) {
            stdout.println("Remote debugging already disabled.");
            return 127;
        }
        config.setDebugEnabled(false);
        config.save();
        stdout.println("Remote debugging disabled.");
        stdout.println("Restart for the change to take effect.");
        return 0;
    }

    /**
     * Wraps one loaded copy of the launcher configuration around the remoteDebug property. Changes
     * made through the setter reach disk only when save is called.
     */
    public class ConfigurationDecorator {
        private static final String DEBUG_NAME = "remoteDebug";
        private Configuration configuration;

        public ConfigurationDecorator() throws IOException {
            // Loading happens in the constructor, so each instance reflects the configuration as
            // it was when the instance was created.
            configuration = MonitoredLauncher.loadConfiguration();
        }

        public void save() throws IOException {
            MonitoredLauncher.saveConfiguration(configuration);
        }

        public boolean hasDebug() {
            return configuration.hasProperty(DEBUG_NAME);
        }

        public boolean isDebugEnabled() {
            return configuration.isEnabled(DEBUG_NAME);
        }

        public void setDebugEnabled(boolean enabled) {
            configuration.setEnabled(DEBUG_NAME, enabled);
        }

        /**
         * Get the agent path value from the debug configuration, if there is one
         * @return may be empty string but not null
         */
        public String getAgentPath() {
            String vmOption = configuration.getValue(DEBUG_NAME);
            // Takes the text between the first ':' and the first '='; for the value x:abc=def this
            // gives abc. It expects the ':' to come before the '='.
            int startIdx = vmOption.indexOf(':');
            int endIdx = vmOption.indexOf('=');
            if (startIdx >= 0 && endIdx >= 0) {
                return vmOption.substring(startIdx+1, endIdx);
            }
            return "";
        }

        /**
         * Get the agent options value from the debug configuration, if there is one
         * @return may be empty string but not null
         */
        public String getAgentArguments() {
            String vmOption = configuration.getValue(DEBUG_NAME);
            // Returns everything after the first '=', so x:abc=def yields def, and any further '='
            // signs stay in the result.
            int startIdx = vmOption.indexOf('=');
            if (startIdx >= 0) {
                return vmOption.substring(startIdx+1);
            }
            return "";
        }
    }
}
