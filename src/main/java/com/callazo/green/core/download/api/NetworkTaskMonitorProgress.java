/*
 * Progress hooks tied to a NetworkTaskMonitor set through setMonitor, with an interval read
 * through getInterval. onTaskAddedToQueue and onTaskReactivated return a boolean, while onInterval
 * and the other task and completion events return nothing.
 */
package com.callazo.green.core.download.api;

import com.callazo.green.core.download.impl.NetworkTaskMonitor;

public interface NetworkTaskMonitorProgress {
	// Getters and Setters
	NetworkTaskMonitor getMonitor();
	void setMonitor(NetworkTaskMonitor monitor);

	int getInterval();
	void setInterval(final int interval);

	// Events
	boolean onTaskAddedToQueue(NetworkTask task);
	boolean onTaskReactivated(NetworkTask task);
	void onInterval();
	void onTaskAdded(final NetworkTask task);
	void onTaskRemoved(final NetworkTask task);
	void onTaskCompleted(NetworkTask task);
	void onTaskActivated(NetworkTask task);
	void onTasksComplete();
}
