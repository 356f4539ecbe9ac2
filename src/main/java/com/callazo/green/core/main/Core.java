package com.callazo.green.core.main;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.SystemLogger;
import com.callazo.green.common.launcher.Transport;
import com.callazo.green.common.launcher.TransportConnector;
import com.callazo.green.common.launcher.TransportMessage;
import com.callazo.green.common.launcher.TransportMessageCommRestart;
import com.callazo.green.common.launcher.TransportMessageCoreStart;
import com.callazo.green.common.launcher.TransportMessageCoreStop;
import com.callazo.green.common.launcher.TransportMessageUploadTrends;
import com.callazo.green.core.comm.CMnetDeviceLookUp;
import com.callazo.green.core.comm.CMnetObjectLookUp;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeElement;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.RootDataSession;
import com.callazo.green.core.data.handler.OnCommitHandler;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * This class provides the glue that holds the web server together.
 */
public class Core implements SystemLogger {
    private static final CJTrace trace = new CJTrace(Core.class);
    private static long startupTime;
    private static File systemDirectory;
    /**
     * Per critical message text, holds either the marker "Admins" once an administrator has been
     * told, or the list of sessions already told when no administrator was online.
     */
    private static Map<String, Object> criticalMessagesNotified = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Built eagerly so that getSystemLogger never returns null.
     */
    private final static Core instance = new Core();

    static {
        // Runs once when the class loads, so database code can report errors through the system
        // error manager before start is called.
        DatabaseProperties.setErrorManagerLogger(ErrorManager.getSystemErrorManager());
    }

    private Core() {
    }

    public static SystemLogger getSystemLogger() {
        return instance;
    }

    public static int getServerRevision() {
        return CJProduct.getServerRevision();
    }

    public static int getSubVersion() {
        return CJProduct.getIntProperty("database.subversion", -1);
    }

    /**
     * Records the startup time, logs the startup banner and connects to the launcher when a transport port is configured.
     */
    public static void start() {
        // Read by getSystemUptime, which treats a zero value as never started.
        startupTime = System.currentTimeMillis();

        // The banner is written only during initialization; a failure to write it is ignored so
        // startup goes on.
        if (CoreApp.getState() == CoreApp.State.INITIALIZING)
        try {
            FileLogger.getLogger(FileLogger.CORE).println(
                getServerDescription() + " " + CJProduct.getVersion() + " starting up on " + CJProduct.getHostName()
              + "\r\n    with " + CJProduct.getProperty("java.vm.vendor") + "'s " + CJProduct.getProperty("java.vm.name") + " " + CJProduct.getProperty("java.vm.version")
              + "\r\n    under " + CJProduct.getProperty("os.name") + " " + CJProduct.getProperty("os.version") + " as " + CJProduct.getProperty("user.name") + " in " + CJProduct.getProperty("user.dir"));
        } catch (IOException ignored) {
        }



        // A port of -1, the default, means no launcher is present; launcherTransportConnector then
        // stays null and isRunningAsService returns false.
        int port = CJProduct.getIntProperty("launcher.transport.port", -1);
        if (port != -1) {
            try {
                launcherTransportConnector = new TransportConnector(port);
                launcherTransport = launcherTransportConnector.connect();
                // The launcher is told of the start before the listener thread exists, so no
                // command is read until after this notice.
                TransportMessageCoreStart.sendStarted(launcherTransport);

                new LauncherTransportThread().start();
            } catch (IOException ioe) {
                // Any failure to open, connect or announce the port is fatal and goes through the
                // same halt or restart rules as fatalError.
                fatalError("Services port could not be opened.  Try using a different port.", ioe);
            }
        }
    }

    /**
     * Returns true if the web server is not running and not in the process of starting up
     */
    public static boolean canExit() {
        CoreApp.State state = CoreApp.getState();
        // A null state counts as stopped, so exit is allowed before the application state is first
        // set.
        return state == null || state == CoreApp.State.STOPPED || state == CoreApp.State.HALTED;
    }

    /**
     * Returns a string containing the operating system and version that the web server is running on.
     *
     * @return A string containing the operating system and version that the web server is running on.
     */
    public static String getOS() {
        return CJProduct.getOS();
    }

    /**
     * Returns true if the operating system that the web server is running on is a Windows OS.
     *
     * @return True if the operating system that the web server is running on is a Windows OS.
     */
    public static boolean isOsWindows() {
        return CJProduct.isOsWindows();
    }

