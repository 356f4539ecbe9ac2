package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.common.service.NamedDefaultThreadFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class ServiceImpl implements Service{

    private final static CJTrace trace = new CJTrace(ServiceImpl.class);

    /**
     * Field initializers run before the constructor bodies. The public constructor overwrites only
     * serviceName and requestProcessor, so every other component comes from this default factory.
     */
    private ServiceFactory factory = new ServiceFactory();
    private String serviceName = factory.getServiceName();
    private SemaphoreRequestSelector semaphore = factory.createRequestSelector();
    private RequestProcessor requestProcessor = factory.createRequestProcessor();
    private int workerPoolSize = factory.getWorkerPoolSize();
    private int maxThreshold = factory.getThresholdSize();
    private StatisticsCollector statCollector = factory.createStatisticsCollector();
    private ErrorHandler errorHandler = factory.createErrorHandler();

    private ServerRequestQueueLockStrategyImpl serviceStrategyQueue = null;
    private ServiceExecutor processorExecutorService = null;
    private ExecutorService dispatcherExecutorService = null;

    private StateHolder state = null;
    private ConditionWaiter.ResourceNonZeroLatch queueQuiescedWaiter = new ConditionWaiter.ResourceNonZeroLatch();    
    private DispatcherRunnable dispatcherRunnable = new DispatcherRunnable();
    private AtomicBoolean bstopInProgress = new AtomicBoolean(false);

    private final Map<Integer, CJServiceRequest> activeRequestMap;

    public ServiceImpl(String serviceName, RequestProcessor requestProcessor) {
        this.serviceName = serviceName;
        this.requestProcessor = requestProcessor;

        // init runs before activeRequestMap is assigned, and init starts the dispatcher. A request
        // accepted in that window would find the map null if it were registered as active.
        init(factory.createRequestQueue());
        
        activeRequestMap = Collections.synchronizedMap(new HashMap<Integer, CJServiceRequest>(workerPoolSize));
    }

    private ServiceImpl(String serviceName, int workerPoolSize, int maxThreshold, RequestProcessor requestProcessor, ServiceRequestQueue serviceQueue, SemaphoreRequestSelector semaphore, ErrorHandler errorHandler, StatisticsCollector statCollector) {
        this.serviceName = serviceName;
        this.requestProcessor = requestProcessor;
        this.semaphore = semaphore;
        this.workerPoolSize = workerPoolSize;
        this.maxThreshold = maxThreshold;
        this.statCollector = statCollector;
        this.errorHandler = errorHandler;

        String componentValidationMessage = validateComponents();
        if (componentValidationMessage.length() > 0) {
            throw new ServiceInitializationFailedException(componentValidationMessage);
        }

        init(serviceQueue);

        activeRequestMap = Collections.synchronizedMap(new HashMap<Integer, CJServiceRequest>(this.workerPoolSize));
        this.statCollector.setService(this);
    }

    public ServiceImpl(ServiceFactory componentfactory) {
        // The component factory is stored only after this() has returned. Because of that, init
        // and createStateHolder still use the default factory, and only later calls such as
        // createServiceWorkerFutureTask use componentfactory.
        this(componentfactory.getServiceName(), componentfactory.getWorkerPoolSize(), componentfactory.getThresholdSize(), componentfactory.createRequestProcessor(), componentfactory.createRequestQueue(), componentfactory.createRequestSelector(), componentfactory.createErrorHandler(), componentfactory.createStatisticsCollector());
        this.factory = componentfactory;
    }

    /**
     * The queue is held inactive from before the dispatcher starts until after the state is
     * RUNNING. This keeps the dispatcher from pulling requests while the service is still being
     * set up.
     */
    private void init(ServiceRequestQueue priorityQueue) {
        state = factory.createStateHolder();

        state.setStatus(ServiceState.INITIALIZING, "Initializing service");

        bstopInProgress.set(false);

        // Enforce the minimum and maximum on the worker pool size.
        if (workerPoolSize < 1) {
            CJProduct.logFault("Service:[" + this.getName() + "]. Provided workerPoolSize of [" + workerPoolSize + "] is less than the minimum allowed size of [1]. Enforced minimum.");
            // The pool size is clamped to the range 1 to 100. For example, 0 becomes 1 and 250
            // becomes 100. The clamped value is also used to size activeRequestMap.
            workerPoolSize = 1;

        } else if (workerPoolSize > 100) {
            CJProduct.logFault("Service:[" + this.getName() +"]. Provided workerPoolSize of [" + workerPoolSize + "] is more than the maximum allowed size of [100]. Enforced maximum.");
            workerPoolSize = 100;
        }

        // Create the processor executor with valid values

        processorExecutorService = new ServiceExecutor(serviceName, workerPoolSize, maxThreshold);

        // Wrap the queue with the queueStrategy
        serviceStrategyQueue = new ServerRequestQueueLockStrategyImpl(priorityQueue);

        dispatcherExecutorService = Executors.newSingleThreadExecutor(new NamedDefaultThreadFactory(serviceName+"-dispatcher"));

        // Deactivating here sets the latch before the dispatcher is submitted, so the dispatcher
        // blocks in waitForActiveQueue until activateQueue is called.
        deactivateQueue();

        // Execute the dispatcherRunnable to be in charge of the service
        dispatcherExecutorService.execute(dispatcherRunnable);

        requestProcessor.setStatusObserver(state);

        state.setStatus(ServiceState.RUNNING, "Starting up service.");

        activateQueue();
    }

    public String getName() {
        return serviceName;
    }

    private class DispatcherRunnable implements Runnable {
        private Thread dispatcherThread;

        /**
         * private member query the queue and make the executions against the service slots.
         *
         */
        public final void run() {

            boolean queuedSomething = false;

            // dispatcherThread is recorded so that interrupt can break this thread out of its
            // waits. It is cleared at the end, under the same monitor as interrupt, so a finished
            // thread is never interrupted.
            dispatcherThread = Thread.currentThread();

            state.setStatus(getName()+" has been initialized.");

            while (true) {
                boolean slotHeld = false;
                try {
                    /*
                     * This is the main loop. Waits for a request to be available then executes it.
                     */
                    if (bstopInProgress.get()) {
                        // Shutdown has been issued
                        if(trace.general) {
                            trace.info("Dispatcher thread for service ["+getName()+"] terminating.");
                        }
                        break;
                    }

                    // This loop keeps a fixed order: wait for an active queue, then take an
                    // executor slot, then wait for a queue event, then dispatch. Every path that
                    // does not dispatch gives the slot back, so slots are not leaked.
                    waitForActiveQueue();

                    /*
                     * Wait until a service executor slot is available, then acquire it.
                     */
                    processorExecutorService.waitForRequestSlotAndAcquire();
                    slotHeld = true;

                    try {
                        /*
                         * First, its necessary to check if a request was just added. If one was, no need to wait.
                         * If one was not added, then it is necessary to wait for a signal from one of the mechanisms.
                         */
                        if (!queuedSomething) {
                            // If the last pass dispatched a request, the event wait is skipped,
                            // because more requests may already be waiting. This lets a backlog
                            // drain without one signal per request.
                            serviceStrategyQueue.waitAndRelease();
                        }

                    } catch (InterruptedException e) {
                        /*
                         * interruption means that we should free the synchronization permit.
                         */
                        processorExecutorService.freeRequestSlot();
                        // An interrupt during the event wait frees the slot before rethrowing. The
                        // outer catch then loops back to check bstopInProgress.
                        throw e;
                    }


                    queuedSomething = checkQueue();
                    slotHeld = false;

                    if (!queuedSomething) {
                        processorExecutorService.freeRequestSlot();
                    }
                }
                catch (InterruptedException e) {
                    // Interrupted, e.g. when the queue is deactivated; loop again and check for shutdown.
                }
                catch (Throwable t) {
                    /*
                     * Log the failure and keep the dispatcher running.
                     */
                    state.setStatus("Service ERROR: "+t.getMessage());
                    trace.error("Exception in dispatcher for service ["+getName()+"]",t);
                    CJProduct.logFault("Exception in dispatcher for service ["+getName()+"]",t);
                    // Any other throwable is logged, a slot still held by this pass is given
                    // back, and the loop waits for the next queue event.
                    if (slotHeld) {
                        processorExecutorService.freeRequestSlot();
                    }
                    queuedSomething = false;
                }
            }
            /**
             * Acknowledge that the thread has ended.
             */
            if(trace.general) {
                trace.info("Service dispatcher thread ended for service ["+getName()+"]");
            }
            /**
             * The dispatcher thread no longer needs to be interrupted.
             */
            synchronized (this) {
                dispatcherThread = null;
            }
        }
        synchronized public void interrupt() {
            if (dispatcherThread != null) {
                dispatcherThread.interrupt();
            }
        }
    }

    public void doMonitoredSyncRequest(CJServiceRequest request, CJNamedIntValue timeout) throws CJException {
        CJServiceRequestMonitor savedMonitor = request.getRequestMonitor();
        ServiceWorkerFutureTask futureRequest = putAsyncRequest(request);
        try {
            if (timeout!=null && timeout.getValue() >= 0) {

                // This cast requires the request's monitor to be a ServiceRequestCountMonitor. Any
                // other monitor type causes a ClassCastException, which the catch below logs, and
                // the request is then checked for isFinished.
                if(((ServiceRequestCountMonitor)savedMonitor).waitForAllDone(timeout.getValue())) {
                    request = futureRequest.get();
                } else {
                    // The request timed out.
                    statCollector.timedOutRequest(request);
                }

            } else {
                if (timeout == null &&  trace.general) {
                    trace.info("Timeout is null. Defaulting to indefinite syncRequest wait.");
                }
                request = futureRequest.get();
            }
        } catch(Exception e) {
            /**
             * Should not be any kind of exception at this point
             */
            CJProduct.logFault("doSyncRequest failure in service ["+getName()+"]",e);
        }
        // If the request is unfinished and timeout is null, building this message throws a
        // NullPointerException instead of CJSyncTimeoutException. This can happen after an
        // exception during an indefinite wait.
        if (!request.isFinished()) {
            String msg = "Request failed after waiting "+timeout.getValue()+" milliseconds. ";
            msg += "--- Adjust <"+ timeout + "> tuning parameter to wait longer. ---";
            throw new CJSyncTimeoutException(msg);
        }
        if(request.getResultFailure() != null) {
            throw request.getResultFailure();
        }
    }

    public void doSyncRequest(CJServiceRequest request, CJNamedIntValue timeout) throws CJException {
        ServiceWorkerFutureTask futureRequest = putAsyncRequest(request);
        try {
            if (timeout!=null && timeout.getValue() >= 0) {
                request = futureRequest.get(timeout.getValue(), TimeUnit.MILLISECONDS);
            } else {
                if (timeout == null &&  trace.general) {
                    trace.info("Timeout is null. Defaulting to indefinite syncRequest wait.");
                }
                request = futureRequest.get();
            }
        } catch(TimeoutException e) {

            // A timeout is only counted in the statistics here. The !isFinished check below is
            // what turns it into CJSyncTimeoutException for the caller.
            statCollector.timedOutRequest(request);
        } catch(Exception e) {
            /**
             * Should not be any kind of exception at this point
             */
            CJProduct.logFault("doSyncRequest failure in service ["+getName()+"]",e);
        }

        if (!request.isFinished()) {

            String msg = "Request "+request.getRequestNumber()+" failed after waiting "+timeout.getValue()+" milliseconds. ";
            msg += "--- Adjust <"+ timeout + "> tuning parameter to wait longer. ---";
            throw new CJSyncTimeoutException(msg);
        }
        if(request.getResultFailure()!= null) {
            throw request.getResultFailure();
        }
    }

    /**
     * This will take a request and push it into the RequestProcessor.
     *
     * @param requestTask the task to submit
     * @return true if the task was submitted to the processor executor
     */
    private boolean doRequestSequence(@NotNull ServiceWorkerFutureTask requestTask) {

        try {
            /*
             * Here we attempt to ascertain that the ServiceTask is submittable or not.
             * If it is FutureTask has not yet been started or reset. There are two possible states
             * during which the ServiceTask can be submitted
             *  - state mask is NEW
             *  - state mask is set to CANCELED
             */
            if (requestTask.isSubmittable()) {

                processorExecutorService.execute(
                        requestTask.getFutureRunnableToSubmit(requestProcessor, serviceStrategyQueue, semaphore, statCollector)
                );

                statCollector.dispatchedRequest(requestTask.getRequest());

                if( trace.detail) {
                    trace.info("Callable dispatched. Submitted Request Count=["+processorExecutorService.getSubmittedRequestsCount()+"]");
                }
                return true;
            }
            // Should never be the case, but if it is encountered, log it rather than throw an error
            CJProduct.logFault("ServiceTask is not submittable due inconsistent state of FutureTask instance. ServiceName=["+getName()+"] Request=["+requestTask.getRequest().toString()+"]");
        }
        catch(Exception e) {
            // If submission fails, the request is marked finished with a failure, so sync callers
            // see the error instead of waiting forever.
            requestTask.getRequest().setResultFailure(new CJException(e.getMessage()));
            requestTask.getRequest().setFinished();
        }
        return false;
    }

    /**
     * Puts the task in to the request queue.
     * @param newRequestTask a new request to put in to the queue
     * @return The input task is returned in case the caller needs to do something with it.
     */
    @Override
    public ServiceWorkerFutureTask putAsyncRequest(@NotNull ServiceWorkerFutureTask newRequestTask) throws CJServiceException {

        // Must be running
        assertServiceIsRunning();

        // Add to queue.  Catch the exception if there is no room on the queue for this request.
        try {
            // The task is reset before it is queued so that doRequestSequence finds it
            // submittable. This allows a task object to be resubmitted.
            newRequestTask.reset(); // get it ready for execution
            serviceStrategyQueue.addRequest(newRequestTask);

            // Item added; the queue has signalled the dispatcher that a request is available.

            CJServiceRequest request = newRequestTask.getRequest();
            if(request.getRequestMonitor() != null) {
                request.getRequestMonitor().requestAdded(request);
            }
            // Counts requests submitted for processing; compared against the dispatched count over time
            // it shows the backlog rate. It says nothing about success or failure of the request.
            statCollector.addedRequest(request);

            return newRequestTask;
        } catch (ServiceQueueCapacityExceededException excp) {
            statCollector.rejectedRequest(newRequestTask.getRequest());
            CJProduct.logFault(getName()+"-The queue is full, throwing away request: ["+newRequestTask.getRequest()+"]", excp);
            // A queue-full or rejected request is not thrown to the caller. The returned task
            // carries the error, and the caller has to inspect it.
            newRequestTask.setError("Queue is full", excp);
        } catch (ServiceRequestRejectedException e) {
            statCollector.rejectedRequest(newRequestTask.getRequest());
            CJProduct.logFault(getName()+"-Request rejected: ["+newRequestTask.getRequest()+"]", e);
            newRequestTask.setError("Request rejected", e);
        }

        // The task could not be queued; it carries the error.
        return newRequestTask;
    }

    /**
     * Convenience method that wraps the created request in a FutureRequest and submits to service.
     *
     * @param newRequest the request to process
     * @return a future task.
     */
    @Override
    public ServiceWorkerFutureTask putAsyncRequest(@NotNull CJServiceRequest newRequest) throws CJServiceException{
        return putAsyncRequest(factory.createServiceWorkerFutureTask(newRequest));
    }

    /**
     * If there is a request in the queue which has not yet been run, submit it to the request processor.
     */
    protected boolean checkQueue() {

        /*
         * The queue is priority ordered; the strategy makes a request available if the top request
         * is executable.
         */

        ServiceWorkerFutureTask requestTask = serviceStrategyQueue.findNextExecutableRequest(semaphore);

        if (requestTask != null) {
            // see if we can run it
            if(doRequestSequence(requestTask)) {
                return true;
            } else {
                /*
                 * doRequestSequence failed. It is necessary to release the semaphore requirements.
                 */
                semaphore.requestCompleted(requestTask.getRequest());
            }
        }
        return false;
    }

    /**
     * A request has been retired from the queue. Nothing to do here.
     */
    public void itemRemoved(CJServiceRequest r) {
    }

    protected void cancelAllRequests() {
        serviceStrategyQueue.cancelAll();
    }

    public StringBuilder getDiagInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("RequestQueue size = ").append(getQueueSize()).append("\n");
        builder.append(processorExecutorService.getSubmittedRequestsCount()).append(" requests submitted\n");
        builder.append(processorExecutorService.getCompletedRequestsCount()).append(" requests completed\n");
        return builder;
    }

    public void startup() throws CJServiceStartupException {
        // Service automatically running as soon as instantiated.
    }

    /* (non-Javadoc)
     * @see com.callazo.green.serviceframework.Service#initStatistics()
     */
    @Override
    public void initStatistics() {
        String processorClass = requestProcessor.getClass().getName();
        statCollector.startedService(serviceName, processorClass, workerPoolSize);
    }

    public long shutdown() {
        return shutdown(30000L, TimeUnit.MILLISECONDS);
    }

    public long shutdown(long timeToShutdown, TimeUnit timeUnit) {
        long startShutdownTime = System.currentTimeMillis();
        /**
         * Establish that the service is no longer available for use.
         */
        bstopInProgress.set(true);

        // Deactivating before shutdownNow keeps the dispatcher from restarting its wait loop. The
        // interrupt that deactivateQueue sends, and the one from shutdownNow, wake it so it sees
        // bstopInProgress and exits.
        deactivateQueue();

        /**
         * Stop the dispatcher thread.
         */
        dispatcherExecutorService.shutdownNow();

        state.setStatus(ServiceState.STOPPING, "Shutting down service");

        //Clear out the queue
        cancelAllRequests();

        // Let running processors finish, up to the given time, then force them.
        processorExecutorService.shutdown();
        List<Runnable>pendingServiceWorkerList=null;

        try {
            // Running workers get the whole timeToShutdown; the default from shutdown() is 30000
            // ms. After that they are interrupted, and any still running are only reported, not
            // waited for.
            if(!processorExecutorService.awaitTermination(timeToShutdown, timeUnit)) {
                pendingServiceWorkerList = processorExecutorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            pendingServiceWorkerList = processorExecutorService.shutdownNow();
        }
        
        if(trace.general && pendingServiceWorkerList!=null && pendingServiceWorkerList.size()>0) {
            trace.info("["+pendingServiceWorkerList.size()+"] service processors did not exit on time. May still be running.");
        }
        // Kill the processor.
        requestProcessor.terminate();

        state.setStatus(ServiceState.STOPPED, getName()+" has ended");
        statCollector.stoppedService();
        return System.currentTimeMillis() - startShutdownTime;
    }

    /* (non-Javadoc)
    * @see com.callazo.green.serviceframework.Service#getCapacityLimit()
    */
    @Override
    public int getCapacityLimit() {
        return serviceStrategyQueue.getCapacityLimit();
    }

    /* (non-Javadoc)
     * @see com.callazo.green.serviceframework.Service#getQueueSize()
     */
    @Override
    public int getQueueSize() {
        return serviceStrategyQueue.size();
    }

    /* (non-Javadoc)
     * @see com.callazo.green.serviceframework.Service#getMaxQueueSize()
     */
    @Override
    public int getMaxQueueSize() {
        return serviceStrategyQueue.getMaxQSize();
    }

    /* (non-Javadoc)
     * @see com.callazo.green.serviceframework.Service#getTimeOfMaxQueueSize()
     */
    @Override
    public long getTimeOfMaxQueueSize() {
        return serviceStrategyQueue.getTimeOfMaxQSize();
    }

    /* (non-Javadoc)
     * @see com.callazo.green.serviceframework.Service#getFullQueueDump()
     */
    @Override
    public CJServiceRequest[] getFullQueueDump() {
        return serviceStrategyQueue.getQueueDump(serviceStrategyQueue.size());
    }

    public CJObservableValue getStatusObservable() {
        return state;
    }

    public RequestProcessor getRequestProcessor() {
        return requestProcessor;
    }

    public Statistics getStatistics() {
        statCollector.updateServiceState(state.get().toString());
        statCollector.updateQueueSize(serviceStrategyQueue.size());
        statCollector.updateMaxQueueSize(serviceStrategyQueue.getMaxQSize(), serviceStrategyQueue.getTimeOfMaxQSize());
        statCollector.updateServiceStatus(getStatus());
        statCollector.updateDiagnosticInfo(requestProcessor.getDiagnosticInfo());
        // The queue dump is limited to 1000 requests so that statistics snapshots stay bounded.
        statCollector.dumpTheQueue(serviceStrategyQueue.getQueueDump(1000));
        
        return statCollector.getStatistics();
    }

    /* (non-Javadoc)
     * @see com.callazo.green.serviceframework.Service#exists(com.callazo.green.common.service.CJServiceRequest)
     */
    @Override
    public boolean exists(CJServiceRequest r) {
        return serviceStrategyQueue.contains(r);
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void assertServiceIsRunning() throws CJServiceException {
        if (state.get() != ServiceState.RUNNING) {
            throw new CJServiceException("Service " + getName()+" is not RUNNING (state="+state+"), can not issue request.");
        }
    }

    public ExecutorService getDispatcherExecutorService() {
        return dispatcherExecutorService;
    }

    public ServiceExecutor getProcessorExecutorService() {
        return processorExecutorService;
    }

    public ServerRequestQueueLockStrategyImpl getStrategyQueue() {
        return serviceStrategyQueue;
    }

    public StateHolder getState() {
        return state;
    }

    public String getStatus() {
        return state.getValue();
    }
    public void deactivateQueue() {
        try {
            queueQuiescedWaiter.acquire();
        } catch (InterruptedException e) {
            // NOOP
        }
        dispatcherRunnable.interrupt();
    }
    public void activateQueue() {
        try {
            queueQuiescedWaiter.free();
        } catch (InterruptedException e) {
            // NOOP
        }
    }

    public void waitForActiveQueue() throws InterruptedException {
        queueQuiescedWaiter.await();
    }

    public String validateComponents() {

        StringBuilder errorMessage = new StringBuilder("");

        if (serviceName == null || serviceName.length() == 0) {
            errorMessage.append("A valid Service Name must be provided.\n");
        }
        if (requestProcessor == null) {
            errorMessage.append("The request processor must not be null.\n");
        }
        if (semaphore == null) {
            errorMessage.append("The semaphore selector must not be null.\n");
        }
        if (workerPoolSize<=0) {
            errorMessage.append("The worker pool size must be greater than 0.\n");
        }
        return errorMessage.toString();
    }

    public void signalQueueEvent() {
        serviceStrategyQueue.signalAndAcquire();
    }

    public boolean isRequestActive(CJServiceRequest request) {
        return activeRequestMap.containsValue(request);
    }

    /**
     * Adds the request as an active request being worked by the underlying processor.
     * @param request Request to add as an active request
     */
    public void registerActiveRequest(CJServiceRequest request) {
        // Requests are keyed by hashCode. Two distinct requests with equal hash codes replace each
        // other, and unRegisterActiveRequest for one removes the other.
        activeRequestMap.put(request.hashCode(), request);
    }

    /**
     * Removes the active request.
     * @param request the request to remove
     */
    public void unRegisterActiveRequest(CJServiceRequest request) {
        activeRequestMap.remove(request.hashCode());
    }

    /**
     * Simple test to see if any requests have been registered as active.
     *
     * @return true if the the Service has request entries in the active map.  This means that the Service is still working
     * and the underlying Processor is not guaranteed to have "finished" even after completeCall() is called.
     */
    public boolean isStillWorking() {
        return !activeRequestMap.isEmpty();
    }

}
