/*
 * Represents a recipient as a tagged choice between a device object identifier and an address,
 * stored in one Object field. The choice set by the constructor decides which getter works: the
 * matching getter casts the field and the other throws. Equality requires the same choice and
 * equal data.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Only allowed values are device and address.
 */
public class BACnetRecipient implements BACnetAny
{
    /**
     * Says which type the data field holds: device holds a BACnetObjectIdentifier, and address
     * holds a BACnetAddress.
     */
    public enum Choice
    {
        device,
        address
    }

    @NotNull
    private final Choice choice;
    /**
     * Typed as Object because it holds either variant; choice must be read to know which cast is
     * valid.
     */
    @NotNull
    private final Object data;

    public BACnetRecipient(@NotNull BACnetObjectIdentifier objectIdentifier) throws IllegalArgumentException
    {
        // Only identifiers whose object type number matches device's are accepted; any other type
        // throws before any field is set.
        if (objectIdentifier.getTypeNumber() != BACnetObjectTypes.device.getNumber()) {
            throw new IllegalArgumentException("BACnetRecipient could not be created with non-device object id");
        }
        this.choice = Choice.device;
        this.data = objectIdentifier;
    }

    public BACnetRecipient(@NotNull BACnetAddress address)
    {
        this.choice = Choice.address;
        this.data = address;
    }

    @NotNull
    public Choice getChoice()
    {
        return choice;
    }

    @NotNull
    public BACnetObjectIdentifier getDevice() throws UnsupportedOperationException
    {
        // The cast is valid because only the device constructor sets this choice and stores an
        // object identifier.
        if (choice.equals(Choice.device)) {
            return (BACnetObjectIdentifier)data;
        } else {
            throw new UnsupportedOperationException("Choice is not of type device, cannot call getDevice");
        }
    }

    @NotNull
    public BACnetAddress getAddress() throws UnsupportedOperationException
    {
        if (choice.equals(Choice.address)) {
            return (BACnetAddress)data;
        } else {
            throw new UnsupportedOperationException("Choice is not of type address, cannot call getAddress");
        }
    }

    @Override
    public String toString()
    {
        return "BACnetRecipient{" +
                "choice=" + choice +
                ", data=" + data +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof BACnetRecipient)) return false;

        BACnetRecipient that = (BACnetRecipient) o;

        // Compares the tags first, so a device and an address never reach the data comparison.
        if (choice != that.choice) return false;
        return data.equals(that.data);
    }

    @Override
    public int hashCode()
    {
        // Combines the tag and the data like equals, giving equal recipients equal hashes.
        int result = choice.hashCode();
        result = 31 * result + data.hashCode();
        return result;
    }
}
