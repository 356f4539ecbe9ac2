package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.service.CJServiceRequest;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wraps a request in a FutureTask whose done() hook reports completion to the statistics, the
 * semaphore and the queue signaler.
 */
public class ServiceWorkerFutureTask<R extends CJServiceRequest> implements Comparable<ServiceWorkerFutureTask<R>> {
    private final static CJTrace trace = new CJTrace(ServiceWorkerFutureTask.class);
    private static boolean logEnabled = false;
    private static long logStartTime = 0;
    /**
     * Shared sequence counter across all tasks, used to pair Req and Res lines in the service log.
     */
    private static AtomicLong reqSeqNum = new AtomicLong(0);
    private static long logExpireMins = 0;

    protected R request;
    private String serviceName;
    private FutureTask<R> processorFuture;
    private SignalMechanism theQueueSignaler;
    private RequestProcessor<R> processor;
    private SemaphoreRequestSelector semaphore;
    private StatisticsCollector statCollector;
    private ServiceProcessorRunnable processorRunnable;

    public ServiceWorkerFutureTask(R request, String serviceName) {
        this.request = request;
        this.serviceName = serviceName;
        initializeProcessorRunnables();
    }

    private void initializeProcessorRunnables() {
        processorRunnable = new ServiceProcessorRunnable();
        processorFuture = new InnerFutureTask<R>(processorRunnable, request);
    }

    /*
     * This allows a future to be reset by replacing its inner ServiceProcessorRunnable.
     */
    protected void reset() throws ServiceRequestRejectedException {
        // If this future isn't submittable to the thread pool, then we'll create new
        // runnables to do the work.
        if (!isSubmittable()) {
            initializeProcessorRunnables();
            return;
        } else {
            // A request that is still processing cannot be reset.
            if (isStarted()) {
                throw new ServiceRequestRejectedException("Attempted to reset a future/runnable that is still processing.");
            }
        }
    }

    /**
     * Test to see if the request submitted to the Thread Pool is currently running.
     * @return true if the future is not yet done and its runnable has started.
     */
    public boolean isRejectable() {
        // True only while the runnable has begun and the future has not completed.
        return isSubmittable() && isStarted();
    }

    /**
     * Test to see if the request is still submittable to the Thread Pool.
     * @return true if the future is neither done nor cancelled.
     */
    protected boolean isSubmittable() {
        if (trace.verbose) {
            trace.error(serviceName + ": processorFuture=" + processorFuture + " Done=" + processorFuture.isDone() + " Cancelled=" + processorFuture.isCancelled());
        }
        return (processorFuture != null && !processorFuture.isDone() && !processorFuture.isCancelled());
    }

    /**
     * Test to see if the request is running in the Thread Pool.  This is true
     * if the ServiceProcessorRunnable for this request has started running.
     * @return true if this request has started running.
     */
    protected boolean isStarted() {
        if (trace.verbose) {
            trace.info(serviceName + ": isStarted=" + processorRunnable.isStarted());
        }
        return processorRunnable.isStarted();
    }

    @Override
    public int compareTo(ServiceWorkerFutureTask that) {
        return this.request.compareTo(that.request);
    }

    public R getRequest() {
        return request;
    }

    public R get() throws InterruptedException, ExecutionException {
        return processorFuture.get();
    }

