/*
 * Supplies the service framework with the parts of the event request service: its name, a new
 * EventRequestProcessor and a CoreServiceErrorHandler.
 */
package com.callazo.green.core.event;

import com.callazo.green.core.main.CoreServiceErrorHandler;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;

public class EventRequestServiceFactory extends ServiceFactory {
    public EventRequestServiceFactory() {
        // EventServices.stop passes this same name to ServiceManager.stop, so the two strings must
        // change together.
        super("EventRequestProcessor");
    }

    public RequestProcessor createRequestProcessor() {
        return new EventRequestProcessor();
    }

    public Service.ErrorHandler createErrorHandler() {
        return new CoreServiceErrorHandler();
    }
}
