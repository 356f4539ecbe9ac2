package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceStartupException;

/**
 * An asynchronous request processing "Service" class. A Service object is the wrapper and controller for a pool
 * of ServiceWorkerFutureTask objects. The ServiceWorkerFutureTask object has a CJServiceRequest object to deal with
 * which it passes off to the RequestProcessor associated with this Service.
 *
 */
public interface Service {

    /**
     * Start the service.
     * @throws CJServiceStartupException Thrown when there is a failure to get the service running.
     */
    void startup() throws CJServiceStartupException;

    /**
     * End the service. Pending requests in the queue are cancelled and terminate() is called on the
     * request processor.
     *
     * Note: this is a blocking call
     * Note: if the underlying processor shutdown() blocks, then this method may also block.
     *
     * @return Elapsed shutdown time in milliseconds.
     */
    long shutdown();

    /**
     * Retrieve the unique name of this Service instance.
     * @return the string name of this Service instance
     */
    String getName();

    /**
     * Add a service request to the service request queue
     *
     * @param newRequest the service request to be processed.
     * @return the service task that will handle this request.
     * @throws CJServiceException Thrown when the request fails to process for any reason.
     * @see com.callazo.green.serviceframework.Service#putAsyncRequest(ServiceWorkerFutureTask)
     */
    public ServiceWorkerFutureTask putAsyncRequest(CJServiceRequest newRequest) throws CJServiceException;

    /**
     * Add a service request using an existing object.
     *
     * @param serviceRequestTask The task that will be added to the queue for processing.
     * @return the same object that was passed in, for chaining calls
     * @throws CJServiceException Thrown when the request fails to process for any reason.
     */
    ServiceWorkerFutureTask putAsyncRequest(ServiceWorkerFutureTask serviceRequestTask) throws CJServiceException;

    /**
     * Add a request to the asynchronous request queue and block this thread until the request
     * is processed, or until the timeout value elapses.
     *
     * @param request The request to be processed synchronously.
     * @param timeout How long to wait for the request to be processed.
     * @throws com.callazo.green.common.CJException on error.
     */
    void doSyncRequest(CJServiceRequest request, CJNamedIntValue timeout) throws CJException;

    /**
     * Add a request to the asynchronous request queue and block this thread until the request
     * is processed, or until the timeout value elapses. The RequestMonitor within the request parameter
     * is used to determine when the request has completed.
     *
     * @param request The request to be processed synchronously.
     * @param timeout How long to wait for the request to be processed.
     * @throws com.callazo.green.common.CJException on error.
     */
    void doMonitoredSyncRequest(CJServiceRequest request, CJNamedIntValue timeout) throws CJException;

    /**
     * The number of requests currently in the request queue.
     * @return The number of requests currently in the request queue.
     */
    int getQueueSize();

    /**
     * The maximum number of requests that have been in the request queue.
     * @return The maximum number of requests that have been in the request queue.
     */
    int getMaxQueueSize();

    /**
     * The maximum number of requests allowed in the request queue.
     * @return The maximum number of requests allowed in the request queue.
     */
    int getCapacityLimit();

    /**
     * The time of the maximum number of requests that have been in the request queue.
     * @return The time of the maximum number of requests that have been in the request queue.
     */
    long getTimeOfMaxQueueSize();

    /**
     * Reset the Service statistics
     */
    void initStatistics();

    /**
     * A dump of the entire queue of service requests.
     *
     * @return an array of service requests in the queue
     */
    CJServiceRequest[] getFullQueueDump();

    /**
     * Does this request have an uncompleted corresponding equivalent request already in the queue ?
     *
     * @param r the request to look for in the queue
     * @return true if a corresponding Request exists in the queue, otherwise false.
     */
    boolean exists(CJServiceRequest r);

    /**
     * Handler for throwables caught while the service is running.
     */
    interface ErrorHandler {

        /**
         * When a throwable is caught by invoking an unguarded method or creating a separate thread.
         *
         * @param message     Info on context and place where this throwable was discovered.
         * @param throwable the throwable that was caught
         *
         * @return if <code>true</code> the throwable has been propagated to the originating level, <code>false</code>
         *  means that the throwable has not been propagated and handling is dependent on the client standard protocol
         *  for the throwable class.
         */
        boolean throwableCaughtInRun(String message, Throwable throwable);

    }

    /**
     * Get the state holder for this service
     * @return my state
     */
    CJObservableValue getStatusObservable();

    /**
     * Get the RequestProcessor object used by this service.
     *
     * @return the RequestProcessor object being utilized as the core Job handler.
     */
    RequestProcessor getRequestProcessor();

    /**
     * A snapshot of the current statistics information from this service and it's request processor.
     *
     * @return a reference to a Statistics object that can be used to query for information of interest.
     */
    Statistics getStatistics();

    /**
     * The state holder of this service.
     *
     * @return the current state of the Service. May be a higher level synonym for the {@link #getStatus()} method.
     */
    StateHolder getState();

    /**
     * The current status text of this service.
     * @return the string representation of the current state.
     */
    String getStatus();

    /**
     * Signaling method to be called from the SignalMechanism.  Can be used to tell the service that something
     * happened worth checking the request queue for something to process. This will allow the Service to move 
     * away from polling the queue and instead monitor a signaling mechanism.
     * 
     */
    public void signalQueueEvent();

    /**
     * Simple test to see if the passed request is still actively being worked by the service
     *
     * @param request the request to look for
     * @return true if the request is registered as active
     */
    public boolean isRequestActive(CJServiceRequest request);

    /**
     * This method registers the CJServiceRequest with the Service as being an "Active Request"
     * Since the Service passes the request on to the underlying Processor, the Service can have
     * no idea how far the processor has come.
     *
     * This add/remove setup guarantees that a request will exists in the active Map until it is
     * officially completed.
     *
     * @param request Request to add as an active request
     */
    void registerActiveRequest(CJServiceRequest request);

    /**
     * This method unregisters the CJServiceRequest from this Service.  Essentially this will
     * remove a CJServiceRequest from the active requests being processed by this instance of this Service.
     *
     * @param request the request to remove
     */
    void unRegisterActiveRequest(CJServiceRequest request);

    /**
     * Simple test to see if any requests have been registered as active.
     *
     * @return true if the the Service has request entries in the active map, meaning the Service is still working
     * and the underlying processor is not yet guaranteed having "finished" after completeCall();
     */
    public boolean isStillWorking();

    /**
     * The handler for throwables caught while this service's requests run.
     *
     * @return the error handler of this service
     */
    ErrorHandler getErrorHandler();
}
