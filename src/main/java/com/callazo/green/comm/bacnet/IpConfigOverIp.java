/*
 * Keeps one process-wide IpConfig that forwards every call about a remote device's IP address,
 * gateway, subnet mask, BACnet port and reset to an IpConfigOverIpComm, which does the actual
 * exchange with the device. The static getIpConfig factories build that communicator on first use,
 * either over a plain IP connection or bound to a framework service, and return the same instance
 * on every later call. Each forwarding method passes the communicator's result through. On a
 * CJException it traces the error, logs a fault through CommEnvironment with the values involved,
 * and rethrows the same exception. cleanUpAndShutdown closes the communicator and clears the
 * shared instance, so the next factory call builds a fresh one.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.common.CJTrace;

import java.net.UnknownHostException;

/**
 * A thin wrapper: the device address, connection and reply handling all live in comm, and every
 * interface method goes through it.
 */
public class IpConfigOverIp implements IpConfig{


    // Instrumentation:
    private static final CJTrace trace = new CJTrace(IpConfigOverIp.class);


    /**
     * Set once by the constructor and cleared by cleanUpAndShutdown; every interface method
     * dereferences it.
     */
    private IpConfigOverIpComm comm;
    
    // Singleton pattern
    private static IpConfig instance;

    

    //
    // //////////////////////////////////////////////////////////////////
    // CONSTRUCTORS:
    // //////////////////////////////////////////////////////////////////
    //

    
    //
    // Singleton pattern
    //
    // Simple method to apply the singleton pattern to this class.
    //
    // Simple IP Connection:
    public static IpConfig getIpConfig(
        String targetDeviceIpAddr,
        int targetDeviceIpPort
    )
        throws com.callazo.green.common.CJException        
    {
        // Null connection parameters make the communicator build its own from the
        // ipconfigoverip.address and ipconfigoverip.subnet properties.
        return getIpConfig(null, targetDeviceIpAddr, targetDeviceIpPort);    
    }
    
    
    //
    // Simple IP Connection:
    //
    public static IpConfig getIpConfig(
        IPConnection.IPConnectionParameters serverIpPars,
        String targetDeviceIpAddr,
        int targetDeviceIpPort
    )
        throws com.callazo.green.common.CJException
    {
        try {
            // Only the first call's arguments take effect. Later calls return the instance already
            // built, whatever target address or port they name, even one built by the
            // service-bound factory.
            if (instance == null) {
                instance =
                    new IpConfigOverIp(
                        serverIpPars,
                        targetDeviceIpAddr,
                        targetDeviceIpPort
                    );
            }
            return instance;
        }
        catch (com.callazo.green.common.CJException e) {
            // Building the communicator connects to the network, so a connection failure arrives
            // here. Because instance was never assigned, the next factory call tries again.
            String msg =
                "Failed to create IpConfigOverIp with target IP: "
                + targetDeviceIpAddr
                + " target IP port: "
                + targetDeviceIpPort;
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }
    
    
    //
    // Service bound connection:
    //
    public static IpConfig getIpConfig(
        com.callazo.green.serviceframework.Service service,
        String              targetDeviceIpAddr,
        int                 targetDeviceIpPort,
        String              targetDeviceId
    )
        throws com.callazo.green.common.CJException
    {
        try {
            // Checks the same field as the plain-IP factory, so the first factory called decides
            // which kind of connection every caller gets.
            if (instance == null) {
                instance = 
                    new IpConfigOverIp(
                        service,
                        targetDeviceIpAddr,
                        targetDeviceIpPort,
                        targetDeviceId
                    );
            }
            return instance;
        }
        catch (com.callazo.green.common.CJException e) {
            String msg =
                "Failed to create IpConfigOverIp with target IP: "
                + targetDeviceIpAddr
                + " target IP port: "
                + targetDeviceIpPort;
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }        
    }


    public static IpConfig
    getCurrentInstance()
    {
        // Never creates anything: returns null before the first factory call and after shutdown.
        return instance;
    }


    private
    IpConfigOverIp(
        IPConnection.IPConnectionParameters  ipPars,
        String                  targetDeviceIpAddr,
        int                     targetDeviceIpPort
    )
        throws com.callazo.green.common.CJException
    {
        // The communicator opens its connection and registers for service 2 replies inside its
        // constructor, so failures propagate straight to the factory.
        comm =
            new IpConfigOverIpComm(
                ipPars,
                targetDeviceIpAddr,
                targetDeviceIpPort
            );
    }
    
    
    private
    IpConfigOverIp(
        com.callazo.green.serviceframework.Service service,
        String                                      targetDeviceIpAddr,
        int                                         targetDeviceIpPort,
        String                                      targetDeviceId
    )
        throws com.callazo.green.common.CJException
    {
        comm =
            new IpConfigOverIpComm(
                service,
                targetDeviceIpAddr,
                targetDeviceIpPort,
                targetDeviceId
            );
    }
    
    
    //
    // //////////////////////////////////////////////////////////////////
    // INTERFACE IMPLEMENTATION:
    // //////////////////////////////////////////////////////////////////
    //
    
    public boolean
    isConnectionGood()
        throws com.callazo.green.common.CJException
    {
        try {
            // A failed read throws instead of returning false, so callers must handle both
            // outcomes.
            String ip = comm.getIp();
            if (ip == null)
                return false;
            if (ip.length() <= 6)
                return false;
            return true;
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to determine if connection is good.";
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }


    public void
    setIpConfiguration(
        String  newIpAddr, 
        String  newGatewayIpAddr,
        String  newSubnetMask,
        int     newBacnetPortNumber
    )
        throws com.callazo.green.common.CJException
    {
        try {
            // The communicator sends the IP, gateway, mask and port as four separate commands and
            // may reset the device before returning. If one command fails, the commands already
            // sent are not undone.
            comm.setIpConfiguration(
                newIpAddr, 
                newGatewayIpAddr,
                newSubnetMask,
                newBacnetPortNumber
            );
        }
        catch (com.callazo.green.common.CJException e) {
            // The message carries all four requested values, because the failure may have come
            // from any of the four commands.
            String msg =
                "Failed to set IP configuration with new IP address: "
                + newIpAddr
                + " new gateway IP address: "
                + newGatewayIpAddr
                + " new subnet mask: "
                + newSubnetMask
                + " new BACnet port number: "
                + newBacnetPortNumber;
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }


    public String[]
    getIpConfiguration()
        throws com.callazo.green.common.CJException
    {
        try {
            // The array order is IP address, gateway, subnet mask, then port number as text.
            return comm.getIpConfiguration();
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to get IP configuration.";
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }


    public void
    setDeviceIpAddress(String newIpAddr)
        throws  com.callazo.green.common.CJException
    {
        try {
            // Once this succeeds, later commands are addressed to the new IP address.
            comm.setIp(newIpAddr);
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to set IP address to: " + newIpAddr;
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }
    

    /**
     * UnknownHostException is only declared here; just CJException is caught and logged.
     */
    public String
    getDeviceIpAddress()
        throws  com.callazo.green.common.CJException,
                UnknownHostException
    {
        try {
            String ip = comm.getIp();
            return ip;
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to get device IP addresss.";
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }
    
    
    public void
    setGatewayIpAddress(String newGatewayIpAddr)
        throws  com.callazo.green.common.CJException,
                UnknownHostException
    {
        try {
            comm.setGatewayIp(newGatewayIpAddr);
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to set gateway IP address to: " + newGatewayIpAddr;
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }


    public String
    getGatewayIpAddress()
        throws  com.callazo.green.common.CJException,
                UnknownHostException
    {
        try {
            String gatewayIp = comm.getGatewayIp();
            return gatewayIp;
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to get gateway IP address.";
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }
    
    
    public void
    setIpSubnetMask(String newSubnetMask)
        throws  com.callazo.green.common.CJException,
                UnknownHostException
    {
        try {
            comm.setIpSubnetMask(newSubnetMask);
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to set IP subnet mask to: " + newSubnetMask;
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }


    public String
    getIpSubnetMask()
        throws  com.callazo.green.common.CJException,
                UnknownHostException
    {
        try {
            String subnetMask = comm.getIpSubnetMask();
            return subnetMask;
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to get IP subnet mask.";
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }


    public void
    setBacnetPortNumber(int newPortNumber)
        throws  com.callazo.green.common.CJException,
                UnknownHostException
    {
        try {
            comm.setBacnetPortNumber(newPortNumber);
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to set BACnet port number to: " + newPortNumber;
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }


    public int
    getBacnetPortNumber()
        throws  com.callazo.green.common.CJException,
                UnknownHostException
    {
        try {
            // A non-numeric port reply raises NumberFormatException in the communicator, which
            // bypasses this catch and its logging.
            int portNumber = comm.getBacnetPortNumber();
            return portNumber;
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to get BACnet port number.";
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }        
    }


    public void
    resetDevice()
        throws  com.callazo.green.common.CJException,
                UnknownHostException
    {
        try {
            // Returns only after the device reports itself operational again. Otherwise the
            // communicator throws once its status retries are used up.
            comm.resetDevice();
        }
        catch (com.callazo.green.common.CJException e) {
            String msg = "Failed to reset device.";
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            throw e;
        }
    }


    //
    // Close connections and release the singleton.
    //
    public void
    cleanUpAndShutdown()
    {
        // Close connections...
        comm.shutdown();
        // After this call the object has no communicator left, so callers must fetch a new
        // instance from getIpConfig.
        comm = null;
        // Clearing the singleton is what lets the next getIpConfig build a new communicator with
        // new arguments.
        instance = null;
    }


}
