/*
 * Walks a controller list and hands each controller's listener, together with the matching
 * NetworkTask, to the notifyChange hooks. Overloads cover a single request, a list of task ids
 * looked up through each controller's getTask, a replacement pair, and one replacing request over
 * several replaced ones. The single-id form wraps the id in a one-element list. A failure for one
 * controller is logged and the remaining controllers are still visited.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class to ease the burden of notifying NetworkTaskControllers of download updates.
 */
public abstract class NetworkTaskControllerNotifier
{
	private static final CJTrace trace = new CJTrace(NetworkTaskControllerNotifier.class);

	/**
	 * The constructor stores the caller's list reference, so later changes the caller makes to
	 * that list are seen here.
	 */
	private List<NetworkTaskController> networkTaskControllerList = Collections.emptyList();

	protected NetworkTaskControllerNotifier(List<NetworkTaskController> controllerList)
	{
		networkTaskControllerList = controllerList;
	}

	protected void notifyControllers(NetworkServiceRequest updatedRequest)
	{
		NetworkTaskListener listener;
		NetworkTask networkTask;
		for( NetworkTaskController networkTaskController : networkTaskControllerList )
		{
			try
			{
				// With a null request the loop still runs, but no controller is notified.
				if(updatedRequest != null)
				{
					listener = networkTaskController.getListener();
					// Null when this controller never registered a copy on the request, and
					// notifyChange receives that null.
					networkTask = updatedRequest.getNetworkTask(networkTaskController);
					notifyChange(listener, networkTask);
				}
			}
			catch (Exception e)
			{
				trace.error("Error notifying controllers of update", e);
			}
		}
	}

	protected void notifyControllers(List<NetworkTaskId> updatedRequests)
	{
		if( updatedRequests == null ){ return; }

		NetworkTaskListener listener;
		NetworkTask networkTask;
		NetworkTaskController networkTaskController;

		for( NetworkTaskId updatedRequestId : updatedRequests )
		{
			try
			{
				// The inner catch isolates each controller. The outer catch only sees errors
				// outside it, such as from the iterator, and then stops processing the remaining
				// ids.
				for( Iterator<NetworkTaskController> ntcIter = networkTaskControllerList.iterator(); ntcIter.hasNext(); )
				{
					networkTaskController = ntcIter.next();
					try
					{
						networkTask = networkTaskController.getTask(updatedRequestId);
						listener = networkTaskController.getListener();
						notifyChange(listener, networkTask);
					}
					catch (Exception e)
					{
						trace.error("Error notifying controllers of update", e);
					}
				}
			}
			catch(Exception te)
			{
				trace.error("Unexpected exception during update notification.", te);
				break;
			}
		}
	}

	protected void notifyControllers(NetworkServiceRequest replacedByRequest, NetworkServiceRequest replacedRequest )
	{
		NetworkTaskListener listener;
		NetworkTask replacedTask;
		NetworkTask replacedByTask;
		for( NetworkTaskController networkTaskController : networkTaskControllerList )
		{
			try
			{
				// Only replacedByRequest is checked. When it is null, no controller hears about
				// this replacement.
				if(replacedByRequest != null)
				{
					listener = networkTaskController.getListener();
					replacedTask = replacedRequest.getNetworkTask(networkTaskController);
					replacedByTask = replacedByRequest.getNetworkTask(networkTaskController);
					notifyChange(listener, replacedTask, replacedByTask);
				}
			}
			catch (Exception e)
			{
				trace.error("Error notifying controllers of update", e);
			}
		}
	}

	protected void notifyControllers( NetworkServiceRequest replacedByRequest, List<NetworkServiceRequest> replacedRequests )
	{
		if( replacedRequests == null ){ return; }

		for( NetworkServiceRequest replacedRequest : replacedRequests )
		{
			try
			{
				// Each call already catches per-controller errors, so this break triggers only for
				// exceptions that escape that call.
				notifyControllers(replacedByRequest, replacedRequest);
			}
			catch(Exception te)
			{
				trace.error("Unexpected exception during update notification.", te);
				break;
			}
		}
	}

	protected void notifyControllers(NetworkTaskId taskId)
	{
		List<NetworkTaskId> aListOfOneRequest;

		if( taskId == null ){ return; }
		else
		{
			// Wrapping the id lets the list overload perform the per-controller lookup and error
			// handling for a single id.
			aListOfOneRequest = new ArrayList<NetworkTaskId> (1);
			aListOfOneRequest.add(taskId);
		}

		notifyControllers(aListOfOneRequest);
	}


	// does nothing by default; subclasses override to deliver the notification.
	protected void notifyChange(final NetworkTaskListener changeListener, final NetworkTask changedTask)
	{
	}

	// does nothing by default; subclasses override to deliver the notification.
	protected void notifyChange(final NetworkTaskListener changeListener, final NetworkTask replacedTask, final NetworkTask replacedByTask)
	{
	}

}
