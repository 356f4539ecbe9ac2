/*
 * Implements the developer-only profiler console command. It reads a subcommand word and passes it
 * to a handler that either edits the launcher configuration's profiler entry or drives the YourKit
 * agent through its Controller API. The configuration handlers (enable, disable, load) go through
 * the inner ConfigurationDecorator, which loads the configuration when constructed and writes it
 * back only on save. The runtime handlers share one static Controller, fetched lazily by
 * initController. A null controller means no agent is reachable, and each handler that needs one
 * checks for it before acting.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.core.main.diagnostics.SystemInformationWriter;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.util.AgentLoader;
import com.callazo.launcher.Configuration;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.yourkit.api.Controller;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Interface to the YourKit profiler.
 *
 */
public class Profiler extends CoreCommandBase {
    /**
     * Static command metadata, filled once by the static initializer below and handed out by
     * getProcInfo.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    /**
     * Shared by every Profiler instance. It stays null until SystemInformationWriter returns a
     * controller, so initController keeps asking on each call while no agent is present.
     */
    private static Controller myController;

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Allows interaction with the built-in profiler";
        // Help text printed by usageError. The subcommand spellings here must match the case
        // labels in commandMain and the string tests in the sub-handlers, or users will be shown
        // commands that are rejected.
        info.usage = ("profiler enable..............enables the profiler (requires restart)\r\n"+
                  "profiler disable.............disable the profiler (requires restart)\r\n"+
                  "profiler load................load the profiler agent into the running VM\r\n"+
                  "\r\n"+
                  "profiler cleanup.............deletes all snapshots from the output directory\r\n"+
                  "profiler status..............displays current profiling status\r\n"+
                  "\r\n"+
                  "profiler cpu start-sample....starts CPU sampling (less overhead, less accurate)\r\n"+
                  "profiler cpu start-trace.....starts CPU tracing (can cause performance problems)\r\n"+
                  "profiler cpu stop............stops CPU profiling (doesn't capture a snapshot)\r\n"+
                  "\r\n"+
                  "profiler memory start........starts adaptive allocation recording\r\n"+
                  "           optional parameters for start: \r\n"+
                  "             each <num>......record each <num>th allocation (<0 to disable)\r\n"+
                  "             size <num>......record allocation of objects of size >= <num> KB\r\n"+
                  "profiler memory stop.........stops recording memory allocations\r\n"+
                  "\r\n"+
                  "profiler monitor start.......starts monitor profiling\r\n"+
                  "profiler monitor stop........stops monitor profiling\r\n"+
                  "\r\n"+
                  "profiler capture.............captures all recorded information without heap dump\r\n"+
                  "profiler capture withheap....captures all recorded information and heap dump\r\n"+
                  "profiler capture hprof.......captures in HPROF format (heap dump only)\r\n" +
                  "                             NOTE: does not need the profiler to be enabled!\r\n");
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * A missing first argument becomes the empty string, which matches no case and produces the
     * usage error. initController is called only for subcommands that talk to the agent, so
     * enable, disable and cleanup work without one. Any exception from a handler is caught here:
     * its message is printed and 2 is returned. Handlers themselves return 1 when the request does
     * not fit the current state.
     */
    public int commandMain() {
        try {
            switch(nextStringArg("")) {
                case "enable": return doEnable();
                case "disable": return doDisable();
                case "load": return doLoad(initController());
                case "cleanup": return doCleanup();
                case "status": return doStatus(initController());
                case "cpu": return doCpu(initController(), nextStringArg(""));
                case "memory": return doMemory(initController(), nextStringArg(""));
                case "monitor": return doMonitor(initController(), nextStringArg(""));
                case "capture": return doCapture(initController(), nextStringArg(""));
                default:
                    return usageError();
            }
        }
        catch(Exception e) {
            stdout.println(e.getMessage());
            return 2;
        }
    }

