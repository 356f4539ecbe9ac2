/*
 * Represents a six-byte address whose first four bytes are IPv4 octets and whose last two are a
 * port stored high byte first. Parsing and formatting go through CJCommUtility under
 * MediaType.BACNET_IP, with DEFAULT_PORT passed in both directions. Factories accept a raw array,
 * four octets plus a port, four octets using DEFAULT_PORT, or a string. Splitting DEFAULT_PORT
 * 0xBAC0 gives trailing bytes 0xBA, 0xC0, which is the pair MACAddressImpl.create tests to pick
 * this class instead of Ethernet.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;

import org.jetbrains.annotations.NotNull;

/**
 * An IPv4 address, which is 4 bytes long and a 2 byte port number
 */
public class MACAddressIPv4Impl extends MACAddressImpl
{

    private MACAddressIPv4Impl(byte[] bytes)
    {
        super(bytes);
    }

    public static final MACAddressIPv4Impl createFrom(byte[] bytes)
    {
        if (bytes.length != 6)
            throw new IllegalArgumentException("Must be 6 bytes to make an IPv4 address");

        return new MACAddressIPv4Impl(bytes);
    }

    /**
     * Shifting right by 8 and casting keeps bits 8 to 15 of the port. Bits above 15 are dropped,
     * so only ports 0 to 0xFFFF round-trip.
     */
    private static byte getHighByte(int in)
    {
        return (byte) (in >> 8);
    }
    
    private static byte getLowByte(int in)
    {
        return (byte) (in & 0xFF);
    }

    public static final MACAddressIPv4Impl createFrom(byte octet1,
                                                      byte octet2,
                                                      byte octet3,
                                                      byte octet4,
                                                      int  port)
    {
        // Example: port 0xBAC0 is stored as 0xBA followed by 0xC0, high byte first.
        byte[] bytes = new byte[] {octet1, octet2, octet3, octet4, getHighByte(port), getLowByte(port)};

        return new MACAddressIPv4Impl(bytes);
    }

    private static final int DEFAULT_PORT = 0xBAC0;

    public static final MACAddressIPv4Impl createFrom(byte octet1,
                                                      byte octet2,
                                                      byte octet3,
                                                      byte octet4)
    {
        // Delegating to the five-argument overload encodes the default port exactly as an explicit
        // port would be encoded.
        return createFrom(octet1, octet2, octet3, octet4, DEFAULT_PORT);
    }

    public static final MACAddressIPv4Impl createFrom(String ipAddress)
    {
        try
        {
            byte[] bytes = CJCommUtility.parseMacAddressString(ipAddress, MediaType.BACNET_IP, DEFAULT_PORT);
            return new MACAddressIPv4Impl(bytes);
        }
        catch (CJException e)
        {
            // Parser errors become IllegalArgumentException carrying the input text in angle
            // brackets and the original cause.
            throw new IllegalArgumentException("Error parsing <" + ipAddress + "> as an IP address", e);
        }
    }

    @Override
    @NotNull
    public String asString()
    {
        try
        {
            return CJCommUtility.createMacAddressString(bytes, MediaType.BACNET_IP, DEFAULT_PORT);
        }
        catch (CJException e)
        {
            // If formatting fails, asString falls back to the base hex form, e.g. C0 A8 01 0A BA
            // C0.
            return super.asString();
        }
    }
}
