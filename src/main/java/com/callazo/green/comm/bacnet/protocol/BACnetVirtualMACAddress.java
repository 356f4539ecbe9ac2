package com.callazo.green.comm.bacnet.protocol;

import java.util.Arrays;
import java.util.Objects;

/**
 * BACnetVirtualMACAddress is a class used for encapsulating data for
 * a Virtual MAC Address VMAC
 */
public class BACnetVirtualMACAddress
{


    // A numeric range that is unique on the BACnet router. This shall be the only ID used
    // on a virtualized bus and is visible to the applications above the virtualized bus.
    private int virtualMACAddress;
    // This is the native address that is being mapped to the virtual MAC address
    private byte[] nativeMACAddress;

    public BACnetVirtualMACAddress(int virtualMACAddress, byte[] nativeMACAddress) {
        this.virtualMACAddress = virtualMACAddress;
        // The array is stored by reference, so later changes by the caller are seen through
        // getNativeMACAddress.
        this.nativeMACAddress = nativeMACAddress;
    }


    public int getVirtualMACAddress ()
    {
        return virtualMACAddress;
    }


    public void setVirtualMACAddress (int virtualMACAddress)
    {
        this.virtualMACAddress = virtualMACAddress;
    }


    public byte[]  getNativeMACAddress ()
    {
        return nativeMACAddress;
    }


    public void setNativeMACAddress (byte[]  nativeMACAddress)
    {
        this.nativeMACAddress = nativeMACAddress;
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ( !(o instanceof BACnetVirtualMACAddress) )
        {
            return false;
        }

        BACnetVirtualMACAddress that = (BACnetVirtualMACAddress) o;

        // Native addresses compare by content, so two separately decoded arrays with equal bytes
        // are equal.
        return getVirtualMACAddress() == that.getVirtualMACAddress() &&
               Arrays.equals(getNativeMACAddress(), that.getNativeMACAddress());
    }

    @Override
    public int hashCode ()
    {
        // Combines the same fields as equals, with content-based hashing of the array, so equal
        // objects hash alike.
        int result = Objects.hash(getVirtualMACAddress());
        result = 31 * result + Arrays.hashCode(getNativeMACAddress());
        return result;
    }

}