    /**
     * Returns true if the operating system that the web server is running on is a Solaris OS.
     *
     * @return True if the operating system that the web server is running on is a Solaris OS.
     */
    public static boolean isOsSolaris() {
        return CJProduct.isOsSolaris();
    }

    /**
     * Returns true if the operating system that the web server is running on is a Linux OS.
     *
     * @return True if the operating system that the web server is running on is a Linux OS.
     */
    public static boolean isOsLinux() {
        return CJProduct.isOsLinux();
    }

    public static boolean excessiveSp() {
        return CoreNodeElement.getDbState(true);
    }

    public static boolean isSameFile() {
        return CoreNodeElement.isSameFile();
    }

    public static boolean excessiveDevices() {
        return CoreNodeElement.getDevState();
    }

    private static Transport launcherTransport;
    private static TransportConnector launcherTransportConnector;

    /**
     * Reads launcher commands one at a time on a single thread, so a slow command holds up the
     * ones after it.
     */
    private static class LauncherTransportThread extends Thread {
        private Map<String, TransportMessage> messageHandlers = new HashMap<String, TransportMessage>();

        private LauncherTransportThread() {
            // Each handler constructor registers itself in messageHandlers under its own command
            // name.
            super("Service port listener");

            new TransportMessageCoreStop(messageHandlers);
            new TransportMessageCommRestart(messageHandlers);
            new TransportMessageUploadTrends(messageHandlers);
        }

        public void run() {
            try {
                while (true) {
                    String message = launcherTransport.readMessage();
                    try {
                    // An unknown command gives a null handler and falls through to the invalid
                    // command message.
                    TransportMessage handler = messageHandlers.get(message);
                    if (handler instanceof TransportMessageCoreStop) {
                        if (trace.general)
                            trace.info("Port received valid shutdown command: stopping Core.");

                        // A shutdown request is carried out directly from this listener thread.
                        CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
                    } else if (handler instanceof TransportMessageCommRestart) {
                        if (trace.general)
                            trace.info("Port received valid shutdown command: restarting field comm");

                        restartFieldComm();
                    } else if (handler instanceof TransportMessageUploadTrends) {
                        if (trace.general)
                            trace.info("Port received valid shutdown command: restarting field comm");

                        uploadTrends();
                    } else if (trace.general)
                        trace.info("Port received " + message + ": invalid command.");
                    } catch (CoreDatabaseException e) {
                        CJProduct.logFault("launcher transport thread failed to run: ", e);
                    }
                    catch (ClassNotFoundException e) {
                        CJProduct.logFault("launcher transport thread failed to restart field comm: ", e);
                    } catch (NoSuchMethodException e) {
                        CJProduct.logFault("launcher transport thread failed to restart field comm: ", e);
                    } catch (InvocationTargetException e) {
                        CJProduct.logFault("launcher transport thread failed to restart field comm: ", e);
                    } catch (IllegalAccessException e) {
                        CJProduct.logFault("launcher transport thread failed to restart field comm: ", e);
                    }
                }
            } catch (IOException e) {
                CJProduct.logFault("launcher transport read message failed: ", e);
            } catch (IndexOutOfBoundsException e) {
                CJProduct.logFault("launcher transport read message failed: ", e);
            }
        }
    }

    private static void restartFieldComm() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            // Field comm is stopped before the startup helper runs and started again after it, so
            // the helper runs with field comm down.
            CoreApp.getSubsystemManager().stopSubsystem(FieldComm.class);

