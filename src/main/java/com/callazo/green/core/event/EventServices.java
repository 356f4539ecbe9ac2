/*
 * Starts and stops the event subsystem's services through ServiceManager: start registers eleven
 * RAServiceFactory instances, each with a different number, and then the event request service. A
 * failed registration does not stop the sequence; addService stores the exception and start
 * rethrows it only after every factory has been tried. stop shuts the services down by name, so it
 * uses no state from start.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.system.Subsystem;
import com.callazo.green.core.repactions.RARequestProcessorBase;
import com.callazo.green.core.repactions.RAServiceFactory;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

public class EventServices implements Subsystem {

    /**
     * Holds the most recent registration failure; a later failure overwrites an earlier one, so
     * only the last is rethrown.
     */
    private Exception encounteredException = null;

    public void start() throws Exception {
        // one service per repeating action type
        addService(new RAServiceFactory(0));
        addService(new RAServiceFactory(1));
        addService(new RAServiceFactory(2));
        addService(new RAServiceFactory(5));
        addService(new RAServiceFactory(6));
        addService(new RAServiceFactory(4));
        addService(new RAServiceFactory(3));
        addService(new RAServiceFactory(7));
        addService(new RAServiceFactory(9));
        addService(new RAServiceFactory(10));
        addService(new RAServiceFactory(11));
        addService(new EventRequestServiceFactory());

        // Rethrowing here rather than inside addService lets the services after a failing one
        // still be registered.
        if (encounteredException != null) {
            //noinspection ProhibitedExceptionThrown
            throw encounteredException;
        }
    }

    private void addService(final ServiceFactory serviceFactory) {
        try {
            ServiceManager.addService(serviceFactory);
        } catch (Exception e) {
            // this is a bit clumsy, but we would like all services to be attempted to start regardless of error
            encounteredException = e;
        }
    }

    public void stop() {
        ServiceManager.stop(RARequestProcessorBase.getName(0));
        ServiceManager.stop(RARequestProcessorBase.getName(1));
        ServiceManager.stop(RARequestProcessorBase.getName(2));
        ServiceManager.stop(RARequestProcessorBase.getName(5));
        ServiceManager.stop(RARequestProcessorBase.getName(6));
        ServiceManager.stop(RARequestProcessorBase.getName(4));
        ServiceManager.stop(RARequestProcessorBase.getName(7));
        ServiceManager.stop(RARequestProcessorBase.getName(1));
        ServiceManager.stop(RARequestProcessorBase.getName(9));
        ServiceManager.stop(RARequestProcessorBase.getName(3));
        ServiceManager.stop(RARequestProcessorBase.getName(10));
        ServiceManager.stop(RARequestProcessorBase.getName(11));
        // Must match the name EventRequestServiceFactory passes to its superclass.
        ServiceManager.stop("EventRequestProcessor");
    }


}
