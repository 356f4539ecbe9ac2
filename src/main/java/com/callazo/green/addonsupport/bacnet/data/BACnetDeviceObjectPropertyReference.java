package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * References a property of an object on a device, optionally at an array index.
 */
public final class BACnetDeviceObjectPropertyReference implements BACnetAny {

    /**
     * This instance number paired with the device type forms WILD_DEVICE_IDENTIFIER, the default
     * device in the constructors that take no device identifier.
     */
    public static final int WILDCARD_INSTANCE = 4194303;
    public static final BACnetObjectIdentifier WILD_DEVICE_IDENTIFIER = new BACnetObjectIdentifier(BACnetObjectTypes.device, WILDCARD_INSTANCE);

    @NotNull
    private final BACnetObjectIdentifier objectIdentifier;
    @NotNull
    private final BACnetPropertyIdentifier propertyIdentifier;
    @NotNull
    private final BACnetObjectIdentifier deviceIdentifier;

    /**
     * Not final, though it is assigned only in the constructor; an empty Optional means the
     * reference has no array index.
     */
    @NotNull
    private Optional<BACnetUnsigned> arrayIndex;

    /**
     * This constructor allows the client to omit the array index if it is not necessary.
     *
     * @param objectIdentifier the BACnet object identifier
     * @param propertyIdentifier a valid BACnet property identifier
     * @param deviceIdentifier the identifier of the device holding the object
     */
    public BACnetDeviceObjectPropertyReference(@NotNull BACnetObjectIdentifier objectIdentifier,
                                               @NotNull BACnetPropertyIdentifier propertyIdentifier,
                                               @NotNull BACnetObjectIdentifier deviceIdentifier) {
        this(objectIdentifier, propertyIdentifier, Optional.empty(), deviceIdentifier);
    }

    /**
     * Primary constructor; every other constructor delegates here.
     */
    public BACnetDeviceObjectPropertyReference(@NotNull BACnetObjectIdentifier objectIdentifier,
                                               @NotNull BACnetPropertyIdentifier propertyIdentifier,
                                               @NotNull Optional<BACnetUnsigned> arrayIndex,
                                               @NotNull BACnetObjectIdentifier deviceIdentifier) {
        this.objectIdentifier = objectIdentifier;
        this.propertyIdentifier = propertyIdentifier;
        this.deviceIdentifier = deviceIdentifier;
        this.arrayIndex = arrayIndex;
    }

    /**
     * This constructor is used to reference a single entry of an array property, on the wildcard device.
     *
     * @param objectIdentifier the BACnet object identifier
     * @param propertyIdentifier a valid BACnet property identifier
     * @param arrayIndex array index of the property
     */
    public BACnetDeviceObjectPropertyReference(@NotNull BACnetObjectIdentifier objectIdentifier,
                                               @NotNull BACnetPropertyIdentifier propertyIdentifier,
                                               @NotNull BACnetUnsigned arrayIndex) {
        this(objectIdentifier, propertyIdentifier, Optional.of(arrayIndex), WILD_DEVICE_IDENTIFIER);
    }

    /**
     * This constructor is used for array properties in which all entries of the array are referenced.
     *
     * @param objectIdentifier the BACnet object identifier
     * @param propertyIdentifier a valid BACnet property identifier
     */
    public BACnetDeviceObjectPropertyReference(@NotNull BACnetObjectIdentifier objectIdentifier,
                                               @NotNull BACnetPropertyIdentifier propertyIdentifier) {
        this(objectIdentifier, propertyIdentifier, Optional.empty(), WILD_DEVICE_IDENTIFIER);
    }

    @NotNull
    public BACnetObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    @NotNull
    public BACnetPropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    @NotNull
    public BACnetObjectIdentifier getDeviceIdentifier() {
        return deviceIdentifier;
    }

    @NotNull
    public Optional<BACnetUnsigned> getArrayIndex() {
        return arrayIndex;
    }

    @Override
    public String toString() {
        return "BACnetDeviceObjectPropertyReference{" +
                "objectIdentifier=" + objectIdentifier +
                ", propertyIdentifier=" + propertyIdentifier +
                ", arrayIndex=" + (arrayIndex.isPresent() ? arrayIndex.get() : -1) +
                ", deviceIdentifier=" + deviceIdentifier +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetDeviceObjectPropertyReference that = (BACnetDeviceObjectPropertyReference) o;

        // An absent index differs from any present index, so the same property with and without an
        // index compares unequal.
        if (!deviceIdentifier.equals(that.deviceIdentifier)) return false;
        if (!objectIdentifier.equals(that.objectIdentifier)) return false;
        if (!propertyIdentifier.equals(that.propertyIdentifier)) return false;
        if (!arrayIndex.equals(that.arrayIndex)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = objectIdentifier.hashCode();
        result = 31 * result + propertyIdentifier.hashCode();
        result = 31 * result + deviceIdentifier.hashCode();
        result = 31 * result + arrayIndex.hashCode();
        return result;
    }
}
