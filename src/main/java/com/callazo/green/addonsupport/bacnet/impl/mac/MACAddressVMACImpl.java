/*
 * Encodes an int as a three-byte address, most significant byte first.
 */
package com.callazo.green.addonsupport.bacnet.impl.mac;

/**
 * A 3 byte VMAC address
 */
public class MACAddressVMACImpl extends MACAddressImpl
{
    private MACAddressVMACImpl(byte[] bytes)
    {
        super(bytes);
    }

    public static final MACAddressVMACImpl createFrom(int number)
    {
        byte[] bytes = new byte[3];
        // n counts 2, 1, 0 while i fills indexes 0 to 2. For example, 0x123456 gives 12 34 56, and
        // bits above the lowest 24 are dropped.
        for (int i = 0, n = 2; n >= 0; n--)
            bytes[i++] = (byte) (number >> (8*n));

        return new MACAddressVMACImpl(bytes);
    }

}
