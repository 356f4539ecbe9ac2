package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the BACnetObjectPropertyReference production from the BACnet specification.
 * Achieves this by providing two mandatory {@linkplain BACnetAny serialisable} data types
 * and an optional {@linkplain BACnetUnsigned unsigned integer}.
 *
 * <p>From the specification:
 * BACnetObjectPropertyReference ::= SEQUENCE {
 * object-identifier       [0] BACnetObjectIdentifier,
 * property-identifier     [1] BACnetPropertyIdentifier,
 * property-array-index    [2] Unsigned OPTIONAL
 * }
 * </p>
 */
public class BACnetObjectPropertyReference implements BACnetAny {

    @NotNull
    private final BACnetObjectIdentifier objectIdentifier;
    @NotNull
    private final BACnetPropertyIdentifier propertyIdentifier;
    /**
     * Null means the optional property-array-index is absent.
     */
    private final BACnetUnsigned propertyArrayIndex;

    /** Constructs a new BACnetObjectPropertyReference with the two given elements */
    public BACnetObjectPropertyReference(@NotNull BACnetObjectIdentifier objId, @NotNull BACnetPropertyIdentifier propId) {
        // Delegates with a null index, so hasPropertyArrayIndex() is false.
        this(objId, propId, null);
    }

    /**
     * Constructs a new BACnetObjectPropertyReference with the two given elements and an integer to represent
     * the <code>property-array-index</code> optional unsigned
     */
    public BACnetObjectPropertyReference(@NotNull BACnetObjectIdentifier objId, @NotNull BACnetPropertyIdentifier propId,
                                         BACnetUnsigned propertyArrayIndex) {
        this.objectIdentifier = objId;
        this.propertyIdentifier = propId;
        this.propertyArrayIndex = propertyArrayIndex;
    }

    /** Check if the property-array-index property was set */
    public boolean hasPropertyArrayIndex() {
        return propertyArrayIndex != null;
    }

    /** Gets the property of the object identifier */
    @NotNull
    public BACnetObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    /** Gets the mandatory identifier property value */
    @NotNull
    public BACnetPropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    /**
     * Gets the property-array-index property, which may be null. Call {@link #hasPropertyArrayIndex()}
     * to determine if it was set
     */
    public BACnetUnsigned getPropertyArrayIndex() {
        return propertyArrayIndex;
    }

    @Override
    public String toString() {
        return "BACnetObjectPropertyReference{" +
                "objectIdentifier=" + objectIdentifier +
                ", propertyIdentifier=" + propertyIdentifier +
                (hasPropertyArrayIndex() ? (", propertyArrayIndex=" + propertyArrayIndex) : "") +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetObjectPropertyReference that = (BACnetObjectPropertyReference) o;
        // first check identifier and property; mandatory fields
        if (!objectIdentifier.equals(that.objectIdentifier)) return false;
        if (!propertyIdentifier.equals(that.propertyIdentifier)) return false;
        // now check the case where both have values as per usual
        if (hasPropertyArrayIndex() && that.hasPropertyArrayIndex() && !propertyArrayIndex.equals(that.propertyArrayIndex))
            return false;
        // catch any corner case description, namely:
        // + null vs non-null
        // + non-null vs null
        if (hasPropertyArrayIndex() && !that.hasPropertyArrayIndex()) return false;
        else if (!hasPropertyArrayIndex() && that.hasPropertyArrayIndex()) return false;
        // else objects are equal
        return true;
    }

    @Override
    public int hashCode() {
        int result = objectIdentifier.hashCode();
        result = 31 * result + propertyIdentifier.hashCode();
        // An absent index adds nothing to the hash, which keeps it consistent with equals.
        result = hasPropertyArrayIndex() ? (31 * result + propertyArrayIndex.hashCode()) : result;
        return result;
    }
}
