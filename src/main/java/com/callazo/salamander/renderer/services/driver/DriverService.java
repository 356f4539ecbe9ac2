/*
 * Saves an equipment driver's bytes to a file for the renderer and reports the outcome to the
 * request's observer. run accepts only DriverServiceRequest objects and hands them to
 * processDriver. Any exception from processDriver becomes a failure ServiceResult, so a driver
 * request ends with requestComplete carrying a result, and any other request ends with
 * serviceError. The busy flag is set while run works, and the last accepted request stays
 * available through getRequest.
 */
package com.callazo.salamander.renderer.services.driver;

import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.driver.DriverServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class DriverService implements Service
{
    private boolean busy = false;
    private Service.Type type = Service.Type.DRIVER;
    /**
     * Last driver request accepted by run; a request of another type leaves it unchanged.
     */
    private DriverServiceRequest myRequest;

    public void startup(RendererObserver observer)
    {
        observer.startingService(Service.Type.DRIVER);
    }

    public void stop(RendererObserver observer)
    {
        //do nothing
    }

    /**
     * Check to see if the request is a driver request. If so, call the code to
     * download the driver to the renderer directory. Otherwise, report an error.
     */
    public void run(BaseRequest request, ServiceProgress progress)
    {

        busy = true;
        RendererObserver observer = request.getObserver();
        // Progress for this request starts at 0, alongside the overall figure taken from the
        // shared ServiceProgress.
        observer.reportProgress(request, 0, progress.getOverallComplete());
        
        if(request instanceof DriverServiceRequest)
        {
    	    myRequest =  (DriverServiceRequest) request;
    	    RendererResult result;
        	
        	try
        	{
        		result =  processDriver(myRequest);
        		
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		result =  new ServiceResult(Service.Type.DRIVER,"Failed to create "+ myRequest.getDestinationFile().getName() ,e);            		
        	}
       		
    	    // The result is attached before requestComplete so the observer can read it from the
    	    // request.
    	    request.setResult(result);
    	    observer.requestComplete(request);
        
        }
        else
        {
            Exception ex = new Exception("Class not supported " + request);
            String msg = "incorrect request is being made to the DriverService";
            RendererResult result = new ServiceResult(Service.Type.DRIVER, msg, ex );
            observer.serviceError(type, result);
        }
        
        busy = false;
    }

    public boolean isBusy()
    {
        return busy;
    }

    public BaseRequest getRequest()
    {
        return myRequest;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * Save the driver to the renderer directory.
     */
    private RendererResult processDriver(DriverServiceRequest request) throws Exception
    {
        RendererResult results;

        // Creates the folder and any missing parents; a folder that already exists is left as it
        // is.
        request.getRendererFolder().mkdirs();

        Driver driver = request.getDriver();
        // A driver already carried on the request is used as is; otherwise it is fetched through
        // the connection by equipment type, version and selected driver name.
        if (driver == null)
        {
            driver = request.getConnection().getDriver(request.getEquipment().getType(),
                    request.getEquipment().getVersion(), request.getEquipment().getSelectedDriverName());
        }

        // Any existing file at the destination is overwritten with the driver data.
        OutputStream out = new FileOutputStream(request.getDestinationFile());

        out.write(driver.getData());
        out.close();

        results = new ServiceResult(Service.Type.DRIVER, request.getDestinationFile());

        return results;
    }
}
