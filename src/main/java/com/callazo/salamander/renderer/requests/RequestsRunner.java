/*
 * Runs a batch of render requests on its own thread once the rendering services are up. run()
 * waits up to 45 seconds for startup. If startup is not complete it reports a STARTUP error to
 * each request's observer. If it is complete, the runner asks the observer whether to go on, then
 * dispatches each request to the service that matches its class. A ServicesLock is taken at
 * construction and freed at the end of run(); the waitTillComplete and waitTillTimeOut methods
 * wait on that same lock.
 */
package com.callazo.salamander.renderer.requests;

import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.attachment.AttachmentServiceRequest;
import com.callazo.salamander.renderer.requests.driver.DriverServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.services.ServicesLock;
import com.callazo.salamander.renderer.services.StartupServices;
import com.callazo.salamander.renderer.services.ccn.CcnPicDefService;
import com.callazo.salamander.renderer.services.logic.LogicService;
import com.callazo.salamander.renderer.services.schematic.SchematicService;
import com.callazo.salamander.renderer.services.spec.SpecService;
import com.callazo.salamander.renderer.services.view.BacviewService;
import com.callazo.salamander.renderer.services.view.TouchviewService;
import com.callazo.salamander.renderer.services.view.ViewService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RequestsRunner extends Thread
{
	private List<BaseRequest> requests;
	private StartupServices startupServices;
	/**
	 * Locked in the constructor, before start() can be called, so a caller's wait on it is in
	 * place even before run() begins.
	 */
	private ServicesLock lock;
	private RendererObserver observer;

	public RequestsRunner(List<BaseRequest> requests, StartupServices startupServices, RendererObserver observer)
	{
		this.requests = requests;
		this.startupServices = startupServices;
		this.observer = observer;

		lock = new ServicesLock();
		lock.tryToLock(this.getClass().toString());
	}

	public synchronized void run()
	{
		lock.tryToLock(this.getClass().toString());
		
		if (waitForServicesToStart())
			processRequests();
		else
			sendStartupErrorToRequests();

		lock.freeLock(this.getClass().toString());
	}

	private void processRequests()
	{
		// The observer sees the whole list first and can veto the batch, which then gets cancelled
		// without any rendering.
		boolean canProcess = observer.startToRenderFiles(requests);

		if (canProcess == false)
			cancelAllRequests();
		else
		{
			// Iterates a copy, so adds or removals on the shared Vector during rendering cannot
			// disturb this loop; requests added now are not rendered.
			List<BaseRequest> snapshot = new ArrayList<BaseRequest>(requests);
			int numRequests = snapshot.size();
			Iterator<BaseRequest> it = snapshot.iterator();
			BaseRequest request;
			ServiceProgress progress = new ServiceProgress();

			progress.setMaxSteps(numRequests);
			int i = 0;

			while (it.hasNext())
			{
				request = it.next();

				File rendererFolder = request.getRendererFolder();
				// The output folder is created before dispatch; getRendererFolder may fall back to
				// the destination file's parent, and null means no folder is made.
				if (rendererFolder != null)
					rendererFolder.mkdirs();

				// Steps run from 1 to the batch size; with 3 requests the progress reads 1, 2 and
				// 3 of 3.
				progress.setCurrentStep(i + 1);
				i++;

				try
				{
					// The first matching type wins; a request matching none of these classes is
					// skipped and keeps whatever result it had.
					if (request instanceof LogicService.Request)
						StartupServices.getLogicService().run(request, progress);
					else if (request instanceof ViewService.Request)
						StartupServices.getViewService().run(request, progress);
					else if (request instanceof BacviewService.Request)
						StartupServices.getBacviewService().run(request, progress);
					else if (request instanceof TouchviewService.Request)
						StartupServices.getTouchviewService().run(request, progress);
					else if (request instanceof SchematicService.Request)
						StartupServices.getSchematicService().run(request, progress);
					else if (request instanceof CcnPicDefService.Request)
						StartupServices.getCcnPicDefService().run(request, progress);
					else if (request instanceof SpecService.Request)
						StartupServices.getSpecService().run(request, progress);
					else if (request instanceof AttachmentServiceRequest)
						StartupServices.getAttachmentService().run(request, progress);
					else if (request instanceof DriverServiceRequest)
						StartupServices.getDriverService().run(request, progress);
				} catch (Exception e)
				{
					// A service failure becomes that request's result, typed by the request, and
					// the loop continues with the next request.
					RendererResult result = new ServiceResult(request.getType(), e.getMessage(), e);
					request.setResult(result);
				}
			}// end while
		}
	}

	private void sendStartupErrorToRequests()
	{
		Iterator<BaseRequest> it = requests.iterator();
		BaseRequest request;
		String errorMessage = "Failed to start rendering services in the allotted time.  Time out was 45 seconds";

		while (it.hasNext())
		{
			request = it.next();
			// Each request's own observer gets the error, not the runner's observer, which this
			// local hides.
			RendererObserver observer = request.getObserver();
			observer.serviceError(Service.Type.STARTUP, new ServiceResult(Service.Type.STARTUP, errorMessage, null));
		}
	}

	private void cancelAllRequests()
	{
		Iterator<BaseRequest> it = requests.iterator();
		// One shared result object, typed STARTUP, is given to every cancelled request before its
		// observer is told it is complete.
		ServiceResult result = new ServiceResult(Service.Type.STARTUP, "Request Cancelled", null);
		BaseRequest baseRequest;

		// Send the requests back to the observer
		while (it.hasNext())
		{
			baseRequest = it.next();
			baseRequest.setResult(result);
			RendererObserver observer = baseRequest.getObserver();
			observer.requestComplete(baseRequest);
		}
	}

	private boolean waitForServicesToStart()
	{
		if (startupServices != null)
			startupServices.waitTillTimeOut(this.getClass().toString(), 45000);
		else
			System.out.println("Developer error:  You must start the services before calling the renderer to process a request");

		// The answer comes from static state, so it does not depend on whether startupServices was
		// passed in.
		return StartupServices.isStartupComplete();
	}

	public void waitTillComplete(String threadName)
	{
		lock.waitTillComplete(threadName);
	}

	public void waitTillTimeOut(String threadName, long milliSeconds)
	{
		lock.wait(threadName, milliSeconds);
	}

	public void waitTillTimeOut(long milliSeconds)
	{
		// Same as the two-argument form, using this class name as the waiter's name.
		lock.wait(this.getClass().toString(), milliSeconds);
	}

}//end RequestsRunner
