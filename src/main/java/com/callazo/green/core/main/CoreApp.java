package com.callazo.green.core.main;

import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.IOStreamTap;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.IOException;

/**
 * The running server application: starts an {@link AppMode} behind the product licence check,
 * holds the application state, the subsystem and service managers, and stops or halts the
 * application. Everything here is static; there is one application per JVM.
 */
public class CoreApp
{
    private static final CJTrace trace = new CJTrace(CoreApp.class);

    /** Life cycle of the application. */
    public enum State
    {
        INITIALIZING,
        RUNNING,
        STOPPING,
        STOPPED,
        /** Stopped after a fatal error; nothing runs any more. */
        HALTED
    }

    /** How the application ends, with the process exit code the launcher acts on. */
    public enum ExitCode
    {
        SHUTDOWN_NORMAL_NOW(0),
        SHUTDOWN_PROBLEM_NOW(1),
        /** The launcher starts the server again on this code. */
        SHUTDOWN_AND_RESTART(MonitoredLauncher.EXIT_RESTART);

        private final int code;

        ExitCode(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /** The application could not be started; the message says why. */
    public static class StartupException extends Exception
    {
        public StartupException(String message)
        {
            super(message);
        }

        public StartupException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    private static final CJObservableValueImpl<State> state = new CJObservableValueImpl<State>(State.INITIALIZING);
    private static final SubsystemManager subsystemManager = new SubsystemManager();
    private static final ServiceManager serviceManager = new ServiceManager();
    private static final Object shutdownLock = new Object();
    /**
     * Volatile and read once into a local, since shutdown or halt may run on a different thread
     * than startApplication.
     */
    private static volatile AppMode appMode;
    private static volatile Core.Gui gui;

    private CoreApp()
    {
    }

    /**
     * Loads the server's product properties and licence ("webserver"). An absent, unsigned or
     * unverifiable licence is refused with an IOException.
     */
    public static void initCJProduct() throws IOException
    {
        CJProduct.init("webserver", true);
    }

    /**
     * Starts the application in the given mode: output goes to the given log (and to the window
     * when one is given), the licence is checked, then the mode starts its parts. The state is
     * RUNNING when this returns.
     *
     * @throws StartupException if the licence is refused or the mode fails to start
     */
    public static void startApplication(AppMode mode, FileLogger.LogFile logFile, Core.Gui window) throws StartupException
    {
        // Stored before anything can fail, so stopMode can stop a mode whose start failed part
        // way.
        appMode = mode;
        gui = window;
        state.setValue(State.INITIALIZING);

        CJTrace.init();
        IOStreamTap ioTap = IOStreamTap.getInstance();
        try
        {
            // Output taps are added before the licence check so that a refusal is written to the
            // log and the window.
            ioTap.addOutTap(FileLogger.getLogger(logFile));
        }
        catch (IOException e)
        {
            // A log file that cannot be opened is reported but does not stop the start.
            CJProduct.logFault("Error setting log file", e);
        }
        if (window != null)
            ioTap.addOutTap(window.getOutputStreamTap());

        try
        {
            initCJProduct();
        }
        catch (IOException e)
        {
            // STOPPED, not HALTED: the mode was never started, so there is nothing to stop.
            state.setValue(State.STOPPED);
            throw new StartupException(e.getMessage(), e);
        }

        try
        {
            mode.start();
        }
        catch (Exception e)
        {
            CJProduct.logFault("Startup failed", e);
            // Stops whatever the mode had started before the failure; errors during the stop are
            // only logged.
            stopMode();
            state.setValue(State.HALTED);
            throw new StartupException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        state.setValue(State.RUNNING);
        if (trace.general) trace.info(Core.getServerDescription() + " is running.");
    }

    /**
     * Stops the application in order and ends the process with the code's exit status. A second
     * call while a shutdown is under way returns at once.
     */
    public static void shutdown(ExitCode exitCode)
    {
        synchronized (shutdownLock)
        {
            State current = state.getValue();
            // The lock is reentrant: a shutdown called from within stopMode on the same thread
            // sees STOPPING and returns. Another thread waits on the lock, then finds STOPPED and
            // goes on to exit.
            if (current == State.STOPPING)
                return;
            state.setValue(State.STOPPING);
            // From STOPPED the mode is not stopped again, but the process still exits.
            if (current != State.STOPPED)
                stopMode();
            state.setValue(State.STOPPED);
        }
        FileLogger.closeAllLoggers();
        // Runs outside the lock, after the state is STOPPED.
        System.exit(exitCode.getCode());
    }

    /**
     * Stops the application after a fatal error without asking for a restart. With a window the
     * process stays so the error can be read there; without one it ends with the problem code.
     */
    public static void halt()
    {
        synchronized (shutdownLock)
        {
            State current = state.getValue();
            // A halt after a shutdown has reached STOPPED still marks the state HALTED.
            if (current == State.STOPPING || current == State.HALTED)
                return;
            state.setValue(State.STOPPING);
            if (current != State.STOPPED)
                stopMode();
            state.setValue(State.HALTED);
        }
        // With a window, the process keeps running in state HALTED.
        if (gui == null)
        {
            FileLogger.closeAllLoggers();
            System.exit(ExitCode.SHUTDOWN_PROBLEM_NOW.getCode());
        }
    }

    private static void stopMode()
    {
        AppMode mode = appMode;
        if (mode == null)
            return;
        try
        {
            // Throwable is caught so that shutdown and halt always reach their final state and
            // exit.
            mode.stop();
        }
        catch (Throwable t)
        {
            CJProduct.logFault("Error while stopping the application", t);
        }
    }

    public static boolean isInDesignMode()
    {
        AppMode mode = appMode;
        return mode != null && mode.isDesign();
    }

    public static State getState()
    {
        return state.getValue();
    }

    public static CJObservableValueImpl<State> getStateObservable()
    {
        return state;
    }

    public static SubsystemManager getSubsystemManager()
    {
        return subsystemManager;
    }

    public static ServiceManager getServiceManager()
    {
        return serviceManager;
    }
}
