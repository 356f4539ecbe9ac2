/*
 * Results of a task run: tasks on the list, total attempts, and summary and detailed display text.
 */
package com.callazo.green.core.download.api;

public interface NetworkTaskResults {
	int getTasksOnList();

	int getTotalAttempts();

	String displaySummaryResults();

	String displayDetailResults();
}
