/*
 * Describes a router-address conflict seen on a port: its BACnet address, how many seconds ago it
 * happened, and the port's media type. toString builds a three-line text, with the port header
 * first, then the router address, then the elapsed time.
 */
package com.callazo.green.discovery.bacnet.progress;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;

import java.util.concurrent.TimeUnit;

public class NetworkConflictInfoImpl {

    private BACnetAddress address;
    private long secondsSinceConflict;
    private MediaType portType;

    public NetworkConflictInfoImpl(BACnetAddress address, long secondsSinceConflict, MediaType portType) {
        this.address = address;
        this.secondsSinceConflict = secondsSinceConflict;
        this.portType = portType;
    }

    public BACnetAddress getAddress() {
        return address;
    }

    public long getSecondsSinceConflict() {
        return secondsSinceConflict;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        appendHeader(sb);
        appendAddress(sb);
        appendElapsedTime(sb);

        return sb.toString();
   }

    private void appendElapsedTime(StringBuilder sb) {
        sb.append("Time since conflict ");
        // CJIO turns the raw seconds into uptime-style text, with the unit given explicitly as
        // seconds.
        sb.append(CJIO.buildUptimeText(secondsSinceConflict, TimeUnit.SECONDS)).append("\n");
    }

    private void appendAddress(StringBuilder sb) {
        // Address text is the network number and then a colon, with the formatted MAC after it.
        sb.append("Router at address ").append(address.getNetwork()).append(":");
        byte[] macAddress = address.getMacAddress();
        String macAddrString = getMacAddressString(macAddress);

        sb.append(macAddrString);
        sb.append("\n");
    }

    private void appendHeader(StringBuilder sb) {
        sb.append("Conflict on ").append(portType.toString()).append(" port").append("\n");
    }

    /**
     * Only 6-byte MACs go through the port-type-aware formatter, whose CJException gives "internal
     * error!". Any other length falls through to the generic formatter.
     */
    private String getMacAddressString(byte[] macAddress) {
        try {
            if(macAddress.length == 6) {
                return CJCommUtility.createMacAddressString(macAddress, portType, 0);
            }
        } catch (CJException e) {
           return "internal error!";
        }
        return CommUtility.createMacAddressString(macAddress);
    }
}
