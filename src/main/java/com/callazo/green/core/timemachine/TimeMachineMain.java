package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.system.Subsystem;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreHWDevice;

import org.jetbrains.annotations.NotNull;

/***
 * Main class for TimeMachine.
 * Used to provide access to TimeMachine configuration, polling and other parameters.
 ***/
public class TimeMachineMain implements Subsystem
{
    private static final CJTrace trace = new CJTrace(TimeMachineMain.class);

    /**
     * Shared by startup, shutdown, suspend and resume, so every polling state change goes through
     * this single instance.
     */
    @NotNull public static ColorPrimePollEvent cpPollEvent = new ColorPrimePollEvent();
    /**
     * started is written only inside the class-locked startup and shutdown. suspended is loaded
     * from the persisted state each time startup proceeds.
     */
    public static boolean started = false, suspended = false;
    public static @NotNull TimeMachineStateManager stateManager = new TimeMachineStateManager();
    /**
     * Can be replaced through setTmConfigContext, so callers should fetch it with
     * getTmConfigContext rather than keep a reference.
     */
    private static @NotNull TimeMachineConfigContext tmConfigContext = new TimeMachineConfigContextImpl();

    @Override
    public void start()
    {
        // A failed precondition (connection manager down, not enabled) is only logged here, so the
        // subsystem start itself never fails.
        try
        {
            TimeMachineMain.startup();
        }
        catch (CJException e)
        {
            trace.error(e.getMessage(), e);
        }
    }

    @Override
    public void stop()
    {
        // Shutdown errors are logged and swallowed, just as they are in start.
        try
        {
            TimeMachineMain.shutdown();
        }
        catch (CJException e)
        {
            trace.error(e.getMessage(), e);
        }
    }

    //implicitly knows whether it can be first enabled
    public static void startup() throws CJException
    {
        // The same class lock guards shutdown, enable and disable. Java monitors are reentrant, so
        // enable can call this while already holding the lock.
        synchronized (TimeMachineMain.class)
        {
            // When the feature is unsupported this returns quietly and leaves started false,
            // without throwing.
            if (isSupported())
            {
                if (!ConnectionManager.isInitialized())
                {
                    throw new CJException("Connection Manager must be started before timemachine can be started.");
                }
                // check if is enabled
                else if (!TimeMachineMain.isEnabled())
                {
                    throw new CJException("Timemachine must first be enabled before it can be started.");
                }
                else if (!TimeMachineMain.isStarted())
                {
                    //now that we know we will proceed to start up, read persisted state setting
                    suspended = stateManager.getSuspendMode();
                    //initialize cache manager for timemachine to work
                    startCacheBuilder();
                    // The cache build is kicked off before polling starts. Keep this order.
                    startTimeMachinePoller();
                    // Set only after both steps return, so an exception from either one leaves the
                    // state as not started.
                    started = true;
                }
            }
        }
    }

    public static void shutdown() throws CJException
    {
        synchronized(TimeMachineMain.class)
        {
            if (TimeMachineMain.isSupported())
            {
                // Throws when disabled, even if still started. disable calls shutdown before
                // persisting false, so that call gets past this check.
                if (!TimeMachineMain.isEnabled())
                {
                    throw new CJException("Timemachine must first be enabled before it can be shutdown.");
                }

                // Cleared before teardown so that isPollingActive already reports false while
                // polling and the cache are being stopped.
                TimeMachineMain.started = false;
                //stop any on going polling
                stopTimemachinePoller();
                //tear down the cache
                stopCacheBuilder();
            }

        }
    }

    public static boolean isPollingActive()
    {
        boolean active = false;
        if (isSupported() && isEnabled() && isStarted())
        {
            active = true;
        }
        return active;
    }

    private static void startTimeMachinePoller()
    {
        cpPollEvent.initiatePolling();
    }

    private static void stopTimemachinePoller()
    {
        cpPollEvent.terminatePolling();
    }

    //implicitly starts a one time build of the cache
    private static void startCacheBuilder()
    {
        ColorCacheManager cacheManager = ColorCacheManager.getInstance();
        cacheManager.buildAllWithRegistration();
    }