    /**
     * Sets the persisted profiler flag. It returns 1 when the configuration has no profiler entry
     * at all and 127 when the flag is already set; in both cases nothing is saved. The running VM
     * is not changed until it restarts.
     */
    private int doEnable() throws Exception {
        ConfigurationDecorator config = new ConfigurationDecorator();

        if (!config.hasProfiler()) {
            stdout.println("The running application does not have a profiler configuration to enable.");
            return 1;
        }

        if (config.isProfilerEnabled()) {
            stdout.println("Profiling already enabled.");
            return 127;
        }

        config.setProfilerEnabled(true);
        config.save();

        stdout.println("Profiling enabled.");
        stdout.println("Restart for the change to take effect.");
        return 0;
    }

    /**
     * Mirror of doEnable with the flag cleared. It uses the same return codes, and save runs only
     * when the value actually changes.
     */
    private int doDisable() throws Exception {
        ConfigurationDecorator config = new ConfigurationDecorator();

        if (!config.hasProfiler()) {
            stdout.println("The running application does not have a profiler configuration to disable.");
            return 1;
        }

        if (!config.isProfilerEnabled()) {
            stdout.println("Profiling already disabled.");
            return 127;
        }

        config.setProfilerEnabled(false);
        config.save();

        stdout.println("Profiling disabled.");
        stdout.println("Restart for the change to take effect.");
        return 0;
    }

    /**
     * Wraps the launcher Configuration around the single property named by PROF_NAME. Each
     * instance loads its own copy when constructed, so changes made through one instance reach
     * disk only when save is called on that instance.
     */
    public class ConfigurationDecorator {
        private static final String PROF_NAME = "profiler";
        private Configuration configuration;
        public ConfigurationDecorator() throws IOException {
            configuration =  MonitoredLauncher.loadConfiguration();
        }

        public void save() throws IOException {
            MonitoredLauncher.saveConfiguration(configuration);
        }

        public boolean hasProfiler() {
            return configuration.hasProperty(PROF_NAME);
        }

        public boolean isProfilerEnabled() {
            return configuration.isEnabled(PROF_NAME);
        }

        public void setProfilerEnabled(boolean enabled) {
            configuration.setEnabled(PROF_NAME, enabled);
        }

        /**
         * Returns the text between the first ':' and the first '=' of the stored VM option.
         * Example: for "-agentpath:/p/agent.so=port=1" the colon is at index 10 and the first '='
         * at 22, giving "/p/agent.so". If either character is absent the result is the empty
         * string.
         */
        public String getAgentPath() {
            String vmOption = configuration.getValue(PROF_NAME);
            int startIdx = vmOption.indexOf(':');
            int endIdx = vmOption.indexOf('=');
            if (startIdx >= 0 && endIdx >= 0) {
                return vmOption.substring(startIdx + 1, endIdx);
            }
            else {
                return "";
            }
        }

        /**
         * Returns everything after the first '=', so later '=' characters stay inside the
         * arguments. For the example in getAgentPath the result is "port=1". If there is no '='
         * the result is the empty string.
         */
        public String getAgentArguments() {
            String vmOption = configuration.getValue(PROF_NAME);
            int startIdx = vmOption.indexOf('=');
            if (startIdx >= 0) {
                return vmOption.substring(startIdx + 1);
            }
            else {
                return "";
            }
        }
    }

