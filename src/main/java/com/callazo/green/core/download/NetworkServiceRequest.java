/*
 * Holds one queued download request: its wait state, priority, failure, results, progress and the
 * bitmask of tasks still to do. It also mirrors changes onto one NetworkTask copy per registered
 * NetworkTaskController. Plain setters change only this object, except setPercent, setStageDetails
 * and setStage, which also push the new value. The update* methods push the current field value to
 * every registered copy through a NotifierLoop. That loop snapshots the listener map under its
 * lock, runs the work on a shared fixed thread pool, and blocks until it finishes when asked to
 * wait. update() is the non-waiting variant that calls each controller's listener with that
 * controller's own copy.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.NamedDefaultThreadFactory;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkServiceRequest extends CJServiceRequest implements NetworkTask
{
	private static final CJTrace trace = new CJTrace(NetworkServiceRequest.class);
	/**
	 * Static, so every request shares the same pool. Its size comes from the product property
	 * "module.download.concurrency", defaulting to 10, and all listener notifications run on it.
	 */
	private static ExecutorService updateThreadPool =
			Executors.newFixedThreadPool(CJProduct.getIntProperty("module.download.concurrency", 10), new NamedDefaultThreadFactory("NetworkServiceRequestUpdate"));

	NetworkTaskId id;
	/**
	 * Maps each controller to that controller's own NetworkTask view of this request. Every access
	 * synchronizes on the map itself, and NotifierLoop copies the entries under that lock before
	 * notifying.
	 */
	final Map<NetworkTaskController, NetworkTask> networkTaskListeners = new HashMap<NetworkTaskController, NetworkTask>();
	DownloadTaskContainer container;
	NetworkProgress progressObservable;
	NetworkWaitState waitState;
	int priority;
	/**
	 * Holds the value that the most recent setPriority call replaced.
	 */
	int previousPriority;

	NetworkResults networkResults;
	String failureDetails;
	NetworkFailureType failureType;

	TaskSet taskSet;
	int percent;
	String stageDetails;
	NetworkStage stage;

	Operator operator;

	/**
	 * Bitmask of tasks still to do. It starts as a copy of the container's requested mask and
	 * loses bits as tasks finish.
	 */
	DownloadTaskMasker remainingTaskToDo;
	String pathToDownload;
	boolean isOnRequestQueue; //added to in-memory download queue.
	boolean isOnRequestQueueActive; //moved to active download queue (downloading has started).
	/**
	 * A value of -1 means the id is not known yet, and getDbid then loads it on first use.
	 */
	long dbid;
	long dbidOfTaskItem;
	ServiceWorkerFutureTask requestTask;
	String canonicalPath;

	public static final int TYPE_TASKS = 100;

	public NetworkServiceRequest(NetworkTaskId id, Object args, NetworkWaitState networkWaitState, String canonicalPath, long dbid)
	{
		// args must be a DownloadTaskContainer, because it is cast to that type below and the cast
		// throws otherwise.
		super(NetworkServiceRequest.TYPE_TASKS, 20, args, null);
		this.id = id;
		container = (DownloadTaskContainer)args;
		progressObservable = new NetworkProgress(this);
		waitState = networkWaitState;
		// A separate masker built from the requested bitmask, so clearing bits in the remaining
		// tasks leaves the container's requested tasks unchanged.
		remainingTaskToDo = new DownloadTaskMasker(container.getRequestedTaskToDo().getTaskBitMask());
		this.pathToDownload = id.getPath();
		this.dbid = dbid;
		this.canonicalPath = canonicalPath;
		// -1 marks the task-item id as not yet assigned, and toString prints it as is.
		dbidOfTaskItem = -1; //default to non-initialized state for this member variable.
	}

	public int getTotalAttempts()
	{
		// -1 signals that no results have been recorded, for example after a failure has cleared
		// them.
		return networkResults == null ? -1 : networkResults.getTotalAttempts();
	}

	public void addListener(NetworkTaskController networkTaskController, NetworkTask networkTask)
	{
		synchronized (networkTaskListeners)
		{
			// put replaces any task previously registered for the same controller, so each
			// controller has at most one copy.
			networkTaskListeners.put(networkTaskController, networkTask);
		}
	}

	public NetworkTaskId getId()
	{
		return id;
	}

	public NetworkTask getNetworkTask(NetworkTaskController contextKey)
	{
		NetworkTask networkTask;
		synchronized (networkTaskListeners)
		{
			// An empty map and an unknown controller both yield null.
			if(networkTaskListeners.size() > 0)
				networkTask = networkTaskListeners.get(contextKey);
			else
				networkTask = null;
		}
		return networkTask;
	}

	public void unregisterListener(NetworkTaskController contextKey)
	{
		synchronized (networkTaskListeners)
		{
			networkTaskListeners.remove(contextKey);
		}
	}

	protected void setNetworkTaskFailureValues(DownloadTaskException excp, NetworkResults networkResults)
	{
		// Records the exception's failure type and message, then clears the stored results, so
		// getTotalAttempts returns -1 afterwards.
		setFailure(excp.getFailureType(), excp.getMessage());
		setNetworkResults(null);
	}

	public NetworkTask setFailure(NetworkFailureType failureType, String failureDetails)
	{
		this.failureType = failureType;
		this.failureDetails = failureDetails;
		return null;
	}

	public void updateFailure()
	{
		// Pushes the current failure type and details to every registered copy and blocks until
		// the pool has done so.
		new NotifierLoop()
		{
			protected void setTaskValues(NetworkTask taskToSet)
			{
				taskToSet.setFailure(failureType, failureDetails);
			}
		}.iterateListeners(true);

	}

	public NetworkFailureType getFailureType()
	{
		return failureType;
	}

	public String getFailureDetails()
	{
		return failureDetails;
	}

	public NetworkTask setNetworkResults(NetworkResults networkResults)
	{
		this.networkResults = networkResults;
		return this;
	}

	public void updateNetworkResults()
	{
		new NotifierLoop()
		{
			protected void setTaskValues(NetworkTask taskToSet)
			{
				taskToSet.setNetworkResults(networkResults);
			}
		}.iterateListeners(true);

	}

	public NetworkResults getNetworkResults()
	{
		return networkResults;
	}

	public NetworkWaitState getWaitState()
	{
		// A null wait state is reported as initial, so callers such as toString never see null.
		return waitState == null ? NetworkWaitState.initial : waitState;
	}

	public NetworkTask setWaitState(NetworkWaitState waitState)
	{
		this.waitState = waitState;
		// A finished state clears both queue flags whatever they were before.
		if( waitState != null && waitState.isFinished())
		{
			this.isOnRequestQueueActive = false;
			this.isOnRequestQueue = false; //requests that failed or were completed should not hang around in memory.
		}
		return null;
	}

	public void updateWaitState()
	{
		new NotifierLoop()
		{
			protected void setTaskValues(NetworkTask taskToSet)
			{
				taskToSet.setWaitState(waitState);
			}
		}.iterateListeners(true);
	}

	public int getPriority()
	{
		return priority;
	}

	public NetworkServiceRequest setPriority(int priority)
	{
		// For example, with priority 5, setPriority(8) leaves previousPriority at 5 and priority
		// at 8.
		setPreviousPriority(this.priority); //save the current priority we're about to replace.
		this.priority= priority;
		return this;
	}

	public int getPreviousPriority()
	{
		return previousPriority;
	}

	public NetworkTask setPreviousPriority(int previousPriority)
	{
		this.previousPriority = previousPriority;
		return this;
	}

	public void updatePriority()
	{
		new NotifierLoop()
		{
			protected void setTaskValues(NetworkTask taskToSet)
			{
				taskToSet.setPriority(priority);
			}
		}.iterateListeners(true);

	}

	public TaskSet getTaskSet()
	{
		// Built from the container's requested mask, not from the taskSet field that setTaskSet
		// assigns.
		return container.getRequestedTaskToDo().toTaskSet();
	}

	public NetworkTask setTaskSet(TaskSet taskSet)
	{
		this.taskSet = taskSet;
		return this;
	}

	public NetworkTask setPercent(int percent)
	{
		// Stores the value and then notifies synchronously, so every copy has it when this
		// returns.
		this.percent = percent;
		new NotifierLoop()
		{
			protected void setTaskValues(NetworkTask taskToSet)
			{
				taskToSet.setPercent(percent);
			}
		}.iterateListeners(true);

		return this;
	}

	public int getPercent()
	{
		// Derived from the progress observer rather than the stored percent field, for example a
		// fraction of 0.756 gives 75.6, which the cast truncates to 75.
		return (int)(progressObservable.getFractionCompleted() * 100.0d);
	}

	public String getStageDetails()
	{
		return stageDetails;
	}

	public NetworkTask setStageDetails(final String stageDetails)
	{
		this.stageDetails = stageDetails;
		new NotifierLoop()
		{
			protected void setTaskValues(NetworkTask taskToSet)
			{
				taskToSet.setStageDetails(stageDetails);
			}
		}.iterateListeners(true);

		return null;
	}

	public NetworkStage getStage()
	{
		return stage;
	}

	public NetworkTask setStage(final NetworkStage stage)
	{
		this.stage = stage;
		new NotifierLoop()
		{
			protected void setTaskValues(NetworkTask taskToSet)
			{
				taskToSet.setStage(stage);
			}
		}.iterateListeners(true);

		return null;
	}

	/**
	 * Does not wait, and setTaskValues stays a no-op here, so each controller's listener receives
	 * that controller's copy as it currently stands.
	 */
	public void update()
	{
		new NotifierLoop()
		{
			protected void updateTaskValues(NetworkTaskController ctrl, NetworkTask networkTask)
			{
				ctrl.getListener().update(networkTask);
			}
		}.iterateListeners(false);

	}

	public int compareTo( Object o )
	{
		// Lower priorities sort first, for example 3 against 7 gives -4. Any object that is not a
		// NetworkTask compares as -1.
		if( o instanceof NetworkTask)
			return getPriority() - ((NetworkTask)o).getPriority();
		else
			return -1;
	}

	public DownloadTaskMasker getRequestedTaskToDO()
	{
		return container.getRequestedTaskToDo();
	}

	public DownloadTaskMasker setRemainingTaskToDo(Task... tasksDone )
	{
		//clear the bits of each finished task from the remaining tasks.
		remainingTaskToDo.clearTaskFlags(tasksDone);

		return remainingTaskToDo;
	}

	/**
	 * TaskSet representing remaining tasks left to complete
	 * @return a TaskSet
	 */
	public TaskSet getRemainingTaskToDo()
	{
		return remainingTaskToDo.toTaskSet();
	}

	public DownloadTaskMasker addRemainingTaskToDo( Task... tasksAdded )
	{
		//mark the bits of each added task in the remaining tasks.
		remainingTaskToDo.markTaskFlags(tasksAdded);

		return remainingTaskToDo;
	}

	/**
	 * Convenience method that allows a caller of a method to maintain it's own remainingTaskToDo value when calling Download methods and not have to deal with reassigning it's own working value.
	 * @param augmentedRemainingTaskToDo the adjusted value of the remainingTaskToDo
	 * @return The NetworkServiceRequest encapsulating this tracking value
	 */
	public NetworkTask assignTaskToDo( DownloadTaskMasker augmentedRemainingTaskToDo )
	{
		// Both fields get fresh maskers built from the same bitmask. Remaining and requested
		// therefore start equal and share no object with the caller or with each other.
		remainingTaskToDo = new DownloadTaskMasker(augmentedRemainingTaskToDo.getTaskBitMask());

		container.requestedTaskToDo = new DownloadTaskMasker(augmentedRemainingTaskToDo.getTaskBitMask());

		return this;
	}

	public void updateRemainingTaskToDo()
	{
		new NotifierLoop()
		{
			protected void setTaskValues(NetworkTask taskToSet)
			{
				// Sends the remaining tasks, converted to a TaskSet, through each copy's
				// setTaskSet.
				taskToSet.setTaskSet(remainingTaskToDo.toTaskSet());
			}
		}.iterateListeners(true);
	}


	/**
	 * Subclasses override setTaskValues to copy a value into each task, or updateTaskValues to
	 * call the controller; both hooks run for every entry.
	 */
	private abstract class NotifierLoop
	{
		protected void iterateListeners(boolean wait)
		{
			// The snapshot lets callbacks run without holding the map lock, and listeners added or
			// removed during a pass do not affect that pass.
			final List<Map.Entry<NetworkTaskController, NetworkTask> > listeners = new ArrayList<Map.Entry<NetworkTaskController, NetworkTask>>();
			synchronized(networkTaskListeners)
			{
				listeners.addAll(networkTaskListeners.entrySet());
			}
			Runnable notifierWorker = new Runnable()
			{
				public void run()
				{
					for(Map.Entry<NetworkTaskController, NetworkTask> listener : listeners)
					{
						try
						{
							NetworkTaskController ctrl = listener.getKey();
							NetworkTask networkTask = listener.getValue();
							// A RuntimeException from one entry is logged and the loop moves on to
							// the next listener.
							setTaskValues(networkTask);
							updateTaskValues(ctrl, networkTask);
						}
						catch (RuntimeException rte)
						{
							trace.error("Exception attempting to notify download observers.", rte);
						}
					}
				}
			};
			if( ! wait)
			{
				// Fire-and-forget: the caller returns before any listener has been touched.
				updateThreadPool.submit(notifierWorker);
			}
			else
			{
				try
				{
					Future<?> future = updateThreadPool.submit(notifierWorker);
					// Blocks the caller until the worker has finished. Interruption or execution
					// failures are logged and not rethrown.
					future.get();
				}
				catch (Exception e)
				{
					trace.error("Exception attempting to notify download observers.", e);
				}
			}
		}

		protected void setTaskValues(NetworkTask taskToSet) {}
		protected void updateTaskValues(NetworkTaskController ctrl, NetworkTask networkTask) {}
	}

	public String getPathToDownload()
	{
		return pathToDownload;
	}

	public boolean isOnRequestQueueAsPending()
	{
		return isOnRequestQueue;
	}

	public boolean isOnRequestQueueAsActive()
	{
		return isOnRequestQueueActive;
	}

	public void setIsOnRequestQueueAsPending(boolean isPending)
	{
		isOnRequestQueue = isPending;
	}

	public void setIsOnRequestQueueAsActive(boolean isActive)
	{
		isOnRequestQueueActive = isActive;
	}

	public Operator getOperator()
	{
		return operator;
	}

	public void setOperator(Operator operator)
	{
		this.operator = operator;
	}

	public synchronized long getDbid()
	{
		// Synchronized so concurrent first calls perform a single lookup. If the lookup itself
		// returns -1, the next call tries again.
		if(dbid == -1) //then the object was constructed without this value, get it lazy from the db the first time it's needed.
			dbid = DownloadQueueManager.getInstance().getDbidForId(id);

		return dbid;
	}

	public String getCanonicalPath()
	{
		return canonicalPath;
	}

	public void retainRequestedTaskToDo()
	{
		// restore the requested tasks from the remaining tasks.
		container.requestedTaskToDo.init(remainingTaskToDo);
	}

	public String toString()
	{
		// Calls getDbid, so printing a request whose dbid is still -1 triggers the lookup through
		// DownloadQueueManager.
		return getWaitState().toString() + "[" + priority + "]: " + id.toString() + " Dbid:[" + getDbid() + "] taskDbid:[" + getDbidOfTaskItem() + "]";
	}

	public ServiceWorkerFutureTask getRequestTask()
	{
		return requestTask;
	}

	public void setRequestTask(ServiceWorkerFutureTask requestTask)
	{
		this.requestTask = requestTask;
	}

	public long getDbidOfTaskItem()
	{
		return dbidOfTaskItem;
	}

	public void setDbidOfTaskItem(long dbidOfTaskItem)
	{
		this.dbidOfTaskItem = dbidOfTaskItem;
	}

	public String displaySummaryResults()
	{
		// Without results, both display methods return a fixed placeholder text instead of
		// throwing.
		if(networkResults != null)
			return networkResults.displaySummaryResults();
		else
			return "no networkResults.";
	}

	public String displayDetailResults()
	{
		if(networkResults != null)
			return networkResults.displayDetailResults();
		else
			return "no networkResults.";
	}

}