    private static void stopCacheBuilder()
    {
        // Tears down the cache. The next startup builds it again through startCacheBuilder.
        ColorCacheFactory.destroy();
    }

    /***
     * Lookup a cache Device using a cache device node.
     *
     * @param deviceNode Node with caching enabled.
     * @return String where if not empty is deviceId otherwise it is empty string.
     ***/
    public static String findCacheDeviceId(CoreHWDevice deviceNode)
    {
        // No cache device gives "", so callers test for empty rather than null.
        CoreHWDevice cacheDeviceNode = deviceNode.getCacheDevice();
        String cacheDeviceId = "";
        if (cacheDeviceNode != null)
        {
            cacheDeviceId = cacheDeviceNode.getDeviceId(false);
        }
        return cacheDeviceId;
    }

    public static boolean isSupported()
    {
        return Feature.TimeMachine.isSupported();
    }

    public static boolean isEnabled()
    {
        // Reads the persisted node on every call, which opens a data session. If the value cannot
        // be read, the result is true.
        return stateManager.getEnabledMode();
    }

    public static boolean isStarted()
    {
        return started;
    }

    public static boolean isSuspended()
    {
        // Reads the persisted value, which may differ from the static suspended field loaded at
        // startup.
        return stateManager.getSuspendMode();
    }

    public static void suspend() throws CJException
    {
        // Only delegates to the poll event. Nothing is persisted here.
        cpPollEvent.suspendPolling();
    }

    public static void resume() throws CJException
    {
        cpPollEvent.resumePolling();
    }

    /***
     * The enabled state is persisted; once set to false it is stored as disabled even if shutting down fails.
     ***/
    public static void disable() throws CJException
    {
        synchronized(TimeMachineMain.class)
        {
            try
            {
                // Shutdown runs before false is persisted, because shutdown refuses to run once
                // the node reads as disabled.
                shutdown();
                //now persist the enabled state
                stateManager.persistEnabledMode(false);
            }
            catch (CJException e)
            {
                //always disable even if there are errors
                stateManager.persistEnabledMode(false);
                trace.error(e.getMessage(), e);
                // The rethrow happens after the disabled state has been stored, so callers see the
                // error while the disable still takes effect.
                throw e;
            }

        }
    }

    /***
     * The enabled state is persisted as true before starting; if starting fails it is persisted as false again.
     ***/
    public static void enable() throws CJException
    {
        synchronized(TimeMachineMain.class)
        {
            try
            {
                //persist the enabled state
                stateManager.persistEnabledMode(true);
                // true must be persisted first, because startup throws unless isEnabled reads
                // true. Swapping these lines would make enabling always fail.
                TimeMachineMain.startup();
            }
            catch (CJException e)
            {
                //always disable even if there are errors
                stateManager.persistEnabledMode(false);
                // Any startup failure, such as the connection manager not being initialized, rolls
                // the persisted state back to disabled.
                trace.error(e.getMessage(), e);
                throw e;
            }
        }
    }

    public static int getPollIntervalSeconds()
    {
        return stateManager.getPollInterval();
    }

    public static int getPollingConcurrency()
    {
        return stateManager.getPollingConcurrency();
    }

    public static String getState()
    {
        StringBuilder sb = new StringBuilder();
        // Example result: "Supported,Enabled,Started,Resumed".
        sb.append(isSupported() ? "Supported," : "Not Supported,");
        sb.append(isEnabled() ? "Enabled," : "Disabled,");
        sb.append(isStarted() ? "Started," : "Stopped,");
        sb.append(isSuspended() ? "Suspended" : "Resumed");

        return sb.toString();
    }

    public static String getPollMode()
    {
        return isSuspended() ? "Suspended" : "Resumed";
    }

    public static @NotNull TimeMachineConfigContext getTmConfigContext()
    {
        return tmConfigContext;
    }

    public static void setTmConfigContext(TimeMachineConfigContext tmConfigContext)
    {
        TimeMachineMain.tmConfigContext = tmConfigContext;
    }
}