    /**
     * Attaches the configured agent to this same VM at runtime, using the path and arguments split
     * out of the profiler option. A non-null controller means an agent is already reachable, so
     * nothing is attached. After a successful attach the cached controller is still null, so the
     * next initController call asks SystemInformationWriter again and can pick up the new agent.
     */
    private int doLoad(Controller controller) throws Exception {
        if (controller != null) {
            stdout.println("YourKit agent already loaded.");
            return 1;
        }

        ConfigurationDecorator config = new ConfigurationDecorator();

        if (!config.hasProfiler()) {
            stdout.println("The running application does not have a profiler configuration to load.");
            return 1;
        }

        VirtualMachineDescriptor vmd;
        AgentLoader loader = new AgentLoader(config.getAgentPath(), config.getAgentArguments());
        String pid = loader.findMyProcessId();
        // An empty id, not an exception, marks a failed lookup of this process. In that case the
        // VM is located by its display name instead.
        if (pid.length() == 0) {
            stderr.println("Error finding applications own process id, using fallback detection algorithm");
            vmd = loader.findVMByDisplayName("com.callazo.green");
        }
        else {
            vmd = loader.findVMByProcessId(pid);
        }

        // Neither lookup found a descriptor. Every VM the loader can see is printed to stderr so
        // the right one can be identified, and 2 is returned without attaching.
        if (vmd == null) {
            List<VirtualMachineDescriptor> list = loader.listVMs();
            if (list.isEmpty()) {
                stderr.println("Error finding VM.  No VMs detected.");
            }
            else {
                stderr.println("Error finding VM.  All detected VMs:");
                for (VirtualMachineDescriptor descriptor : list) {
                    stderr.println("   pid: " + descriptor.id() + ", display name: " + descriptor.displayName());
                }
            }

            return 2;
        }

        stdout.println("Attaching agent, this can take a minute...");

        // A failed attach throws, and commandMain reports it with return code 2.
        loader.loadAgent(vmd);

        stdout.println("Agent loaded");

        // A successful attach returns 0.
        return 0;
    }

    /**
     * Deletes the whole Snapshot folder under the product base directory, which is the folder
     * doCapture writes hprof dumps into. It never consults the controller, so it works whether or
     * not an agent is loaded.
     */
    private int doCleanup() throws Exception {
        CJFileUtils.delete(new File(CJProductDirectories.getBaseDir(), "logs/Snapshot"));
        return 0;
    }

    /**
     * Reads the controller status word once and tests it against a separate mask for each kind of
     * profiling. The three reports are independent, so any combination of them can be shown as on.
     */
    private int doStatus(Controller controller) throws Exception {
        if (controller == null) {
            stdout.println("YourKit agent not loaded.  To load, do one of these:");
            stdout.println("   Attach using \"profiler load\" (can cause VM error in client mode).");
            stdout.println("   Use \"profiler enable\" and restart application for persistent change.");
            return 1;
        }

        long status = controller.getStatus();
        // The tracing mask is tested first, so whenever it matches, the sampling message is not
        // printed.
        if ((status & 0xcL) != 0) {
            stdout.println("CPU profiling is on (tracing)");
        }
        else if ((status & 4L) != 0) {
            stdout.println("CPU profiling is on (sampling)");
        }
        else {
            stdout.println("CPU profiling is off");
        }

        if ((status & 0x6002L) != 0) {
            stdout.println("Allocation recording is on");
        }
        else {
            stdout.println("Allocation recording is off");
        }

        if ((status & 0x80L) != 0) {
            stdout.println("Monitor profiling is on");
        }
        else {
            stdout.println("Monitor profiling is off");
        }

        return 0;
    }

    /**
     * Requires a loaded controller, then routes by subcommand. Start variants are matched by
     * prefix here and checked exactly in doCpuStart; stop is matched ignoring case.
     */
    private int doCpu(Controller controller, String subcommand) throws Exception {
        if (controller == null) {
            stdout.println("YourKit agent not enabled.  Use \"profiler enable\" and restart application.");
            return 1;
        }

        if (subcommand.startsWith("start")) {
            return doCpuStart(controller, subcommand);
        }
        else if (subcommand.equalsIgnoreCase("stop")) {
            return doCpuStop(controller);
        }
        else {
            return usageError();
        }
    }

    /**
     * Uses the same CPU masks as doStatus; change them together. A null controller counts as not
     * started.
     */
    private boolean isCpuProfilingStarted(Controller controller) throws Exception {
        if (controller == null)
            return false;

        long status = controller.getStatus();
        return ((status & 0xcL) != 0 ||
                (status & 4L) != 0);
    }

