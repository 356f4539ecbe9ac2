/*
 * Receives task events: a task added, a task updated, or one task replaced by another.
 */
package com.callazo.green.core.download.api;

public interface NetworkTaskListener {
	void add(final NetworkTask task);
	void update(final NetworkTask task);
	void replaced(final NetworkTask task1, final NetworkTask task2);
}