            // Loaded by name at run time, so this class has no compile time link to the helper; a
            // missing class or method comes back as a reflection exception.
            try {
            invokeViaReflection("com.callazo.green.ccn.init.CcnStartupHelper", "startupCcnSystem");
            } finally {

            boolean startupStatus = CoreApp.getSubsystemManager().startSubsystem(FieldComm.class);
            // The outcome is sent on a new connection, closed after use, so the long lived
            // listener transport keeps only reading commands.
            if (launcherTransportConnector != null && (launcherTransportConnector != null)) {
                Transport transport = null;
                try {
                    transport = launcherTransportConnector.connect();
                    TransportMessageCommRestart.sendResponse(transport, startupStatus);
                } catch (IOException ignored) {
                } finally {
                    if (transport != null) transport.close();
                }
            }
            }
    }

    /**
     * Sends a reply to the launcher whether or not the upload worked; success stays false unless
     * the upload returns normally.
     */
    private static void uploadTrends() throws CoreDatabaseException {
        boolean success = false;
        try {

            TrendHistorianAPIs.logEmbeddedCcnGatewayTrends();
            success = true;
        } catch (CoreDatabaseException e) {
            // The database error is logged here and not rethrown, so the listener thread keeps
            // running.
            CJProduct.logFault("Error when uploading trends via request from launcher", e);
        } finally {
            if (launcherTransportConnector != null) {
                Transport transport = null;
                try {
                    transport = launcherTransportConnector.connect();
                    TransportMessageUploadTrends.sendResponse(transport, success);
                } catch (IOException ignored) {
                } finally {
                    if (transport != null) transport.close();
                }
            }
        }
    }

    /**
     * Returns true if the web server is running as a service connected to the launcher
     *
     * @return True if the web server is running as a service connected to the launcher
     */
    public static boolean isRunningAsService() {
        return launcherTransportConnector != null;
    }

    /**
     * Signals the user or service administrator that a fatal condition has been encountered.
     *
     * @param msg message describing the problem
     */
    public static void fatalError(String msg) {
        fatalError(msg, null);
    }

    /**
     * Signals the user or service administrator that a fatal condition has been encountered.
     *
     * @param msg message describing the problem
     * @param t   exception, may be null
     */
    public static void fatalError(String msg, Throwable t) {
        fatalError(msg, t, null);
    }

    /**
     * Signals the user or service administrator that a fatal condition has been encountered.
     * Attempts a shutdown/restart only if the core property "enableautorestart" is set to <code>true</code>
     *
     * @param msg        message describing the problem
     * @param t          exception, may be null
     * @param exitMethod the ExitCode to return.  If equal to null, then the core will be halted.
     */
    public static void fatalError(String msg, Throwable t, CoreApp.ExitCode exitMethod) {
        CJProduct.logFault("FATAL ERROR - " + msg, t);

        System.err.println();
        System.err.println("FATAL ERROR - " + msg);
        if (t != null) {
            System.err.println();
            System.err.print("Error Details: ");
            t.printStackTrace(System.err);
        }
        System.err.println();


        //Attempts restart of dataserver only if "enableautorestart" was set to true in Core properties.
        if (CoreApp.getState() != CoreApp.State.STOPPING) {
            boolean enableAutoRestart = getBooleanProperty("enableautorestart", false);
            // Halts when no exit code is given or when enableautorestart is off, which is the
            // default.
            if ((exitMethod == null) || !enableAutoRestart)
                CoreApp.halt();
            else {
                System.err.println();
                System.err.println("Shutting down and restarting.");
                // The state is set to HALTED before shutdown so canExit already returns true while
                // the restart goes ahead.
                CoreApp.getStateObservable().setValue(CoreApp.State.HALTED);
                CoreApp.shutdown(exitMethod);
            }

        }
    }

    /**
     * Signals the user or service administrator that a system warning has been encountered
     *
     * @param msg message describing problem
     */
    public static void systemWarning(String msg) {
        System.err.println("\nSYSTEM WARNING - " + msg + "\n");
    }

    /**
     * Logs the fault and notifies administrators who are online; if none are online, every
     * interactive user is asked to tell one. With ignoreDuplicate, a message already seen by an
     * administrator is only logged, and users already told are skipped.
     */
    public static void criticalMessage(int errorNum, String message, String details, boolean ignoreDuplicate) {
        Date date = new Date();
        String logMessage = "Critical problem occurred on " + date + ":  " + message + "\n    details: " + details;

        CJProduct.logFault(logMessage);
        Object notifieds = criticalMessagesNotified.get(message);
        // Only the "Admins" marker stops the call here; a stored user list still lets newly
        // connected administrators or users be told.
        if (notifieds instanceof String && notifieds.equals("Admins") && ignoreDuplicate) return;

        List<UserSession> users = UserSession.getAllInteractiveUserSessions();

        boolean foundAdmin = false;
        for (UserSession user : users) {
            if (user.getOperator().isAdministrator()) {
                user.notifyUserOfError(errorNum, logMessage);
                System.out.println(user.getOperator().getLoginName() + " was notified:  " + logMessage);
                foundAdmin = true;
            }
        }
        if (foundAdmin) {
            if (ignoreDuplicate)
                criticalMessagesNotified.put(message, "Admins");
            return; // found at least one admin, so end here.
        }

        // need to notify everybody, so keep track of who already knows about the condition.
        List<UserSession> alreadyNotified = notifieds instanceof List ? (List<UserSession>) notifieds : null;
        if (alreadyNotified == null && ignoreDuplicate) {
            alreadyNotified = new ArrayList<UserSession>();
            criticalMessagesNotified.put(message, alreadyNotified);
        }

        String userMessage = "A Critical problem has occurred, please notify an administrator.\n    " + message;
        for (UserSession user : users) {
            // With ignoreDuplicate false nothing is recorded and every user is told on each call.
            if (!ignoreDuplicate || !alreadyNotified.contains(user)) {
                if (ignoreDuplicate) alreadyNotified.add(user);
                user.notifyUserOfError(errorNum, userMessage);
                System.out.println(user.getOperator().getLoginName() + " was notified:  " + userMessage);
            }
        }
    }

    // interface SystemLogger

    public void logFatalError(String msg) {
        fatalError(msg, null);
    }

    // interface SystemLogger

    public void logFatalError(String msg, Throwable t) {
        fatalError(msg, t);
    }

    public void logSystemWarning(String msg) {
        systemWarning(msg);
    }

    public void logCriticalMessage(int errorNum, String message, String details, boolean ignoreDuplicate) {
        criticalMessage(errorNum, message, details, ignoreDuplicate);
    }

    /**
     * Used by the GUI to have web server print messages to the GUI display.
     */
    public interface Gui {
        Writer getOutputStreamTap();
    }


    /**
     * Returns "DESIGN" when running in design mode, otherwise "WEBSERVER".
     *
     * @return "DESIGN" when running in design mode, otherwise "WEBSERVER".
     * @deprecated
     */
    @Deprecated
    public static String getRunMode() {
        return CoreApp.isInDesignMode() ? "DESIGN" : "WEBSERVER";
    }

    /**
     * Returns a human readable string identifying this server
     *
     * @return A human readable string identifying this server
     */
    public static String getServerDescription() {
        // Before CoreProduct is initialized only a generic name can be built, for example "Design
        // Server" in design mode.
        if (CoreProduct.isInited()) {
            StringBuilder sb = new StringBuilder();
            sb.append(CoreProduct.getDistName()).append(' ');
            if (CoreApp.isInDesignMode()) sb.append("Design ");
            sb.append(CoreProduct.getName()).append(' ');
            sb.append(CoreProduct.getVersion());
            return sb.toString();
        } else {
            return CoreApp.isInDesignMode() ? "Design Server" : "Server";
        }
    }

    /**
     * Returns the file system directory containing the "system."
     *
     * @return The file system directory containing the "system."
     */
    public static File getSystemDirectory() {
        return systemDirectory;
    }

    public static void setSystemDirectory(File systemDir) {
        systemDirectory = systemDir;
    }

    public static String getProperty(String name) {
        return CJProduct.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        return CJProduct.getProperty(name, defaultValue);
    }

    public static int getIntProperty(String name, int defaultValue) {
        return CJProduct.getIntProperty(name, defaultValue);
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        return CJProduct.getBooleanProperty(name, defaultValue);
    }

    public static CJProperties getProperties() {
        return CJProduct.getProperties();
    }

    public static void resetDeviceCaches() {
        DeviceAndObjectCache.resetCache();
        CMnetDeviceLookUp.reset();
        CMnetObjectLookUp.reset();
    }

    /**
     * Clears the device and object caches after a commit, so lookups see the committed data.
     */
    static class ResetCacheOnCommitHandler implements OnCommitHandler {
        public void doWork() {
            if (trace.verbose)
                trace.info("ResetCacheOnCommitHandler fired");

            resetDeviceCaches();
        }
    }

    public static void ensureResetCacheOnCommitHandler(CoreDataSession session) {
        // At most one handler of this type is added per session, so the caches are reset once per
        // commit and not once per change.
        if (!session.doesTaskListContain(ResetCacheOnCommitHandler.class))
            session.addNewOnCommitTask(new ResetCacheOnCommitHandler());
    }

    /**
     * Loads system.properties from the given directory on top of the current properties, which
     * become its defaults. A missing file is only traced, and the current properties stay in use.
     */
    public static void loadSystemProperties(File systemDir) throws CJException {
        InputStream inputStream = null;
        try {
            File sysProps = new File(systemDir, "system.properties");
               if (sysProps.exists()) {
                inputStream = new FileInputStream(sysProps);

                // note: CJProperties already knows about the default properties.
                CJProperties properties = new CJProperties(CJProduct.getProperties());
                properties.load(inputStream);
                properties.setSourceFile(sysProps);

                CJProduct.setProperties(properties);
            } else  if (trace.general) trace.error("system.properties not found for system \"" + systemDir + "\"");
        } catch (Exception e) {
            // Every failure, including a bad file, is wrapped in a CJException; the stream is
            // always closed in finally.
            throw new CJException("Error loading properties file for system\"" + systemDir + "\"" + e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Restores the defaults only when the current properties were loaded from this system's file,
     * so calling it twice or for another system changes nothing.
     */
    public static void unloadSystemProperties() {
        File systemProps = new File(getSystemDirectory(), "system.properties");
        if (systemProps.equals(CJProduct.getProperties().getSourceFile())) {
            Properties defaults = CJProduct.getProperties().getDefaults();
            if (defaults instanceof CJProperties) {
                CJProduct.setProperties((CJProperties) defaults);
            }
        }
    }

    public static long getSystemUptime() {
        // Returns 0 before start has run; otherwise the milliseconds elapsed since start.
        return (startupTime == 0) ? 0 : (System.currentTimeMillis() - startupTime);
    }

    public static boolean hasLegacyEquipment() {
        CoreNode equipmentDefinitionBase = EquipmentDefinitionBuilder.getEquipmentDefinitionBase(CoreDataSession.getRootSession());
        return equipmentDefinitionBase.hasChildrenOfType((short) 0x012f);
    }



    public static boolean hasBACnetNetworks() {
        RootDataSession rootSession = CoreDataSession.getRootSession();
        CoreNode networkNode = rootSession.getExpectedNode("/trees/network");
        // Returns true as soon as one site node under /trees/network has a child of the checked
        // type.
        List<CoreNode> sites = networkNode.getChildrenByType((short) 105);
        for (CoreNode siteNode : sites)
            if (siteNode.hasChildrenOfType((short) 0x00ca)) {
                return true;
            }
        return false;
    }

    // reflection helper method.
    public static void invokeViaReflection(String classFQN, String methodName) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> objClass = Class.forName(classFQN);
        Method method = objClass.getDeclaredMethod(methodName);

        // A null target works only for a static method; any exception the method throws reaches
        // the caller wrapped in InvocationTargetException.
        method.invoke(null);
    }

    public static final String key5 = "ro pnn ie";
    public static final String key6 = " antwielgo ies on hc.Ceki rceigrgrls.";
    public static final String key7 = "ro oniguaeo hr-at ons ytmi sue ob nvoaino ies ni rcs sal ornwtoterr esn ";
    public static final String key12 = "RnGoa on on";
    public static final String key13 = "u lblPitCut";
    public static final String key14 = "RnLclPitCut";
    public static final String key15 = "u oa on on";
    public static final String key16 = "PitCutTo";
    public static final String key17 = "on on ol";
    public static final String key18 = "Yu ytmhsbe pae orfetti on on.Yums aeyu aaaepirt xtn hsapiaino hs hne ilb ot e ytmonso.x nyu ytmdrcoyfradtoa no";
    public static final String key19 = "orsse a enudtdt elc hspitcut o utsv ordtbs ro oeiigti plcto rteecagswl els.SeSsePitLgtti orsse ietr o diinlif.";
    public static final String key20 = "osbepit htmyrqielcnig";
    public static final String key21 = "pit ntesse htrqielcnig";
    public static final String key22 = " ytmpit icvrdwihrqielcnig loe:";
    public static final String key23 = "sse onsdsoee hc eur iesn.Alwd ";
    public static final String key24 = "Sse on on npors..";
    public static final String key25 = "ytmpitcuti rges.";
    public static final String key26 = "tescni/ies/ytmpit_ilto";
    public static final String key27 = "ytmi nvoaino ies:ecee oa ytmpit.";
    public static final String key28 = "niie.";
    public static final String key29 = "rdc.ofglmt";
    public static final String key30 = "ytmonso.x";
    public static final String key31 = "tescni/ies/atsa_ah";
    public static final String key32 = "ies.intr.ah";
    public static final String key33 = "rdc.ofgmxeie";
}
