/*
 * Receives a task together with its new completion percent.
 */
package com.callazo.green.core.download.api;

public interface NetworkTaskProgress {
	void updateTaskProgress(final NetworkTask task, final int percent);
}
