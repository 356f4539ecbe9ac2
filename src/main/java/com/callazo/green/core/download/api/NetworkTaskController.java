/*
 * Manages network tasks by NetworkTaskId. Callers add tasks as pending or suspended within a
 * TaskSet, and move lists of ids before or after a reference task. Lists of tasks can be paused,
 * resumed or cancelled. It also exposes the factory and listener paired with it, and
 * registerForAdds and unregister are declared to return the controller.
 */
package com.callazo.green.core.download.api;

import java.util.List;

public interface NetworkTaskController {
	String getId() ;
	NetworkTaskController registerForAdds();
	NetworkTaskController unregister();

	List<NetworkTask> getTasks();
	NetworkTask getTask(NetworkTaskId id) throws NetworkTaskNotFoundException;

	void setPriorityBefore(List<NetworkTaskId> tasks, NetworkTaskId before);
	void setPriorityAfter(List<NetworkTaskId> tasks, NetworkTaskId before);

	void addPending(NetworkTaskId id, TaskSet taskSet) throws IllegalNetworkTaskException;
	void addSuspended(NetworkTaskId id, TaskSet taskSet) throws IllegalNetworkTaskException;
	void pause(List<NetworkTaskId> idList);
	void resume(List<NetworkTaskId> idList);
	void cancel(List<NetworkTaskId> taskIds);

	NetworkTaskFactory getFactory();
	NetworkTaskListener getListener();
}
