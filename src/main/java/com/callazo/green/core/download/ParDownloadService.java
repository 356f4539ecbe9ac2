/*
 * Runs a download service inside the service framework and restores its pending work at startup.
 * The nested factory builds one NetworkRequestQueue and hands that same instance to the framework
 * and to every processor it creates. initialize opens the static service session, repairs stored
 * tasks, re-registers the stored ones and only then marks the queue ready. processRequest then
 * routes each type-100 request to a DownloadTaskServiceWorker, wrapped in network-action start and
 * end signals.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.main.CoreServiceErrorHandler;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceRequestQueue;
import com.callazo.green.serviceframework.ServiceStatusObservable;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.util.List;

public class ParDownloadService implements RequestProcessor<CJServiceRequest>
{
	/**
	 * Sets the worker concurrency from the product property module.download.concurrency, which
	 * defaults to 10, and registers the service under NAME.
	 */
	public static class DownloadServiceFactory extends ServiceFactory
	{
		/**
		 * One instance per factory, returned by createRequestQueue and passed into each new
		 * processor, so both operate on the same queue object.
		 */
		NetworkRequestQueue theQueue;

		public DownloadServiceFactory()
		{
			super(NAME, CJProduct.getIntProperty("module.download.concurrency", 10));
			theQueue = new NetworkRequestQueue();
		}

		public SemaphoreRequestSelector createRequestSelector()
		{
			return new NetworkRequestSelector(1);
		}

		public ServiceRequestQueue createRequestQueue()
		{
			return theQueue;
		}

		/**
		 * Each call yields a new processor, but all of them share the factory's single queue.
		 */
		public RequestProcessor createRequestProcessor()
		{
			return new ParDownloadService(theQueue);
		}

		/**
		 * Requests reaching this factory must be NetworkServiceRequest instances, or the cast
		 * throws ClassCastException.
		 */
		public ServiceWorkerFutureTask createServiceWorkerFutureTask(CJServiceRequest request)
		{
			return new DownloadServiceWorkerFutureTask((NetworkServiceRequest)request, getServiceName());
		}

		public Service.ErrorHandler createErrorHandler()
		{
			return new CoreServiceErrorHandler();
		}
	}
	private static final CJTrace trace = new CJTrace(ParDownloadService.class);
	public static final String NAME = "ParDownloadService";
	/**
	 * Static, so every processor instance shares it; initialize replaces it and terminate closes
	 * it.
	 */
	private static ServiceUserSession serviceUserSession;

	private NetworkRequestQueue theQueue;
	
	public ParDownloadService(NetworkRequestQueue theQueue)
	{
		this.theQueue = theQueue;
	}
	
	public static Service findInstance()
	{
		return ServiceManager.lookup(NAME);
	}

	/**
	 * Dispatches on the request type and returns 0 once the type is handled. An unknown type ends
	 * with an exception instead.
	 */
	@Override
	public int processRequest(CJServiceRequest r) throws CJException {
		
		try {
			// the start of a request is always traced
			trace.info("start processRequest [" + Thread.currentThread().getId() + "]");

			switch (r.getType())
			{
				// Type 0 does nothing and is treated as a success.
				case 0:
				{
					if(trace.detail)trace.info("NULL service request responds with SC_OK");
					break;
				}
				case 100:
				{
					if(trace.general)
					{
						trace.info("processDownloadTasks [" + Thread.currentThread().getId() + "]");
					}
					processDownloadTasks((NetworkServiceRequest) r);
					break;
				}			
				default:
				{
					// An unknown type throws CJException; the finally block still traces the end
					// of the request.
					String msg = "Unknown service request type for the download service "+r.getType();
					if(trace.detail)trace.info(msg);
					throw new CJException(msg);
				}
			}
		}
		finally
		{
			if(trace.on)
			{
				trace.info("end processRequest [" + Thread.currentThread().getId() + "]");
			}
		}
		
		return 0;
	}

	/**
	 * The steps run in order: session, integrity scan, then re-registration of stored tasks. An
	 * IllegalNetworkTaskException from the scan or priming is only logged, and the queue is marked
	 * ready in every such case.
	 */
	public void initialize()
	{
		serviceUserSession = new ServiceUserSession(NAME);

		try
		{
			NetworkQueueIntegrityChecker nqic = new NetworkQueueIntegrityChecker();
			nqic.scanAndFixBadTasks(true);
			primeInitialReqeustQueue();
		} 
		catch (IllegalNetworkTaskException e)
		{
			trace.error("Unable to initialize download request structures on service startup.", e);
			e.printStackTrace();
		}

		theQueue.setReadyState(true);
	}

	/**
	 * The null check covers a terminate that runs without a prior initialize.
	 */
	public void terminate()
	{
		if(serviceUserSession != null)
		{
			serviceUserSession.close();
		}		
	}
	
	@Override
	public void setStatusObserver(ServiceStatusObservable statusObserver)
	{
	}

	@Override
	public String getDiagnosticInfo()
	{
		return null;
	}
	/**
	 * Each request gets a new worker built on the shared service session. The end signal sits in
	 * finally, so it is still sent when execute throws.
	 */
	private void processDownloadTasks(NetworkServiceRequest downloadRequest) throws CJException
	{
		try
		{
			DownloadTaskServiceWorker nextTaskServiceWorker = new DownloadTaskServiceWorker(serviceUserSession, downloadRequest);
			DownloadQueueManager.signalNetworkActionStart();
			nextTaskServiceWorker.execute();
		}
		finally
		{
			DownloadQueueManager.signalNetworkActionEnd();
		}
	}
	/**
	 * Walks the children of the tasks base in a temporary working session. Tasks that are
	 * suspended, failed or active are re-registered, and the session is closed in finally whatever
	 * happens.
	 */
	private void requeueSuspendedTasks(DownloadQueueManager dlqm)
	{
		CoreDataSession tmpSession = null;
		try 
		{
			tmpSession = dlqm.getWorkingDataSession(4);
			CoreNode tasksBase = DownloadQueueManager.getTasksBase(tmpSession);
            List<CoreNode> tasks = tasksBase.getChildren();
            for(CoreNode aTask : tasks)
            {
            	// A node with no stored wait state counts as active, so it is requeued.
            	String strWaitState = aTask.getAttribute(CoreNode.WAIT_STATE, NetworkWaitState.active.name());
            	// valueOf throws IllegalArgumentException for an unrecognised stored state; such a
            	// node is skipped so the rest of the scan goes on.
            	NetworkWaitState nodeWaitState;
            	try
            	{
            		nodeWaitState = NetworkWaitState.valueOf(strWaitState);
            	}
            	catch (IllegalArgumentException e)
            	{
            		CJProduct.logFault("Unknown wait state " + strWaitState + " for a stored download task on startup.", e);
            		continue;
            	}
            	// Nodes in any other wait state are left untouched.
            	if((nodeWaitState == NetworkWaitState.suspended)||
            			(nodeWaitState == NetworkWaitState.failure)||
            			(nodeWaitState == NetworkWaitState.active))
            	{
            		String id = aTask.getAttribute(CoreNode.TARGET, "");
            		String taskSet = aTask.getAttribute(CoreNode.TASK, "");
            		// A node missing either its target or its task attribute is skipped.
            		if(!"".equals(id) && !"".equals(taskSet))
            		{
	            		NetworkTaskId taskId = new NetworkTaskId(id);
	            		DownloadTaskMasker taskMask = new DownloadTaskMasker(taskSet);
	            		try 
	            		{
	            			ServiceWorkerFutureTask<NetworkServiceRequest> requestTask;
	            			// Active tasks come back as suspended, like suspended ones. A task is
	            			// queued on the service found by NAME only when registerRequest
	            			// returns a non-null task.
	            			if((nodeWaitState == NetworkWaitState.suspended)||(nodeWaitState == NetworkWaitState.active))
	            			{
	            				requestTask = NetworkActionCommander.registerRequest(taskId, taskMask, NetworkWaitState.suspended, null);
	            				if (requestTask != null)
	            					ServiceManager.lookup(ParDownloadService.NAME).putAsyncRequest(requestTask);
	            			}
	            			else
	            			{
            				// Failed tasks are registered as failure but not queued. Their failure
            				// type comes from DESCRIPTION, with None kept when the stored text
            				// does not parse, and their detail comes from TEXT.
            				requestTask = NetworkActionCommander.registerRequest(taskId, taskMask, NetworkWaitState.failure, null);
	            				String failureTypeStr = aTask.getAttribute(CoreNode.DESCRIPTION, NetworkFailureType.None.toString());
	                    		NetworkFailureType failureType = NetworkFailureType.None;
	                    		try
	                    		{
	                    			failureType = NetworkFailureType.valueOf(failureTypeStr);
	                    		} catch (Throwable t) {}
	                    		String failureDetail = aTask.getAttribute(CoreNode.TEXT, "");
	                    		if (requestTask != null)
	                    			requestTask.getRequest().setFailure(failureType, failureDetail);
	            			}

		            		if(trace.general)
		            		{
		            			trace.info("Requeued download task id=[" + id +"], task=["+taskSet+"]");
		            		}
	            		} 
	            		catch (IllegalNetworkTaskException e)
            			{
	            			CJProduct.logFault("Unable to initialize download request to " + taskMask + "for " + taskId + " on startup.", e);
            			} 
	            		catch (CJServiceException e)
            			{
	            			CJProduct.logFault("Unable to add request to " + taskMask + "for " + taskId + " on startup.", e);
            			}
            		}
            	}
            }
		} 
		catch (CoreDatabaseException e)
		{
			throw new CoreIntegrityException("Cannot create work session", e);
		}
		finally
		{
			dlqm.close(tmpSession);
		}
	}
	/*
	 * prime the request queue with any in process tasks
	 */
	private void primeInitialReqeustQueue() throws IllegalNetworkTaskException
	{
		// Being-downloaded markers are cleared before any task is requeued, so no re-registered
		// task still carries one.
		DownloadQueueManager dlqm = DownloadQueueManager.getInstance();
		dlqm.clearIsBeingDownloadedAttributes();
		requeueSuspendedTasks(dlqm);
	}

}
