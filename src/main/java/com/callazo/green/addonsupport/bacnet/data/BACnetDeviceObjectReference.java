package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Object that defines a reference to a particular object type instance on a particular device
 */
public class BACnetDeviceObjectReference implements BACnetAny {
    private final BACnetObjectIdentifier deviceIdentifier;
    private final BACnetObjectIdentifier objectIdentifier;
    /**
     * 0x3fffff is the largest value a 22-bit instance number can hold, so every bit of the
     * instance field is set.
     */
    public static final int WILDCARD_INSTANCE = 0x3fffff;
    /**
     * This shared instance marks an absent device, and hasDeviceIdentifier compares against it by
     * reference.
     */
    public static final BACnetObjectIdentifier WILD_DEVICE_IDENTIFIER = new BACnetObjectIdentifier(BACnetObjectTypes.device, WILDCARD_INSTANCE);

    /**
     * Creates a reference to a BACnet object on the specified device
     *
     * @param deviceIdentifier the identifier of the device containing the object
     * @param objectIdentifier the identifier of the object
     */
    public BACnetDeviceObjectReference(@NotNull BACnetObjectIdentifier deviceIdentifier, @NotNull BACnetObjectIdentifier objectIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
        this.objectIdentifier = objectIdentifier;
    }

    /**
     * Creates a reference to a BACnet object with a wild card for the device identifier
     *
     * @param objectIdentifier the identifier of the object
     */
    public BACnetDeviceObjectReference(@NotNull BACnetObjectIdentifier objectIdentifier) {
        this.deviceIdentifier = WILD_DEVICE_IDENTIFIER;
        this.objectIdentifier = objectIdentifier;
    }

    /**
     * Indicates if a deviceIdentifier is included
     */
    public boolean hasDeviceIdentifier() {
        // This is a reference comparison, so only the single-argument constructor yields false. A
        // separately built device identifier with the wildcard instance still counts as present.
        return deviceIdentifier != WILD_DEVICE_IDENTIFIER;
    }

    /**
     * Returns the device identifier, which refers to the device having the object. The result may be {@link #WILD_DEVICE_IDENTIFIER}.
     */
    public BACnetObjectIdentifier getDeviceIdentifier() {
        return deviceIdentifier;
    }

    /**
     * Returns the object identifier
     */
    public BACnetObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    public String toString() {
        return "BACnetDeviceObjectReference {deviceIdentifier=" + deviceIdentifier + ", objectIdentifier=" +
               objectIdentifier + "}";
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BACnetDeviceObjectReference that = (BACnetDeviceObjectReference) o;

        if (!deviceIdentifier.equals(that.getDeviceIdentifier())) return false;
        if (!objectIdentifier.equals(that.getObjectIdentifier())) return false;

        return true;
    }

    public int hashCode() {
        // The fields are mixed in the same order as equals compares them, so equal references hash
        // equally.
        int result = objectIdentifier.hashCode();
        result = 31 * result + deviceIdentifier.hashCode();
        return result;
    }
}
