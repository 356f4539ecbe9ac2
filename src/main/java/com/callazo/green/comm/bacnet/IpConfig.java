package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJException;

import java.net.UnknownHostException;

/**
 * Reads and sets the IP configuration (address, gateway, subnet mask, BACnet port) of a
 * controller, whatever the way of reaching it: over IP ({@link IpConfigOverIp}), over the
 * service port ({@link IpConfigOverIpServicePort}) or over the local serial port
 * ({@link IpConfigOverLocalPort}). Each implementation is a singleton got with its static
 * getIpConfig methods.
 */
public interface IpConfig
{
    /**
     * Returns true if the device answers with a plausible IP address.
     */
    boolean isConnectionGood() throws CJException;

    /**
     * Sets all four values, then resets the device if one of them needs it.
     */
    void setIpConfiguration(String newIpAddr, String newGatewayIpAddr, String newSubnetMask, int newBacnetPortNumber) throws CJException;

    /**
     * Returns address, gateway, subnet mask and port (as text), in that order.
     */
    String[] getIpConfiguration() throws CJException;

    /**
     * Each single-value setter and getter below handles one of the four values that
     * setIpConfiguration and getIpConfiguration handle together.
     */
    void setDeviceIpAddress(String newIpAddr) throws CJException;

    String getDeviceIpAddress() throws CJException, UnknownHostException;

    void setGatewayIpAddress(String newGatewayIpAddr) throws CJException, UnknownHostException;

    String getGatewayIpAddress() throws CJException, UnknownHostException;

    void setIpSubnetMask(String newSubnetMask) throws CJException, UnknownHostException;

    String getIpSubnetMask() throws CJException, UnknownHostException;

    /**
     * The port is an int here, but it is text in the array returned by getIpConfiguration.
     */
    void setBacnetPortNumber(int newPortNumber) throws CJException, UnknownHostException;

    int getBacnetPortNumber() throws CJException, UnknownHostException;

    /**
     * Resets the device and waits until it answers again.
     */
    void resetDevice() throws CJException, UnknownHostException;

    /**
     * Closes the connection and releases the singleton.
     */
    void cleanUpAndShutdown();
}
