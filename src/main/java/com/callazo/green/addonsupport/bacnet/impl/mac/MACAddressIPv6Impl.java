/*
 * Holds a sixteen-byte address. The byte-array factory is the only way to create one, and it
 * checks that length before MACAddressImpl copies the array.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

import org.jetbrains.annotations.NotNull;

/**
 * An IPv6 address, which is 16 bytes long
 */
public class MACAddressIPv6Impl extends MACAddressImpl
{

    private MACAddressIPv6Impl(byte[] bytes)
    {
        super(bytes);
    }

    public static final MACAddressIPv6Impl createFrom(byte[] bytes)
    {
        // Every other length, including an empty array, is rejected before construction.
        if (bytes.length != 16)
            throw new IllegalArgumentException("Must be 16 bytes to make an IPv6 address");

        return new MACAddressIPv6Impl(bytes);
    }

    private static byte getHighByte(int in)
    {
        return (byte) (in >> 8);
    }

    private static byte getLowByte(int in)
    {
        return (byte) (in & 0xFF);
    }

    private static final int DEFAULT_PORT = 0xBAC0;

    @Override
    @NotNull
    public String asString()
    {
        return "Not implemented yet";
    }
}
