package com.callazo.green.serviceframework;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * Makes the parts of a service (see ServiceManager.addService): its name and worker count, the
 * request processor, queue, request selector, statistics, state holder and error handler.
 * Services override createRequestProcessor and whatever else differs from these defaults.
 */
public class ServiceFactory
{
    private static final CJTrace trace = new CJTrace(ServiceFactory.class);

    /** default capacity of the request queue */
    public static final int DEFAULT_QUEUE_CAPACITY = 100000;

    private final String serviceName;
    private final int workerPoolSize;

    public ServiceFactory()
    {
        // Defaults to the name "Service" with one worker.
        this("Service");
    }

    public ServiceFactory(String serviceName)
    {
        this(serviceName, 1);
    }

    public ServiceFactory(String serviceName, int workerPoolSize)
    {
        this.serviceName = serviceName;
        this.workerPoolSize = workerPoolSize;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public int getWorkerPoolSize()
    {
        return workerPoolSize;
    }

    /**
     * @return bound of the worker pool's hand-over queue; 0 for none
     */
    public int getThresholdSize()
    {
        // 0 makes ServiceExecutor use an unbounded hand-over queue.
        return 0;
    }

    /**
     * @return false to keep ServiceManager from starting the service
     */
    public boolean isStartable()
    {
        return true;
    }

    /**
     * @return the processor of the requests; none by default, so services must override this
     */
    public RequestProcessor createRequestProcessor()
    {
        // A null here leaves the service without a processor.
        return null;
    }

    /**
     * @return capacity of the request queue made by createRequestQueue
     */
    public int getRequestQueueLimit()
    {
        return DEFAULT_QUEUE_CAPACITY;
    }

    public ServiceRequestQueue createRequestQueue()
    {
        // Calls the overridable limit, so overriding getRequestQueueLimit alone changes the
        // capacity.
        return new ServiceRequestQueueImpl(getRequestQueueLimit());
    }

    /**
     * @return a selector that lets every request run
     */
    public SemaphoreRequestSelector createRequestSelector()
    {
        // The base selector gives no request a semaphore, so none waits for a permit.
        return new SemaphoreRequestSelector();
    }

    public StatisticsCollector createStatisticsCollector()
    {
        return new StatisticsCollector();
    }

    public StateHolder createStateHolder()
    {
        return new StateHolder();
    }

    public ServiceWorkerFutureTask createServiceWorkerFutureTask(CJServiceRequest request)
    {
        // A new task is made for each request, named after this service.
        return new ServiceWorkerFutureTask(request, serviceName);
    }

    /**
     * @return a handler that traces the throwable and keeps the service running
     */
    public Service.ErrorHandler createErrorHandler()
    {
        return new Service.ErrorHandler()
        {
            public boolean throwableCaughtInRun(String message, Throwable throwable)
            {
                // Traces only when general tracing is on; the true result is returned either way.
                if (trace.general) trace.error("Service " + message + ": throwable while processing a request", throwable);
                return true;
            }
        };
    }
}
