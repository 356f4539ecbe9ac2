/*
 * Supplies the service framework with the pieces of the trend historian service. One
 * TrendRequestQueue with capacity 500000 is both returned as the framework's request queue and
 * handed to every processor it creates, so the processors' idle check sees the same queue the
 * framework fills. Processors get a status observer that discards messages and reports an empty
 * string. The worker pool is sized as field-comm threads plus clamped data-access threads.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.CoreServiceErrorHandler;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceRequestQueue;
import com.callazo.green.serviceframework.ServiceStatusObservable;

public class TrendHistorianServiceFactory extends ServiceFactory
{

    /**
     * Read once when the class loads, so later changes to the underlying setting need a restart.
     */
    private static final int fieldCommThreadsNumber = TrendHistorianAPIs.getNumberOfThreadsForFieldComm();
    private final TrendRequestQueue queue = new TrendRequestQueue(500000);
    private final ServiceStatusObservable status = new ServiceStatusObservable()
    {
		public void setStatus(String msg) {
			
		}
		public String getStatus() {
			return "";
		}
    };
    
    private static final int MAX_THREADS = 20;
    private static final int MIN_THREADS = 1;
    private static final int DEFAULT_THREADS = 5;
    
    public TrendHistorianServiceFactory(String serviceName)
    {
        super(serviceName);
    }

    public RequestProcessor createRequestProcessor() {
        // Sets the status observer right away, because processRequest dereferences it.
        RequestProcessor processor = new TrendHistorianProcessor(queue);
        processor.setStatusObserver(status);
        return processor;
    }

    public SemaphoreRequestSelector createRequestSelector() {
        return new NetworkSemaphore();
    }

    public int getWorkerPoolSize() 
    {
        return fieldCommThreadsNumber + getNumberOfThreadsForNonFieldComm();
    }

    public ServiceRequestQueue createRequestQueue() {
        return queue;
    }

    public Service.ErrorHandler createErrorHandler() {
        return new CoreServiceErrorHandler();
    }
    
    /**
     * Reads the property, defaulting to 5 when it is absent. Values below 1 fall back to 5, not to
     * 1, and values above 20 are capped at 20: 0 gives 5, 30 gives 20 and 8 stays 8.
     */
    public static int getNumberOfThreadsForNonFieldComm()
    {
        int dataAccessThreads = CJProduct.getIntProperty("trend.service.dataaccess.threads", DEFAULT_THREADS);
        if (dataAccessThreads < MIN_THREADS) {
            dataAccessThreads = DEFAULT_THREADS;
        } else if (dataAccessThreads > MAX_THREADS) {
            dataAccessThreads = MAX_THREADS;
        }

        return dataAccessThreads;

    }
}