    public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return processorFuture.get(timeout, unit);
    }

    /*
     * This allows a future to be canceled.
     * NOTE: A future's get() methods will now throw a CancellationException
     */
    public void setError(String msg, CJException cj) {
        // Set the request's failure result
        request.setResultFailure(cj);
        Service parentService = ServiceManager.lookup(serviceName);

        // Finish the request processing
        endRequestProcessing(parentService);

        // Cancel this future here and the get() methods will return CancellationExceptions to the callers
        processorFuture.cancel(false);
    }

    /**
     * Dependencies are stored here and used by run() and done(), so this must be called before the
     * returned future is executed.
     */
    protected FutureTask<R> getFutureRunnableToSubmit(RequestProcessor processor,
                                                                SignalMechanism theQueueSignaler,
                                                                SemaphoreRequestSelector semaphore,
                                                                StatisticsCollector statCollector) {
        this.processor = processor;
        this.theQueueSignaler = theQueueSignaler;
        this.semaphore = semaphore;
        this.statCollector = statCollector;
        return processorFuture;
    }

    //==================
    /**
     * This is an inner class FutureTask that is responsible for doing postRunableRun cleanup.
     */
    private final class InnerFutureTask<R extends CJServiceRequest> extends FutureTask<R> {
        private InnerFutureTask(ServiceProcessorRunnable runnable, R result) {
            super(runnable, result);
        }

        @Override
        protected void done() {
            super.done();

            // If we shutdown before the queue can determine the number of active threads,
            // then this may be null.
            if (statCollector != null) {
                // Capture some statistics for this request
                statCollector.completedRequest(request);

                // Indicate in the statistics that we are not working on this request anymore
                statCollector.endActiveThread();

                // Notify the semaphore that the request is now completed
                semaphore.requestCompleted(request);

                // Notify the Queue thread that another request has been completed, and could be eligible for execution
                theQueueSignaler.signalAndAcquire();
            }
        }
    }

    /**
     * Call only after getFutureRunnableToSubmit, because statCollector is dereferenced without a
     * check.
     */
    private void beginRequestProcessing(Service parentService) {
        // Notify the service that we are doing an active request
        if (parentService != null) {
            parentService.registerActiveRequest(request);
        }

        // Notify the statistic collector that we are active in a thread
        statCollector.startActiveThread();

        if (request.getRequestMonitor() != null) {
            request.getRequestMonitor().requestStarted(request);
        }
    }

    private void endRequestProcessing(Service parentService) {
        // We indicate that this processing is completed
        request.setFinished();

        // Let the submitter know that the request is complete (if they requested this)
        request.doCallback();

        // Notify the request monitor that the request is now completed
        if (request.getRequestMonitor() != null) {
            request.getRequestMonitor().requestCompleted(request);
        }

        // Notify the service that we stopped doing an active request
        if (parentService != null) {
            parentService.unRegisterActiveRequest(request);
        }
    }


    //==================
    /*
     * This inner class Runnable is submitted to the Thread Pool for a request.
     * The run() method executes as a result of a request being inprogress
     */
    private class ServiceProcessorRunnable implements Runnable {
        /**
         * Read from other threads without synchronization, so the flag may be seen late.
         */
        private boolean started = false;

        @Override
        public void run() {
            started = true;

            Service parentService = ServiceManager.lookup(serviceName);

            long reqStartTime = 0;
            // A sequence number is taken even when logging is off.
            long runSeqNum = reqSeqNum.getAndIncrement();
            try {
                // The inner try reports CJException failures and finishes processing. The
                // outer try catches everything else, including throwables from
                // endRequestProcessing itself.
                try {
                    // log this request at startup, if service logging is enabled
                    reqStartTime = logRequest(runSeqNum, getQueueSize(parentService));
                    beginRequestProcessing(parentService);

                    // Submit the request for processing and block until it is done
                    if (trace.detail) {
                        trace.info("Calling runnable on task :[" + request + "]");
                    }
                    processor.processRequest(request);
                    logResponse(runSeqNum, reqStartTime, getQueueSize(parentService));

                    // Finish the request processing
                    endRequestProcessing(parentService);
                } catch (CJException e) {
                    logResponse(runSeqNum, reqStartTime, getQueueSize(parentService), e);
                    if (trace.general) {
                        trace.info("Service processor exception. Service=[" + serviceName + "] Request=[" + request + "]", e);
                    }

                    // Set the request's failure result
                    request.setResultFailure(e);

                    // Finish the request processing
                    endRequestProcessing(parentService);
                }
            } catch (Throwable e) {
                logResponse(runSeqNum, reqStartTime, getQueueSize(parentService), e);
                request.setResultThrowableFromRun(new CJException("Throwable caught in run()", e));
                // Set the request's failure result
                request.setResultFailure(new CJException("Throwable caught in run()", e));

                // Finish the request processing
                endRequestProcessing(parentService);

                if (parentService != null) {
                    if (shouldShutdownService(e, parentService)) {
                        // Stopping runs on its own thread, so the pool thread running this request
                        // never blocks on the registry lock or the service shutdown.
                        Thread stopThread = new Thread(() -> ServiceManager.stop(serviceName));
                        stopThread.start();
                    } else {
                        ServiceManager.notifyFault(serviceName, e);
                    }
                }
            }
        }

        public boolean isStarted() {
            return started;
        }

        private boolean shouldShutdownService(Throwable e, Service parentService) {
            // The error handler returns true when it has dealt with the throwable; false means
            // stop the service.
            return !parentService.getErrorHandler().throwableCaughtInRun(serviceName, e);
        }
    }

    private int getQueueSize(Service parentService) {
        // -1 marks that no service was found.
        int queueSize = -1;
        if (parentService != null) {
            queueSize = parentService.getQueueSize();
        }

        return queueSize;
    }

    /**
     * Compare the request contained by this future task with the request contained
     * by the object passed in.
     *
     * @param o - the object compare this request against
     * @return - true if this request is the same as the one contained in the parameter
     */
     @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ServiceWorkerFutureTask that = (ServiceWorkerFutureTask) o;

        // Equality, and compareTo, depend only on the wrapped request, so two tasks for the same
        // request are treated as equal.
        if (request != null ? !request.equals(that.request) : that.request != null) {
            return false;
        }

        return true;
    }

    // Service logging...................

    private void logDiagnosticMessage(String message) {
        try {
            FileLogger logger = FileLogger.getLogger(FileLogger.SERVICE);
            logger.println(message);
        } catch (IOException e) {
        }
    }

    public static long enableLog() {
        // The expiry defaults to 360 minutes when the property is not set.
        ServiceWorkerFutureTask.logExpireMins = CJProduct.getIntProperty("service.log.expiration.time.mins", 360);
        ServiceWorkerFutureTask.logStartTime = System.currentTimeMillis();
        ServiceWorkerFutureTask.logEnabled = true;
        return ServiceWorkerFutureTask.logExpireMins;
    }

    public static void disableLog() {
        ServiceWorkerFutureTask.logEnabled = false;
        ServiceWorkerFutureTask.logStartTime = 0;
        ServiceWorkerFutureTask.logExpireMins = 0;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static long getRemainingLogtime() {
        // Whole elapsed minutes are used; for example, 90 elapsed minutes with a 360-minute expiry
        // leaves 270.
        return logExpireMins - (((System.currentTimeMillis() - logStartTime) / 1000) / 60);
    }

    private boolean checkAndDisableServiceLogging() {
        // If the logging hasn't been initiated or has completed, just return false
        if (logEnabled) {
            // Turn logging off once it has run past its expiry time
            if (logStartTime != 0 && (((System.currentTimeMillis() - logStartTime) / 1000) / 60) > logExpireMins) {
                ServiceWorkerFutureTask.disableLog();
                return false;
            }
            return true;
        }
        return false;
    }

    private long logRequest(long runSeqNum, int queueSize) {
        long reqStartTime = 0;
        if (checkAndDisableServiceLogging()) {
            reqStartTime = System.currentTimeMillis();

            logDiagnosticMessage("Req[" + runSeqNum + "][" + serviceName + ":" + queueSize + "]: ID=[" + request.getRequestNumber() + "], Type=[" + request.getType() + "], Pri=[" + request.getPriority() + "]");
        }
        return reqStartTime;
    }

    private void logResponse(long runSeqNum, long reqStartTime, int queueSize, Throwable e) {
        if (checkAndDisableServiceLogging()) {
            // If logging was turned on mid-request, reqStartTime is 0 and this duration is the raw
            // clock value.
            long duration = System.currentTimeMillis() - reqStartTime;
            long timer = request.getElapsed();
            logDiagnosticMessage("Res[" + runSeqNum + "][" + serviceName + ":" + queueSize + "][" + timer + "ms][" + duration + "ms]: ID=[" + request.getRequestNumber() + "], Type=[" + request.getType() + "]" + (e != null ? ", Exception=[" + String.valueOf(e.getMessage()).trim() + "]" : ""));
        }
    }

    private void logResponse(long runSeqNum, long reqStartTime, int queueSize) {
        logResponse(runSeqNum, reqStartTime, queueSize, null);
    }
}
