package com.callazo.green.comm.ccn;

import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;

/**
 * Builds the CCN client service of a connection around its one request processor: the service
 * has the processor's name and a single worker, so CCN requests are sent one at a time.
 */
public class CcnClientServiceFactory extends ServiceFactory
{
    private final CcnClientRequestProcessor processor;

    public CcnClientServiceFactory(CcnClientRequestProcessor processor)
    {
        // A single worker, so requests on this connection never overlap.
        super(processor.getServiceName(), 1);
        this.processor = processor;
    }

    @Override
    public boolean isStartable()
    {
        return processor.isServiceStartable();
    }

    @Override
    public RequestProcessor createRequestProcessor()
    {
        // The same instance every time, so all requests share its protocol and routing state.
        return processor;
    }
}
