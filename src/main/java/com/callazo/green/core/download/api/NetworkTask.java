/*
 * State of one queued network task: stage, wait state, task set, failure, progress percent and
 * results, plus the id and priority from NetworkTaskPrioritizable. Each setter is declared to
 * return a NetworkTask for chaining, and compareTo takes Object because Comparable is used without
 * a type argument.
 */
package com.callazo.green.core.download.api;

import com.callazo.green.core.download.NetworkResults;

public interface NetworkTask extends Comparable, NetworkTaskPrioritizable {
	NetworkStage getStage();
	NetworkTask setStage(NetworkStage stage);

	String getStageDetails();
	NetworkTask setStageDetails(String stageDetails);

	NetworkWaitState getWaitState();
	NetworkTask setWaitState(NetworkWaitState waitState);

	TaskSet getTaskSet();
	NetworkTask setTaskSet(TaskSet taskSet);

	NetworkFailureType getFailureType();
	String getFailureDetails();
	NetworkTask setFailure(NetworkFailureType failureType, String failureDetails);

	int getPercent();
	NetworkTask setPercent(int percent);

	@Override
	int compareTo(Object obj);
	NetworkTask setNetworkResults(final NetworkResults results);
	NetworkResults getNetworkResults();
}
