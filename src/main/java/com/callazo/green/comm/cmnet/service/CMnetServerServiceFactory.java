package com.callazo.green.comm.cmnet.service;

import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;

/**
 * Makes the server service of a CMnet connection: it takes the messages the stack receives
 * unasked (alarm and trend notifications) and hands them to the event consumer.
 */
public class CMnetServerServiceFactory extends ServiceFactory
{
    protected final IEventConsumer eventConsumer;

    public CMnetServerServiceFactory(String serviceName, int workerPoolSize, IEventConsumer eventConsumer)
    {
        super(serviceName, workerPoolSize);
        this.eventConsumer = eventConsumer;
    }

    /**
     * A new processor on every call, all handing messages to the same consumer. A null consumer
     * makes each of them drop what it receives.
     */
    public RequestProcessor createRequestProcessor()
    {
        return new CMnetServerRequestProcessor(eventConsumer);
    }

    public Service.ErrorHandler createErrorHandler()
    {
        return new CmnetServiceErrorHandler();
    }
}
