package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.common.CJException;
import com.callazo.green.serviceframework.Service;

/**
 * Stand-in for the communication object that reads and sets a controller's IP settings through
 * the service port of another controller (a laptop on the service port's link-local address,
 * the commands relayed to the target IP device). How the service port relays the network-EAPI
 * commands, and the command format itself, are not part of this source tree, so the constructors
 * refuse with a CJException and {@link IpConfigOverIpServicePort} reports that to its caller.
 */
public class IpConfigOverIpServicePortComm
{
    private static final String NOT_AVAILABLE = "IP configuration through the service port is not available in this build";

    private final String servicePortIpAddr;
    private final String targetDeviceIpAddr;
    private final int targetDeviceIpPort;

    protected IpConfigOverIpServicePortComm(IPConnection.IPConnectionParameters ipPars, String servicePortIpAddr,
                                            String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException
    {
        this(servicePortIpAddr, targetDeviceIpAddr, targetDeviceIpPort);
    }

    protected IpConfigOverIpServicePortComm(Service service, String servicePortIpAddr, String targetDeviceIpAddr,
                                            int targetDeviceIpPort, String targetDeviceId) throws CJException
    {
        this(servicePortIpAddr, targetDeviceIpAddr, targetDeviceIpPort);
    }

    private IpConfigOverIpServicePortComm(String servicePortIpAddr, String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException
    {
        this.servicePortIpAddr = servicePortIpAddr;
        this.targetDeviceIpAddr = targetDeviceIpAddr;
        this.targetDeviceIpPort = targetDeviceIpPort;
        refuse();
    }

    private void refuse() throws CJException
    {
        throw new CJException(NOT_AVAILABLE + " (service port " + servicePortIpAddr + ", target " + targetDeviceIpAddr + ":" + targetDeviceIpPort + ")");
    }

    protected void shutdown()
    {
    }

    protected void setIpConfiguration(String newIpAddr, String newGatewayIpAddr, String newSubnetMask, int newBacnetPortNumber) throws CJException
    {
        refuse();
    }

    protected String[] getIpConfiguration() throws CJException
    {
        refuse();
        return null;
    }

    protected void setIp(String newIpAddr) throws CJException
    {
        refuse();
    }

    protected String getIp() throws CJException
    {
        refuse();
        return null;
    }

    protected void setGatewayIp(String newGatewayIpAddr) throws CJException
    {
        refuse();
    }

    protected String getGatewayIp() throws CJException
    {
        refuse();
        return null;
    }

    protected void setIpSubnetMask(String newSubnetMask) throws CJException
    {
        refuse();
    }

    protected String getIpSubnetMask() throws CJException
    {
        refuse();
        return null;
    }

    protected void setBacnetPortNumber(int newPortNumber) throws CJException
    {
        refuse();
    }

    protected int getBacnetPortNumber() throws CJException
    {
        refuse();
        return -1;
    }

    protected void resetDevice() throws CJException
    {
        refuse();
    }
}