    /**
     * Uses the same allocation mask as doStatus. A null controller counts as not started.
     */
    private boolean isMemoryProfilingStarted(Controller controller) throws Exception {
        if (controller == null)
            return false;

        long status = controller.getStatus();
        return ((status & 0x6002L) != 0);
    }

    /**
     * Uses the same monitor mask as doStatus. A null controller counts as not started.
     */
    private boolean isMonitorProfilingStarted(Controller controller) throws Exception {
        if (controller == null)
            return false;

        long status = controller.getStatus();
        return ((status & 0x80L) != 0);
    }

    /**
     * Refuses to start while any CPU collection is running, so switching between sampling and
     * tracing requires a stop first. Both start calls pass null settings to the controller.
     */
    private int doCpuStart(Controller controller, String subcommand) throws Exception {
        if (isCpuProfilingStarted(controller)) {
            stdout.println("CPU collection already started (must stop before changing modes)");
            return 1;
        }

        if (subcommand.equalsIgnoreCase("start-trace")) {
            controller.startCPUTracing(null);
        }
        else if (subcommand.equalsIgnoreCase("start-sample")) {
            controller.startCPUSampling(null);
        }
        else {
            return usageError();
        }

        stdout.println("CPU collection started");

        return 0;
    }

    /**
     * Only stops collection. It writes no snapshot; the capture subcommand does that.
     */
    private int doCpuStop(Controller controller) throws Exception {
        if (!isCpuProfilingStarted(controller)) {
            stdout.println("CPU collection not started");
            return 1;
        }

        controller.stopCPUProfiling();

        stdout.println("CPU collection stopped");

        return 0;
    }

    /**
     * Requires a loaded controller, then routes start and stop, ignoring case.
     */
    private int doMemory(Controller controller, String subcommand) throws Exception {
        if (controller == null) {
            stdout.println("YourKit agent not enabled.  Use \"profiler enable\" and restart application.");
            return 1;
        }

        if (subcommand.equalsIgnoreCase("start")) {
            return doMemoryStart(controller);
        }
        else if (subcommand.equalsIgnoreCase("stop")) {
            return doMemoryStop(controller);
        }
        else {
            return usageError();
        }
    }

    /**
     * Reads the remaining arguments as keyword/value pairs in any order. A later pair overrides an
     * earlier one, and an unknown keyword returns the usage error before anything starts. A
     * negative value turns off its criterion through the boolean passed next to it. Example: "each
     * -1 size 50" gives recordEach -1, so the first flag is false, and a size threshold of 50 *
     * 1024 = 51200 bytes with its flag true.
     */
    private int doMemoryStart(Controller controller) throws Exception {
        if (isMemoryProfilingStarted(controller)) {
            stdout.println("Allocation recording already started (must stop to changing settings)");
            return 1;
        }

        int recordEach = 10;
        int sizeLimitKB = 100;
        while(hasMoreArgs()) {
            String argName = nextStringArg("");
            if (argName.equalsIgnoreCase("each")) {
                // If no number follows the keyword, the default of 10 is used again.
                recordEach = nextIntArg(10);
            }
            else if (argName.equalsIgnoreCase("size")) {
                // If no number follows the keyword, the default of 100 KB is used again.
                sizeLimitKB = nextIntArg(100);
            }
            else {
                return usageError();
            }
        }

        // The size is converted from KB to bytes only for this call; the message below still
        // reports KB.
        controller.startAllocationRecording(
                recordEach >= 0, recordEach,
                sizeLimitKB >= 0, sizeLimitKB * 1024, true, false);

        stdout.println("Allocation recording started (each: " + recordEach + ", size: " + sizeLimitKB + " KB)");

        return 0;
    }

    private int doMemoryStop(Controller controller) throws Exception {
        if (!isMemoryProfilingStarted(controller)) {
            stdout.println("Allocation recording not started");
            return 1;
        }

        controller.stopAllocationRecording();

        stdout.println("Allocation recording stopped");

        return 0;
    }

