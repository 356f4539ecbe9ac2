/*
 * Adapts a NetworkServiceRequest to the worker framework's future task so that a prioritizing
 * queue can read and change its id and priority. Each method forwards to the wrapped request held
 * by the superclass.
 */
package com.callazo.green.core.download;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskPrioritizable;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

/**
 * Wraps a network service request in the worker framework.
 */
public class DownloadServiceWorkerFutureTask extends ServiceWorkerFutureTask<NetworkServiceRequest> implements NetworkTaskPrioritizable
{

    public DownloadServiceWorkerFutureTask(NetworkServiceRequest request, String serviceName)
    {
        super(request, serviceName);
    }
    
	@Override
	public NetworkTaskId getId()
	{
		return request.getId();
	}

	@Override
	public int getPriority()
	{
		return request.getPriority();
	}

	/**
	 * Returns the request itself cast to NetworkTask, so the request object must implement
	 * NetworkTask or this throws ClassCastException; setPreviousPriority relies on the same cast.
	 */
	@Override
	public NetworkTask setPriority(int priority)
	{
		request.setPriority(priority);
		return (NetworkTask)request;
	}

	@Override
	public NetworkTask setPreviousPriority(int previousPriority)
	{
		request.setPreviousPriority(previousPriority);
		return (NetworkTask)request;
	}

	@Override
	public int getPreviousPriority()
	{
		return request.getPreviousPriority();
	}
}
