/*
 * Runs the CMnet protocol stack over TCP/IP for one configured connection node. loadConfiguration
 * reads the device instance, port, station, IP address and subnet mask, then builds the local
 * CMnetAddress with the port folded into the address bytes. initializeServices registers a server
 * service fed by the event consumer, starts the protocol on a data link built from that port and
 * address, and registers a client service. It therefore relies on loadConfiguration having run
 * first. protocolConnect then establishes bindings and registers for events and trends, and
 * shutdownServices stops the same pieces again.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkIP;
import com.callazo.green.comm.cmnet.service.CMnetClientServiceFactory;
import com.callazo.green.comm.cmnet.service.CMnetServerServiceFactory;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.List;

/**
 * This class implements the CMnet/IP communication pipeline.
 * Its primary job is to start up the layers of the pipeline when requested.
 * These include the layer that handles TCP/IP communication (via the CMnetDataLinkIP class)
 * and the CMnet protocol stack.
 */
public class CMnetIPConnection extends Connection implements CMnetConnectionInterface, IPSocketConnection {
    private static final CJTrace trace = new CJTrace(CMnetIPConnection.class);

    /**
     * These defaults are passed to the ConnectionUtility getters in loadConfiguration as their
     * default argument, so they apply when the node supplies nothing else.
     */
    private int deviceInstance = 249999;
    private int port = 47806;
    private int station = 0;

    /**
     * ipAddress holds the bare configured address, while myAddress carries the port-extended form
     * together with the subnet mask.
     */
    private byte[] subnetMask;
    private byte[] ipAddress;
    private CMnetAddress myAddress;

    private CMnetEventConsumer ec;
    private CMnetProtocol protocol;


    private int serviceTimeout = 100;
    /**
     * Held in seconds; getPollingInterval converts it to milliseconds.
     */
    private int pollInterval = 60;

    public CMnetIPConnection(CoreNode connNode) {
        super(connNode);
    }

    protected boolean isMonitored() {
        return true;
    }

    public boolean needsTimeSyncOnConnect() {
        return false;
    }

    protected void validateStartConditions(CoreNode node)
            throws ConnectionInitializationException {

        super.validateStartConditions(node);

        // Runs after the base class checks, so a connection that fails those is rejected before
        // the license is consulted.
        if (!CJProduct.doesCMnetProtocol()) {
            throw new ConnectionInitializationException("License does not support the CMnet Protocol.  Cannot start this connection.");
        }
    }

    /**
     * Before initializeServices has created the protocol, the base statistics are returned.
     * Afterwards, the event consumer's stat group is appended to the very list the protocol
     * returned.
     */
    public List getStatistics() {
        if (protocol == null) return super.getStatistics();

        List tmp = protocol.getStatistics();
        IStatGroup group = ec.getStatGroup();
        if (group != null) {
            tmp.add(group);
        }
        return tmp;
    }

    /**
     * Binding failures are rethrown as ConnectionInitializationException carrying the cause's
     * message, so the connect attempt fails instead of continuing without bindings.
     */
    protected void protocolConnect(UserSession user) throws ConnectionException {
        try {
            CMnetBindingUtility.establishBindings(this);
        } catch (CJException e) {
            String msg = "Binding table could not be established. Reason: ";
            if (trace.general)
                trace.error(msg, e);
            throw new ConnectionInitializationException(msg + e.getMessage());
        }

        ec.registerForEventsAndTrends();

    }

    protected void protocolDisconnect() {
    }


    /**
     * An IP connection has no physical link to raise here, so this step always reports 1.
     */
    protected int physicalConnect(UserSession user) throws ConnectionException {
        return 1;
    }

    protected void physicalDisconnect() {
    }

