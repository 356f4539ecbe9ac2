/*
 * Supplies the parts of the BACnet server service that ServiceManager runs. Each
 * createRequestProcessor call builds a new BACnetServerRequestProcessor from the stored event
 * consumer and flag, alongside a BACnetIPSemaphore selector and a CoreServiceErrorHandler.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.service.BACnetServerRequestProcessor;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.core.main.CoreServiceErrorHandler;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;

public class BACnetServerServiceFactory extends ServiceFactory{
	protected IEventConsumer ec = null;
	protected boolean enableEvents = false;
	
	public BACnetServerServiceFactory(String serviceName, int workerPoolSize, IEventConsumer eventConsumer, boolean fieldEnableEvents) {
		super(serviceName, workerPoolSize);
		ec = eventConsumer;
		// The flag is stored unchanged and handed as is to every request processor this factory
		// creates.
		enableEvents = fieldEnableEvents;
	}
	
    @Override
    public RequestProcessor createRequestProcessor() {
        return (RequestProcessor)new BACnetServerRequestProcessor(ec, enableEvents);
    }

    @Override
    public SemaphoreRequestSelector createRequestSelector() {
        return new BACnetIPSemaphore();
    }

    @Override
    public Service.ErrorHandler createErrorHandler() {
        return new CoreServiceErrorHandler();   
    } 
}
