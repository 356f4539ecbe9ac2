package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the BACnetObjectIdentifier production which encapsulates the representation of an element
 * referenceable over the BACnet protocol. More info:
 * <pre>{@code BACnetObjectIdentifier ::= [APPLICATION 12] BIT STRING (SIZE (32)) }</pre>.
 * <p>
 * In other words, this object is expected to hold an object identifier, a 32-length (bit)
 * string-formatted, serialised identifier with the following form: <code>object-type:instance</code>.
 *
 * <p>Additional note:</p>
 * <ul>
 * <li>object-type is a 10-bit value, of range 0 .. 1023 (inclusive)</li>
 * <li>instance is of range 0 .. 4194303 (inclusive), a 22-bit (un)signed integer value.</li>
 * <li>instance 4194303 is the wildcard, reported as <code>-1</code></li>
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
public final class BACnetObjectIdentifier implements BACnetAny {

    /**
     * 2^22 - 1, the largest value that fits in the 22-bit instance field. It is also the wildcard
     * value.
     */
    private static final int MAX_INSTANCE_ALLOWED = 4194303;
    private final int objectId;

    /** Creates this object, via an already "serialised" object identifier */
    public BACnetObjectIdentifier(int objectId) {
        // The int is stored unchecked, so any bit pattern is accepted.
        this.objectId = objectId;
    }

    /** Creates this object, via a type number and an instance */
    public BACnetObjectIdentifier(short type, int instance) {
        // an out-of-range instance number is replaced by the wildcard instance 4194303
        this(((int) type) << 22 | ((instance <= MAX_INSTANCE_ALLOWED && instance >= 0) ?
                instance :
                WILDCARD_INSTANCE));

        // Only numbers that are too large are reported; negative instances are replaced silently.
        if (instance > MAX_INSTANCE_ALLOWED)
            System.out.println("Invalid instance number provided for object type: " + type +
                    ". Using " + WILDCARD_INSTANCE + " instead. Instance given was: " + instance);
    }

    /** Creates this object, by reading a value from the static enum provided */
    public BACnetObjectIdentifier(@NotNull ObjectType type, int instance) {
        this(type.getNumber(), instance);
    }

    /** Gets the ObjectType as a class-based enumeration. See {@link ObjectType} for more info */
    @NotNull
    public ObjectType getType() throws IllegalArgumentException {
        ObjectType type = BACnetObjectTypes.lookup(getTypeNumber());

        if (type == null) { // placeholder object for an unrecognised type number
            // A new anonymous object is created on each call for an unknown type number, so
            // results cannot be compared by identity.
            return new ObjectType() {
                @Override
                public short getNumber() {
                    return BACnetObjectIdentifier.this.getTypeNumber();
                }

                @NotNull
                @Override
                public String getName() {
                    return "UNKNOWN:" + BACnetObjectIdentifier.this.getTypeNumber();
                }

                @NotNull
                @Override
                public String getShortName() {
                    return "U" + BACnetObjectIdentifier.this.getTypeNumber();
                }
            };
        }

        return type;
    }

    /** Gets the primitive (numbered) type of the given object identifier */
    public short getTypeNumber() {
        return (short) getObjectType(objectId);
    }

    private static int getObjectType(int objectId) {
        // Masks to 10 bits so that sign extension from the arithmetic shift cannot leak in.
        return (objectId >> 22) & ((1 << 10) - 1);
    }

    /**
     * Gets the numeric value of instance. Note: if it is set to wildcard, it is converted into <code>-1</code>.
     */
    public int getInstance() {
        return getObjidInstance(objectId);
    }

    private static final int WILDCARD_INSTANCE = 4194303;

    private static int getObjidInstance(int objid) {
        int rval = objid & ((1 << 22) - 1);
        // Because the wildcard reads back as -1, a round trip through the (type, instance)
        // constructor turns -1 into the wildcard again.
        return (rval == WILDCARD_INSTANCE) ? -1 : rval;
    }

    /** Gets the integer value of the object identifier */
    public int getObjectId() {
        return objectId;
    }

    /** Gets the same as {@link #getObjectId()}, except as a string */
    public String getObjectIdAsString() {
        return intToString(getObjectId());
    }

    private static String intToString(int objid) {
        int type = getObjectType(objid);
        int instance = getObjidInstance(objid);

        // getObjidInstance has already mapped the wildcard to -1, so this check never matches.
        if (instance == MAX_INSTANCE_ALLOWED) instance = -1;

        return "" + type + ':' + instance;
    }

    @Override
    public String toString() {
        return "BACnetObjectIdentifier{" +
                "objid=" + objectId +
                ",type=" + getTypeNumber() +
                ",instance=" + getInstance() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && objectId == ((BACnetObjectIdentifier) o).objectId;
    }

    @Override
    public int hashCode() {
        return objectId;
    }
}