    protected void initializeServices() throws ConnectionInitializationException {
        // The client-service check makes repeated calls a no-op, so a second protocol stack is
        // never started for the same connection.
        if (getClientService() == null) {

            int numThreads = CJProduct.getIntProperty("cmnet.ip.threads", 10);

            boolean isIP = true;

            ec = new CMnetEventConsumer(this);
            // The server service is registered before the protocol starts, because protocol.start
            // is given this same "<name> Server" service name.
            CMnetServerServiceFactory ssf = new CMnetServerServiceFactory(getName()+" Server", 1, ec);
            ServiceManager.addService(ssf);
            try {
                CMnetDataLinkIP dataLink = new CMnetDataLinkIP(port, myAddress);
                protocol = new CMnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
                        getTuningParameter(TuningParameter.RETRIES),
                        getTuningParameter(TuningParameter.CMNET_GRABNET));

                protocol.start(getName(), dataLink, getName()+" Server", station);
                // isIP is true here; the dial-in connection passes false to the same factory.
                CMnetClientServiceFactory csf = new CMnetClientServiceFactory(getName() + " Client", numThreads, protocol, isIP);
                ServiceManager.addService(csf);
            }  catch (CommException ce) {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) {
                    trace.error(msg, ce);
                }
                // A start failure is surfaced unchecked, even though the method only declares
                // ConnectionInitializationException.
                throw new CJRuntimeException(msg + ce.getMessage());
            }
        }
    }

    /**
     * The event consumer is closed whether or not services were started. The client, protocol and
     * server are stopped only when a client service exists, in reverse of their startup order.
     */
    protected void shutdownServices() {
        if(ec != null)
            ec.close();
        if (getClientService() != null) {
            ServiceManager.stop(getName() + " Client");
            if(protocol != null) {
                protocol.stop();
            }

            // Cleared so getStatistics falls back to the base statistics after shutdown.
            protocol = null;
            ServiceManager.stop(getName()+" Server");
        }
    }

    protected void loadConfiguration(CoreNode connNode) throws ConnectionException {

        deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
        port = ConnectionUtility.getPort(connNode, port);
        station = ConnectionUtility.getStation(connNode, station);

        ipAddress = ConnectionUtility.getIpAddress(connNode);
        // Without an address, no local CMnetAddress can be built, so configuration aborts here.
        if (ipAddress == null)
            throw new ConnectionInitializationException("IP address for this connection could not be determined.");

        ConnectionUtility.validateIPAddress(ipAddress);
        byte[] newAddress =  CJCommUtility.addPortToIPAddress(ipAddress, port);

        // The mask is looked up with the configured address as input.
        subnetMask = ConnectionUtility.getSubnetMask(connNode, ipAddress);

         myAddress = new CMnetAddress("", newAddress, subnetMask);

        disableFieldEvents = ConnectionUtility.getDisableFieldEvents(connNode, disableFieldEvents);

        pollInterval = ConnectionUtility.getPollInterval(connNode, pollInterval);

        // Read from a product property rather than from the node.
        serviceTimeout = CJProduct.getIntProperty("connection.cmnetip.timeout", serviceTimeout);

    }

    /**
     * The request processor is described only while the client service exists; it is null before initializeServices.
     */
    public String getParamDescription() {
        return (getClientService() == null ? "" : getClientService().getRequestProcessor().toString()) +
               " DisableFieldEvents="+ disableFieldEvents +
               " pollInterval="+ pollInterval;
    }

    public int getDeviceInstance() {
        return deviceInstance;
    }

    public int getPort() {
        return port;
    }

    public int getStation() {
        return station;
    }

    public byte[] getSubnetMask() {
        return subnetMask;
    }

    public byte[] getIpAddress() {
        return ipAddress;
    }

    public CMnetAddress getMyAddress() {
        return myAddress;
    }

    public List<CmnetAddressInfo> findPollableGateways() {
        return CMnetPollUtility.findPollableIPGateways(this);
    }

    public boolean isPollingContinuous() {
        return true;
    }

    public int getPollingInterval() {
        // Seconds to milliseconds: the default 60 becomes 60000.
        return pollInterval * 1000;
    }

    public boolean areTrendsEnabled() {
        return !getDisableFieldEvents();
    }

    public boolean areEventsEnabled() {
        // only stations 1 through 6 receive events
        if (getStation() >= 1 && getStation() <= 6) {
            return !getDisableFieldEvents();
        }
        return false;
    }

    public int getSite() {
        // Returns a fixed -1, unlike the dial-in connection, which reports the site read from the
        // calling device.
        return -1;
    }

    public void registerForEventsAndTrends() {
        ec.registerForEventsAndTrends();
    }

    public void unregisterForEventsAndTrends() {
        ec.unregisterForEventsAndTrends();
    }
}
