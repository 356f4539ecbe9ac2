/*
 * A Connection that does no protocol or physical work: its connect and disconnect hooks are empty,
 * physicalConnect reports 1 without touching a device, configuration loading and start checks do
 * nothing, and it is neither monitored nor time-synced. Its only real work is registering and
 * stopping a client service with one worker, named after the connection plus " Client", whose
 * requests go to NoConnectRequestProcessor.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreServiceErrorHandler;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

public class NoConnectConnection extends Connection
{

    private static final CJTrace trace = new CJTrace(NoConnectConnection.class);

    /**
     * The service framework uses this factory to build the client service; each processor is a
     * NoConnectRequestProcessor and errors go to CoreServiceErrorHandler.
     */
    private class NoConnectServiceFactory extends ServiceFactory {
        public NoConnectServiceFactory(String serviceName, int workerPoolSize) {
            super(serviceName, workerPoolSize);
        }

        public RequestProcessor createRequestProcessor() {
            return new NoConnectRequestProcessor();
        }

        public Service.ErrorHandler createErrorHandler() {
            return new CoreServiceErrorHandler();
        }
    }

    public NoConnectConnection(CoreNode connNode) throws ConnectionException
    {
        super(connNode);
        if (trace.general)
        {
            trace.info("Created NoConnectConnection object.");
        }
    }

    public NoConnectConnection(CoreNode connNode, ConnectionType type) throws ConnectionException
    {
        super(connNode, type);
        if (trace.general)
        {
            trace.info("Created NoConnectConnection object.");
        }
    }

    public boolean needsTimeSyncOnConnect()
    {
        return false;
    }

    protected void protocolConnect(UserSession userSession) throws ConnectionException
    {
    }

    protected void protocolDisconnect()
    {
    }

    /**
     * Returns 1 at once, with no device opened and no use of the session.
     */
    protected int physicalConnect(UserSession conn) throws ConnectionException
    {
        return 1;
    }

    protected void physicalDisconnect()
    {
    }

    protected boolean isMonitored()
    {
        return false;
    }

    protected void loadConfiguration(CoreNode connNode)
    {
    }

    public String getParamDescription()
    {
        return "";
    }

    protected void validateStartConditions(CoreNode connection) throws ConnectionInitializationException
    {
    }

    protected void loadConfiguration() throws ConnectionInitializationException
    {
    }

    /**
     * Adds the service only when getClientService finds none, so repeated calls do not register it
     * twice.
     */
    protected void initializeServices() {
        if (getClientService() == null)
            ServiceManager.addService(new NoConnectServiceFactory(getName()+ " Client", 1));
    }

    protected void shutdownServices() {
        // Stops the service by the same name used in initializeServices.
        if (getClientService() != null)
            ServiceManager.stop(getName() + " Client");
    }

    /**
     * Returns null for any constant, since this connection has no tuning parameters.
     */
    public TuningParameter getTuningParameter(Constant notUsed){
        return null;
    }

}
