/*
 * Supplies the do-nothing callback set that NetworkTaskMonitor falls back on when given no
 * progress listener, so subclasses override only the events they need. The monitor hands itself
 * over through setMonitor in its constructor and reads getInterval when monitoring starts and each
 * time its interval event reschedules. It adds a task reported by the controller only when
 * onTaskAddedToQueue returns true, which it always does here.
 */
package com.callazo.green.core.download.impl;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskMonitorProgress;

/**
 * This class implements the {@link NetworkTaskMonitorProgress} interface with mostly empty calls and a getter and
 * setter for the interval. All default methods returning a boolean will return true.
 *
 *
 */
public class NetworkTaskMonitorProgressImpl implements NetworkTaskMonitorProgress {
    public static final int DEFAULT_INTERVAL = 5;

    NetworkTaskMonitor monitor;
    int interval;

    public NetworkTaskMonitorProgressImpl() {
        this.interval = DEFAULT_INTERVAL;
    }

    /**
     * With a value of zero or less, startMonitoring schedules no interval callbacks.
     */
    public NetworkTaskMonitorProgressImpl(int interval) { this.interval = interval; }

    public NetworkTaskMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(NetworkTaskMonitor monitor) {
        this.monitor = monitor;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean onTaskAddedToQueue(NetworkTask task) {
        return true;
    }

    public boolean onTaskReactivated(NetworkTask task) {
        return true;
    }

    public void onInterval() {
    }

    public void onTaskAdded(NetworkTask task) {
    }

    public void onTaskRemoved(NetworkTask task) {
    }

    public void onTaskActivated(NetworkTask task) {
    }

    public void onTaskCompleted(NetworkTask task) {
    }

    public void onTasksComplete() {
    }
}
