package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.common.CJException;
import com.callazo.green.serviceframework.Service;

/**
 * The communication object that reads and sets a controller's IP settings through its service
 * port: a laptop on the service port's link-local address sends the network-EAPI commands as
 * IpConfigOverIpComm does, to the service port's address, and each packet names the controller's
 * own IP address as its target (NetworkEapiProtocol), which the controller's settings then change.
 */
public class IpConfigOverIpServicePortComm extends IpConfigOverIpComm
{
    /**
     * Where every packet is sent; the controller's own address, given to the superclass, stays the
     * target named inside each packet.
     */
    private final String servicePortIpAddr;

    /**
     * Opens its own connection with the laptop's parameters.
     */
    protected IpConfigOverIpServicePortComm(IPConnection.IPConnectionParameters ipPars, String servicePortIpAddr,
                                            String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException
    {
        // The controller's address goes to the superclass as the packet target; only the
        // destination differs from IpConfigOverIpComm.
        super(ipPars, targetDeviceIpAddr, targetDeviceIpPort);
        this.servicePortIpAddr = servicePortIpAddr;
    }

    /**
     * Uses a running connection's client service.
     */
    protected IpConfigOverIpServicePortComm(Service service, String servicePortIpAddr, String targetDeviceIpAddr,
                                            int targetDeviceIpPort, String targetDeviceId) throws CJException
    {
        super(service, targetDeviceIpAddr, targetDeviceIpPort, targetDeviceId);
        this.servicePortIpAddr = servicePortIpAddr;
    }

    /**
     * Every packet goes to the service port, whatever the controller's IP address is.
     */
    protected String destinationOf(String deviceIpAddr)
    {
        // The argument is ignored, so a change of the controller's address does not change where
        // packets go.
        return servicePortIpAddr;
    }
}
