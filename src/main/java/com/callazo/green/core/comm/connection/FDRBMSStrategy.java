/*
 * A foreign-device registration strategy in which the BBMD is named by a host string stored on the
 * connection's database node, not by a selected device. setup reads the fd_host_address child and
 * must run before register. register resolves that name to a BACnet address matching the
 * connection's address family and port, stores it in the inherited myBBMDAddress, and registers
 * through a BBMD helper using the connection's register-interval tuning parameter.
 * getCurrentAddress and getCurrentHostName report the resolved address and the configured name.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.ErrorManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class FDRBMSStrategy extends FDRSingleStrategy
{
    private static final CJTrace trace = new CJTrace(FDRBMSStrategy.class);
    /**
     * With PORT_LENGTH added, an IPv6 BACnet MAC is 18 bytes: 16 address bytes and a 2-byte port.
     */
    private static final int IPV6_ADDR_LENGTH = 16;
    private static final int PORT_LENGTH = 2;
    private String myBBMDHostName;



    @Override
    public void setup(CoreNode connectionNode) throws ConnectionException
    {
        try
        {
            // The literal is the same name as FDRBaseStrategy.FDR_HOST_REFNNAME.
            myBBMDHostName = connectionNode.getChild("fd_host_address").getValueString();
        } catch (CoreNotFoundException ex)
        {
            throw new ConnectionException("Can't locate foreign device setup information for this connection.  Check that database contains all expected nodes. " + connectionNode);
        }
    }

    @Override
    public void register(BACnetIPConnectionBase connection) throws CJException
    {
        try
        {
            // The name is resolved again on every register, so a changed DNS entry takes effect at
            // the next registration.
            myBBMDAddress = resolveNameIfNecessary(connection, myBBMDHostName);
            buildBBMDHelper(connection).registerAsForeignDevice(myBBMDAddress, connection.getTuningParameter(TuningParameter.BACNET_REGISTERFD_INTERVAL).getValue());
        }
        catch (CommException e)
        {
            // The failure is logged under error code 4903 and rethrown so the caller still sees
            // it.
            String msg = "Foreign device registration failed. Communication may fail for this address " + myBBMDAddress.toString(MediaType.BACNET_IP) + ".  Make sure this device is configured to be a BBMD and then try again.";
            if (trace.general) trace.error(msg, e);
            ErrorManager.logError(4903, msg + " " + e.getMessage());
            throw e;
        }
    }

    @Override
    public Address getCurrentAddress()
    {
        return myBBMDAddress;
    }

    @Override
    public String getCurrentHostName()
    {
        return myBBMDHostName;
    }


    private Address resolveNameIfNecessary(Connection connection, String name) throws ConnectionException
    {
        // An empty name keeps the address from the previous resolution, which is null if none has
        // succeeded.
        if(name.isEmpty())
            return myBBMDAddress;

        // The address family follows the connection class: IPv6 connections resolve to IPv6, and
        // every other connection is treated as an IPv4 BACnet connection.
        if(connection instanceof BACnetIPv6Connection)
        {
            return resolveIpv6Address(name, (BACnetIPv6Connection)connection);
        }
        else
        {
            return resolveIPv4Address(name, (BACnetIPConnection) connection);
        }

    }

    private Address resolveIPv4Address(String name, BACnetIPConnection connection) throws ConnectionException
    {

        try
        {
            // Only the first IPv4 result is used; if the name resolves only to IPv6 addresses the
            // method throws. The BBMD is reached at the connection's own port.
            InetAddress[] resolvedAddresses = InetAddress.getAllByName(name);

            for(InetAddress resolvedAddress: resolvedAddresses)
            {
                if(resolvedAddress instanceof Inet4Address)
                {
                    byte[] addr = resolvedAddress.getAddress();
                    int port = connection.getPort();
                    byte[] macAddress = new byte[addr.length + PORT_LENGTH];
                    System.arraycopy(addr, 0, macAddress, 0, addr.length);
                    macAddress[addr.length] = (byte)(port >>> 8);
                    macAddress[addr.length + 1] = (byte)port;
                    return new BACnetAddress(connection.getNetworkNumber(), macAddress, null);
                }
            }
        }
        catch (UnknownHostException e)
        {
            throw new ConnectionException("Foreign Device host name cannot be resolved to an address.", e);
        }
        // Reached when the name resolves but gives no IPv4 result.
        throw new ConnectionException("Foreign Device host name cannot be resolved to an address.");
    }

    private Address resolveIpv6Address(String name, BACnetIPv6Connection connection) throws ConnectionException
    {
        try
        {
            InetAddress[] resolvedAddresses = InetAddress.getAllByName(name);

            for(InetAddress resolvedAddress: resolvedAddresses)
            {
                if(resolvedAddress instanceof Inet6Address)
                {
                    byte[] addr = resolvedAddress.getAddress();
                    int port = connection.getPort();

                    // assemble the valid address;
                    byte[] addrAndPort = new byte[IPV6_ADDR_LENGTH + PORT_LENGTH];
                    System.arraycopy(addr, 0, addrAndPort, 0, addr.length);
                    // The port bytes sit at fixed offsets 16 and 17, so port 47808 puts BA and C0
                    // there.
                    addrAndPort[IPV6_ADDR_LENGTH] = (byte)(port >>> 8);
                    addrAndPort[IPV6_ADDR_LENGTH + 1] = (byte)port;
                    return new BACnetAddress(connection.getNetworkNumber(), addrAndPort, null);
                }
            }
        }
        catch (UnknownHostException e)
        {
            throw new ConnectionException("Failed to resolve FD Name "+name+" to IPv6 address.", e);
        }
        // Reached when the name resolves only to IPv4 addresses.
        throw new ConnectionException("Failed to resolve FD Name "+name+" to IPv6 address.");
    }

}
