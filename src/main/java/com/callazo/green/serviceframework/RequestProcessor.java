package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * The work of a service: the worker threads of a Service hand each request to processRequest.
 *
 * @param <R> the kind of request processed
 */
public interface RequestProcessor<R extends CJServiceRequest>
{
    /**
     * Called once before the service accepts requests.
     */
    public void initialize();

    /**
     * Processes one request; results go into the request.
     * @return a processor specific result code
     * @throws CJException stored as the request's failure
     */
    public int processRequest(R request) throws CJException;

    /**
     * Called once when the service shuts down.
     */
    public void terminate();

    /**
     * Where the processor reports its status text.
     */
    public void setStatusObserver(ServiceStatusObservable statusObserver);

    /**
     * @return text for the service statistics
     */
    public String getDiagnosticInfo();

    /**
     * @return a name for the processor's service
     */
    default public String getServiceName()
    {
        // Anonymous classes have an empty simple name, so they should override this.
        return getClass().getSimpleName();
    }

    /**
     * @return false when the processor cannot run here (the service is then not started)
     */
    default public boolean isServiceStartable()
    {
        // By default every processor may be started.
        return true;
    }
}
