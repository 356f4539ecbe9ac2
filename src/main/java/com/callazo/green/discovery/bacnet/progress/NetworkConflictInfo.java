/*
 * Describes a router conflict seen on a port: the router's BACnet address, the seconds since the
 * conflict and the port's medium. toString builds three lines in a fixed order, header, address,
 * elapsed time, with each helper appending to one shared builder.
 */
package com.callazo.green.discovery.bacnet.progress;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;

import java.util.concurrent.TimeUnit;

public class NetworkConflictInfo
{
    private BACnetAddress address;
    private long secondsSinceConflict;
    private MediaType portType;

    public NetworkConflictInfo(BACnetAddress address, long secondsSinceConflict, MediaType portType)
    {
        this.address = address;
        this.secondsSinceConflict = secondsSinceConflict;
        this.portType = portType;
    }

    public BACnetAddress getAddress()
    {
        return address;
    }

    public long getSecondsSinceConflict()
    {
        return secondsSinceConflict;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        appendHeader(sb);
        appendAddress(sb);
        appendElapsedTime(sb);
        return sb.toString();
    }

    private void appendElapsedTime(StringBuilder sb)
    {
        sb.append("Time since conflict ");
        sb.append(CJIO.buildUptimeText(secondsSinceConflict, TimeUnit.SECONDS)).append("\n");
    }

    private void appendAddress(StringBuilder sb)
    {
        // Network number, colon, then MAC text, e.g. network 5 gives "Router at address 5:"
        // followed by the MAC.
        sb.append("Router at address ").append(address.getNetwork()).append(":");
        byte[] macAddress = address.getMacAddress();
        String macAddrString = getMacAddressString(macAddress);

        sb.append(macAddrString);
        sb.append("\n");
    }

    private void appendHeader(StringBuilder sb)
    {
        // portType is dereferenced here, so a null port type makes toString throw.
        sb.append("Conflict on ").append(portType.toString()).append(" port\n");
    }

    private String getMacAddressString(byte[] macAddress)
    {
        try
        {
            // Six-byte MACs are formatted with the port medium; any other length goes to the
            // generic formatter. A null array throws NullPointerException, which this catch does
            // not handle.
            if (macAddress.length == 6)
                return CJCommUtility.createMacAddressString(macAddress, portType, 0);
            return CommUtility.createMacAddressString(macAddress);
        }
        catch (CJException e)
        {
            // A formatting failure leaves this text in place of the MAC rather than ending
            // toString.
            return "internal error!";
        }
    }
}
