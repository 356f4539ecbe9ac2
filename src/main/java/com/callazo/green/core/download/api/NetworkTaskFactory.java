/*
 * Produces a NetworkTask for an id, given an existing task as a second argument.
 */
package com.callazo.green.core.download.api;

public interface NetworkTaskFactory {
	NetworkTask getNetworkTask(final NetworkTaskId networkTaskId, final NetworkTask task);
}
