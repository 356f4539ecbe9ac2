package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;

/**
 * Makes the client service of a CMnet connection: its workers carry out requests with a
 * {@link CMnetClientRequestProcessor} over the connection's stack.
 */
public class CMnetClientServiceFactory extends ServiceFactory
{
    protected final CMnetProtocol protocol;
    protected final boolean isIP;

    public CMnetClientServiceFactory(String serviceName, int workerPoolSize, CMnetProtocol protocol, boolean isIP)
    {
        super(serviceName, workerPoolSize);
        this.protocol = protocol;
        this.isIP = isIP;
    }

    /**
     * A new processor on every call. All of them share the protocol stack and the isIP flag given
     * to the constructor.
     */
    public RequestProcessor createRequestProcessor()
    {
        return new CMnetClientRequestProcessor(protocol, isIP);
    }

    /**
     * The client and server services of a connection use the same kind of error handler.
     */
    public Service.ErrorHandler createErrorHandler()
    {
        return new CmnetServiceErrorHandler();
    }
}
