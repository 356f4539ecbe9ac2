package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.serviceframework.ServiceManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A CCN client outside the server's connections, for tools: a CCN-over-IP stack on this host's
 * address, registered as station {@code element} on bus 0, talking to the gateway at the given
 * address, with its own client service.
 */
public class SimpleCcnApp
{
    /** Local UDP port of the stack. */
    public static final int LOCAL_PORT = 47812;
    /** UDP port of the gateway. */
    public static final int GATEWAY_PORT = 50005;

    private final String serverIpAddress;
    private final String gatewayIpAddress;
    private final int element;
    private final CcnClientRequestProcessor processor;
    private CcnProtocol protocol;

    public SimpleCcnApp(String serverIpAddress, String gatewayIpAddress, int element)
    {
        this.serverIpAddress = serverIpAddress;
        this.gatewayIpAddress = gatewayIpAddress;
        this.element = element;
        this.processor = new CcnClientRequestProcessor("CCN " + gatewayIpAddress);
    }

    public CcnClientRequestProcessor getProcessor()
    {
        return processor;
    }

    /**
     * Starts the stack and the client service, with this host and the gateway bound.
     */
    public synchronized void openConnection() throws CommException, CcnException
    {
        // A second call while open does nothing, so the stack and the service are started at most
        // once per open.
        if (protocol != null)
            return;
        byte[] ip;
        byte[] gatewayMac;
        try
        {
            ip = InetAddress.getByName(serverIpAddress).getAddress();
            // The gateway's data link address is built from its IP address bytes and GATEWAY_PORT.
            gatewayMac = CJCommUtility.addPortToIPAddress(InetAddress.getByName(gatewayIpAddress).getAddress(), GATEWAY_PORT);
        }
        catch (UnknownHostException e)
        {
            // An unresolvable name of either host ends up as a CcnException before anything has
            // been started.
            throw new CcnException("Unknown address: " + e.getMessage(), e);
        }
        // The element is cast to a byte, so an element above 127 wraps: 200 is stored as -56.
        CcnDataLinkIP dataLink = new CcnDataLinkIP(ip, LOCAL_PORT, (byte) element);
        StandardCcnAddressBindingMap bindings = new StandardCcnAddressBindingMap(gatewayIpAddress, (byte) element);
        CcnProtocol p = new CcnProtocol(dataLink, bindings, new CJNamedIntValue("timeout", 3000), new CJNamedIntValue("retries", 3));
        p.start();
        // This station is bound at the data link's own address, and the gateway is bound at 0 with
        // its IP address and port.
        bindings.setServer(new CcnAddressBinding((byte) element, dataLink.getAddress()));
        bindings.setGateway(new CcnAddressBinding((byte) 0, new Address(gatewayMac, null)));
        processor.setProtocol(p);
        // protocol is set only after the stack has started, so closeConnection finds nothing to
        // stop if the start threw.
        protocol = p;
        ServiceManager.start(new CcnClientServiceFactory(processor));
    }

    public synchronized void closeConnection()
    {
        if (protocol == null)
            return;
        // Stopping runs in the reverse order of openConnection: the service first, then the stack,
        // then the processor lets go of it.
        ServiceManager.stop(processor.getServiceName());
        protocol.stop();
        protocol = null;
        processor.setProtocol(null);
    }
}
