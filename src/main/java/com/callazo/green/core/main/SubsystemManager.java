/*
 * Starts and stops subsystems by their class, keeping at most one running instance per class and
 * telling registered listeners at each step. Every change to and read of the running map happens
 * while holding the map's lock, and the listener callbacks also run inside that lock.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.system.Subsystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubsystemManager
{
    /**
     * Holds only subsystems whose start() returned normally, keyed by the exact class passed to
     * startSubsystem.
     */
    private final Map<Class<? extends Subsystem>,Subsystem> subsystems = new HashMap<>();
    private final ListenerList<SubsystemListener> listeners = new ListenerList<>();

    public boolean startSubsystem(Class<? extends Subsystem> subsystemClass)
    {
        synchronized (subsystems)
        {
            // A second call with the same class, such as FieldComm.class twice, returns false and
            // creates no new instance.
            if (subsystems.containsKey(subsystemClass))
                return false;

            Subsystem subsys = null;
            try
            {
                // This needs a public no-argument constructor; if it is missing or throws, the
                // fault is logged and false is returned before any listener hears of it.
                subsys = subsystemClass.newInstance();
            }
            catch(Exception e)
            {
                CJProduct.logFault("Failed to create subsystem", e);
                return false;
            }

            try
            {
                for(SubsystemListener listener : listeners)
                    listener.subsystemStarting(subsys);
                subsys.start();
                // The subsystem is recorded only after start() succeeds, so a subsystem that
                // throws while starting is never reported as running.
                subsystems.put(subsystemClass, subsys);
                for(SubsystemListener listener : listeners)
                    listener.subsystemStarted(subsys);
                return true;
            }
            catch(Exception e)
            {
                // Listeners that already got subsystemStarting for this instance now get
                // subsystemFailedToStart with the cause.
                for(SubsystemListener listener : listeners)
                    listener.subsystemFailedToStart(subsys, e);
                CJProduct.logFault("Error starting subsystem", e);
                return false;
            }
        }
    }

    public void stopSubsystem(Class<? extends Subsystem> subsystemClass)
    {
        synchronized (subsystems)
        {
            // The entry is removed before stop() is called, so the subsystem no longer counts as
            // running even if stop() throws.
            Subsystem subsys = subsystems.remove(subsystemClass);
            if (subsys != null)
            {
                try
                {
                    subsys.stop();
                    for(SubsystemListener listener : listeners)
                        listener.subsystemStopped(subsys);
                }
                catch(Exception e)
                {
                    CJProduct.logFault("Error stopping subsystem", e);
                }
            }
        }
    }

    public void stopAllSubsystems()
    {
        // The loop runs over a copy, so stopSubsystem can remove entries as it goes. getClass()
        // matches the map key because each instance was created from exactly that class.
        for(Subsystem subsystem : getAllRunningSubsystems())
            stopSubsystem(subsystem.getClass());
    }

    public boolean isSubsystemRunning(Class<? extends Subsystem> subsystemClass)
    {
        synchronized (subsystems)
        {
            return subsystems.containsKey(subsystemClass);
        }
    }

    public List<Subsystem> getAllRunningSubsystems()
    {
        synchronized (subsystems)
        {
            return new ArrayList<>(subsystems.values());
        }
    }

    public void addSubsystemListener(SubsystemListener listener)
    {
        // Adding a listener that is already registered does not add it a second time.
        listeners.addIfNew(listener);
    }

    public void removeSubsystemListener(SubsystemListener listener)
    {
        listeners.remove(listener);
    }
}
