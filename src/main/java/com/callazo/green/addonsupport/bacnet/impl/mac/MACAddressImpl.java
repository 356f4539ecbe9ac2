/*
 * Base value type for addresses. It keeps its own copy of the bytes and hands out copies, formats
 * bytes as hex by default, and makes equality and hashing final and based only on byte content.
 * The static create picks a subclass from the length and the trailing bytes, and falls back to
 * this class for any other length.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

import com.callazo.green.addonsupport.bacnet.MACAddress;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class MACAddressImpl implements MACAddress
{
    /**
     * Filled by a copy in the constructor. Subclasses read it directly, but getBytes returns a
     * fresh copy, so callers cannot change the stored bytes.
     */
    protected final byte[] bytes;

    protected MACAddressImpl(byte[] bytes)
    {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    @NotNull
    @Override
    public byte[] getBytes()
    {
        return Arrays.copyOf(bytes, bytes.length);
    }

    public static final MACAddressImpl create(byte[] bytes)
    {
        if (bytes.length == 1)
            return MACAddressSimpleImpl.createFrom(bytes);
        // Six bytes ending in 0xBA 0xC0 are classified as IPv4 and any other six bytes as
        // Ethernet. An Ethernet address whose last two bytes are 0xBA 0xC0 is therefore returned
        // as IPv4.
        if (bytes.length == 6)
            if ((bytes[4] == (byte) 0xBA) && (bytes[5] == (byte) 0xC0))
                return MACAddressIPv4Impl.createFrom(bytes);
            else
                return MACAddressEthernetImpl.createFrom(bytes);

        return new MACAddressImpl(bytes);
    }

    @NotNull
    @Override
    public String asString()
    {
        int iMax = bytes.length - 1;
        if (iMax == -1)
            return "";

        // Capacity is two hex digits per byte plus one separator between bytes; for example, 3
        // bytes need 8 characters.
        StringBuilder sb = new StringBuilder(bytes.length * 3 - 1);
        // The loop leaves only through the return at the last index, so no trailing space is
        // written. The empty array was already handled above.
        for (int i = 0; ; i++){
            byte b = bytes[i];
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));

            if (i == iMax)
                return sb.toString();
            sb.append(' ');
        }
    }

    @Override
    public final String toString()
    {
        return this.getClass().getSimpleName() + '{' + asString() + '}';
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o) return true;
        // The instanceof test accepts any subclass and only the bytes are compared. For example,
        // an SC and an Ethernet address with the same six bytes are equal and hash alike.
        if (!(o instanceof MACAddressImpl)) return false;

        MACAddressImpl that = (MACAddressImpl) o;

        if (!Arrays.equals(bytes, that.bytes)) return false;

        return true;
    }

    @Override
    public final int hashCode()
    {
        return Arrays.hashCode(bytes);
    }
}
