/*
 * Keeps one process-wide IpConfig that talks to a controller through an IpConfigOverLocalPortComm
 * opened with a port name and baud rate. getIpConfig creates it lazily on the first call, and
 * getCurrentInstance returns it without creating it. Each interface method forwards to comm. On a
 * CJException it passes a message to fail, which traces it, logs a fault and hands the exception
 * back to be rethrown unchanged. cleanUpAndShutdown shuts comm down and clears the singleton, so
 * the next getIpConfig opens a new port.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

/**
 * Facade over IpConfigOverLocalPortComm (the controller's local serial port) held as a
 * process-wide singleton, in the same way as {@link IpConfigOverIp}: every interface method
 * forwards to comm and, on a CJException, traces it, logs a fault and rethrows it.
 */
public class IpConfigOverLocalPort implements IpConfig
{
    /**
     * The trace is written only when its general flag is set; the fault log gets every failure.
     */
    private static final CJTrace trace = new CJTrace(IpConfigOverLocalPort.class);

    /**
     * Every interface method dereferences this. It is null after cleanUpAndShutdown, so the object
     * must not be used once it is shut down.
     */
    private IpConfigOverLocalPortComm comm;

    // Singleton pattern
    private static IpConfig instance = null;

    /**
     * Returns the current instance, or opens the serial port and creates it. Once an instance
     * exists the arguments are ignored.
     * @param commPort the serial port name, like "COM1"
     * @param baudRate the baud rate of the port
     */
    public static IpConfig getIpConfig(String commPort, int baudRate) throws CJException
    {
        try
        {
            // If the constructor throws, instance stays null and the next call tries again with
            // that call's own arguments. Once creation succeeds, later arguments have no effect.
            if (instance == null)
                instance = new IpConfigOverLocalPort(commPort, baudRate);
            return instance;
        }
        catch (CJException e)
        {
            // Only a failed construction reaches here, because returning an existing instance
            // cannot throw.
            String msg = "Failed to create IpConfigOverLocalPort with port: " + commPort + " baud rate: " + baudRate;
            if (trace.general) trace.error(msg, e);
            CommEnvironment.logFault(msg, e);
            throw e;
        }
    }

    /**
     * Returns the instance made by getIpConfig, or null before that or after cleanUpAndShutdown.
     */
    public static IpConfig getCurrentInstance()
    {
        return instance;
    }

    private IpConfigOverLocalPort(String commPort, int baudRate) throws CJException
    {
        comm = new IpConfigOverLocalPortComm(commPort, baudRate);
    }

    /**
     * The exception is returned rather than thrown so that callers can write "throw fail(...)".
     * That lets the compiler see each catch ends in a throw, which the value-returning methods
     * need.
     */
    private CJException fail(String msg, CJException e)
    {
        if (trace.general) trace.error(msg, e);
        CommEnvironment.logFault(msg, e);
        return e;
    }

    public boolean isConnectionGood() throws CJException
    {
        try
        {
            String ip = comm.getIp();
            return ip != null && ip.length() > 6;
        }
        catch (CJException e)
        {
            throw fail("Failed to determine if connection is good.", e);
        }
    }

    public void setIpConfiguration(String newIpAddr, String newGatewayIpAddr, String newSubnetMask, int newBacnetPortNumber) throws CJException
    {
        try
        {
            comm.setIpConfiguration(newIpAddr, newGatewayIpAddr, newSubnetMask, newBacnetPortNumber);
        }
        catch (CJException e)
        {
            // The message carries all four requested values, so a failed partial update can be
            // traced to its inputs.
            throw fail("Failed to set IP configuration with new IP address: " + newIpAddr + " new gateway IP address: " + newGatewayIpAddr
                + " new subnet mask: " + newSubnetMask + " new BACnet port number: " + newBacnetPortNumber, e);
        }
    }

    public String[] getIpConfiguration() throws CJException
    {
        try
        {
            return comm.getIpConfiguration();
        }
        catch (CJException e)
        {
            throw fail("Failed to get IP configuration.", e);
        }
    }

    public void setDeviceIpAddress(String newIpAddr) throws CJException
    {
        try
        {
            comm.setIp(newIpAddr);
        }
        catch (CJException e)
        {
            throw fail("Failed to set IP address to: " + newIpAddr, e);
        }
    }

    public String getDeviceIpAddress() throws CJException
    {
        try
        {
            return comm.getIp();
        }
        catch (CJException e)
        {
            throw fail("Failed to get device IP addresss.", e);
        }
    }

    public void setGatewayIpAddress(String newGatewayIpAddr) throws CJException
    {
        try
        {
            comm.setGatewayIp(newGatewayIpAddr);
        }
        catch (CJException e)
        {
            throw fail("Failed to set gateway IP address to: " + newGatewayIpAddr, e);
        }
    }

    public String getGatewayIpAddress() throws CJException
    {
        try
        {
            return comm.getGatewayIp();
        }
        catch (CJException e)
        {
            throw fail("Failed to get gateway IP address.", e);
        }
    }

    public void setIpSubnetMask(String newSubnetMask) throws CJException
    {
        try
        {
            comm.setIpSubnetMask(newSubnetMask);
        }
        catch (CJException e)
        {
            throw fail("Failed to set IP subnet mask to: " + newSubnetMask, e);
        }
    }

    public String getIpSubnetMask() throws CJException
    {
        try
        {
            return comm.getIpSubnetMask();
        }
        catch (CJException e)
        {
            throw fail("Failed to get IP subnet mask.", e);
        }
    }

    public void setBacnetPortNumber(int newPortNumber) throws CJException
    {
        try
        {
            comm.setBacnetPortNumber(newPortNumber);
        }
        catch (CJException e)
        {
            throw fail("Failed to set BACnet port number to: " + newPortNumber, e);
        }
    }

    public int getBacnetPortNumber() throws CJException
    {
        try
        {
            return comm.getBacnetPortNumber();
        }
        catch (CJException e)
        {
            throw fail("Failed to get BACnet port number.", e);
        }
    }

    public void resetDevice() throws CJException
    {
        try
        {
            comm.resetDevice();
        }
        catch (CJException e)
        {
            throw fail("Failed to reset device.", e);
        }
    }

    /**
     * Closes the serial port and releases the singleton.
     */
    public void cleanUpAndShutdown()
    {
        // The port is shut down before the references are dropped. Clearing instance lets a later
        // getIpConfig open a fresh port with new arguments.
        comm.shutdown();
        comm = null;
        instance = null;
    }
}
