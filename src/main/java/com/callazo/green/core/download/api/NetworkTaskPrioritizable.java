/*
 * Id plus current and previous priority of a task, the items that NetworkTaskPriorityStrategy
 * reorders.
 */
package com.callazo.green.core.download.api;

public interface NetworkTaskPrioritizable {
	NetworkTaskId getId();
	int getPriority();
	NetworkTask setPriority(int priority);
	int getPreviousPriority();
	NetworkTask setPreviousPriority(int previousPriority);
}
