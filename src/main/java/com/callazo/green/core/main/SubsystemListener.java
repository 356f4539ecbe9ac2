/*
 * Callbacks that the subsystem manager calls when a subsystem is starting, has started, has
 * stopped, or has failed to start.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.system.Subsystem;

@SuppressWarnings({"unused", "RedundantThrows"})
public interface SubsystemListener
{
    void subsystemStarting(Subsystem subsystem);
    void subsystemStarted(Subsystem subsystem);
    void subsystemStopped(Subsystem subsystem);
    void subsystemFailedToStart(Subsystem subsystem, Throwable e);
}