    /**
     * Requires a loaded controller, then routes start and stop, ignoring case.
     */
    private int doMonitor(Controller controller, String subcommand) throws Exception {
        if (controller == null) {
            stdout.println("YourKit agent not enabled.  Use \"profiler enable\" and restart application.");
            return 1;
        }

        if (subcommand.equalsIgnoreCase("start")) {
            return doMonitorStart(controller);
        }
        else if (subcommand.equalsIgnoreCase("stop")) {
            return doMonitorStop(controller);
        }
        else {
            return usageError();
        }
    }

    /**
     * Checks the status word first, so a second start prints a notice and returns 1 without
     * calling the controller.
     */
    private int doMonitorStart(Controller controller) throws Exception {
        if (isMonitorProfilingStarted(controller)) {
            stdout.println("Monitor profiling already started");
            return 1;
        }

        controller.startMonitorProfiling();

        stdout.println("Monitor profiling started");

        return 0;
    }

    /**
     * Returns 1 without calling the controller when the status word shows monitor profiling is
     * off.
     */
    private int doMonitorStop(Controller controller) throws Exception {
        if (!isMonitorProfilingStarted(controller)) {
            stdout.println("Monitor profiling not started");
            return 1;
        }

        controller.stopMonitorProfiling();

        stdout.println("Monitor profiling stopped");

        return 0;
    }

    /**
     * Used to shorten snapshot paths in output messages, relative to the product base directory.
     */
    private String relativizeToBaseDir(String path) {
        return CJFileUtils.getRelativePath(CJProductDirectories.getBaseDir(), new File(path));
    }

    /**
     * The hprof variant needs no agent. It first writes a heap dump through the platform MX beans,
     * falls back to the controller's capture when that returns null, and otherwise only prints an
     * error; all three paths end with return 0. Every other variant needs the controller: no extra
     * word captures without the heap, "withheap" includes it, and any other word gives the usage
     * error.
     */
    private int doCapture(Controller controller, String subcommand) throws Exception {
        if (subcommand.equalsIgnoreCase("hprof")) {
            //this doesn't need the profiler to be enabled, use MX beans directly!
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'-zzz");

            // The file name combines a fixed prefix with the formatted current time. The pattern
            // writes hours and minutes with letters instead of ':', so 14:05 becomes "14h05m".
            File file = SystemInformationWriter.writeMemoryDumpUsingMXBeans(new File(CJProductDirectories.getBaseDir(), "logs/Snapshot/memory_dump_" + sdf.format(new Date()) + ".hprof"));
            if (file != null) {
                stdout.println("Captured data (heap dump only) recorded in HPROF format to " + relativizeToBaseDir(file.getPath()));
            } else if (controller != null) {
                String filePath = controller.captureSnapshot(17L);
                stdout.println("Captured data (heap dump only) recorded in HPROF format to " + relativizeToBaseDir(filePath));
            } else {
                stderr.println("Unable to capture snapshot");
            }
        } else {
            if (controller == null) {
                stdout.println("YourKit agent not enabled.  Use \"profiler enable\" and restart application.");
                return 1;
            }
            else if (subcommand.length() == 0) {
                // The empty subcommand is the default left by nextStringArg when "capture" is
                // given alone.
                String filePath = controller.captureSnapshot(0L);

                stdout.println("Captured data (excluding heap) recorded to " + relativizeToBaseDir(filePath));
            }
            else if (subcommand.equalsIgnoreCase("withheap")) {
                String filePath = controller.captureSnapshot(1L);

                stdout.println("Captured data (including heap) recorded to " + relativizeToBaseDir(filePath));
            }
            else {
                return usageError();
            }
        }

        return 0;
    }

    /**
     * Lazily obtains the profiler controller
     * @return the controller
     */
    public static synchronized Controller initController() {
        // Synchronized because the cache is static and shared by all instances. A null result is
        // stored as null, so the lookup is repeated on every call until a controller appears.
        if (myController == null) {
            myController = SystemInformationWriter.getController();
        }

        return myController;
    }
}
