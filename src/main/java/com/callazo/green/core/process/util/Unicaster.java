/*
 * Looks for routers on a BACnet network reached over IP and passes what it finds to a
 * ProblemReporter as DiscoveryInfo messages. The constructor rejects a NoConnectConnection, starts
 * the connection if needed and registers this object as a listener on the protocol's network
 * layer. sendUnicastOverIP then records the target address and sends a router port info request,
 * and replies arrive asynchronously through stackEvent. The address stored by the send is the
 * shared state that stackEvent filters on, so replies are reported only after a send, and cleanUp
 * removes the listener when done.
 */
package com.callazo.green.core.process.util;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.process.executable.Bacnet;
import com.callazo.green.discovery.bacnet.progress.DiscoveryInfo;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;

public class Unicaster implements StackListener
{
    private Connection connection;
    private ProblemReporter globalReporter;
    private String monitoredIPAddress = null;

    public Unicaster(Connection connection, ProblemReporter reporter) throws ConnectionException
    {
        this.connection = connection;
        this.globalReporter = reporter;

        validateConnection();
        registerStackListeners();
    }

    private void validateConnection() throws ConnectionException
    {
        // This check runs before any start attempt, so for such a connection the constructor
        // throws and never registers a listener.
        if (connection instanceof NoConnectConnection)
            throw new ConnectionException("Cannot use a NoConnect connection");

        if (connection.getState() != Connection.CONNECTED)
            connection.start(false);
    }

    private void registerStackListeners()
    {
        // The client service's request processor must be a BACnetClientRequestProcessor, otherwise
        // this cast throws ClassCastException.
        BACnetClientRequestProcessor requestProcessor = (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
        BACnetProtocol protocol = requestProcessor.getProtocol();
        protocol.getNetLayer().registerStackListener(this);
    }

    public void sendUnicastOverIP(final int net, String ipAddress) throws CJException
    {
        monitoredIPAddress = ipAddress;

        // The connection is checked again on each send, so one that was stopped after construction
        // is restarted before the request goes out.
        validateConnection();
        BACnetClientRequestProcessor requestProcessor = (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
        BACnetClientHelper clientHelper = requestProcessor.getClientHelper();
        final byte[] mac = Bacnet.parseMacAddressString(ipAddress);
        clientHelper.sendRequestRouterPortInfo(net, mac);
        reportInfo(net, "Searching_for_Routers_on_Network");
    }

    private void reportInfo(final int network, final String msg)
    {
        // With no reporter, every message is dropped without output.
        if (globalReporter != null)
        {
            DiscoveryInfo info = new DiscoveryInfo()
            {
                public String getMsg()      {   return msg;  }
                public int getNetwork()     {   return network;  }
            };

            globalReporter.reportInfo(info);
        }
    }

    @Override
    public void stackEvent(int whichListener, Object opt)
    {
        // 8: ALC router info event
        if (whichListener == 8)
        {
            ALCRouterInfo info = (ALCRouterInfo) opt;
            BACnetAddress routerBAddr = info.getHomeAddress();
            int objectID = info.getDeviceInstance();
            String serialno = info.getSerialNumber();
            String modelName = info.getModelName();

            String mac = CommUtility.createMacAddressString(routerBAddr.getMacAddress());
            // Filtering is a text prefix test of the reply's MAC string against the last address
            // given to sendUnicastOverIP, so replies from other hosts are ignored.
            if (mac.startsWith(monitoredIPAddress))
            {
                int network = routerBAddr.getNetwork();
                int deviceInstance = BACnet.getObjidInstance(objectID);
                reportInfo(network, CJIO.formatToLength(String.valueOf(network), 5, false) + ":" + mac + " " + modelName);
                reportInfo(network, "instance="+deviceInstance+" serial number="+serialno);
                // A separate newline message parts one router's two lines from the next router's.
                reportInfo(network, "\n");
            }
        }
    }

    /**
     * Returns without unregistering when the connection is already stopped, and the connection
     * itself is never stopped here.
     */
    public void cleanUp()
    {
        // first check to see if this is already stopped.
        if (connection.getState() == Connection.STOPPED)
            return;

        BACnetClientRequestProcessor requestProcessor = (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
        BACnetProtocol protocol = requestProcessor.getProtocol();
        protocol.getNetLayer().unregisterStackListener(this);
    }
}
