package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;

import org.jetbrains.annotations.NotNull;

/**
 * Describes the BACnetObjectType enumeration type, holding the primitive object type number,
 * which can be resolved into an {@link ObjectType} via {@link BACnetObjectTypes}.
 */
public final class BACnetObjectType implements BACnetAny {

    private final short type;

    /** Creates the object with a given primitive type number */
    public BACnetObjectType(short type) {
        // Any short is accepted, even one with no known ObjectType.
        this.type = type;
    }

    /** Creates the object from class-based enum type */
    public BACnetObjectType(@NotNull ObjectType type) {
        this(type.getNumber());
    }

    /** Resolves the type of this object in class-based enum form */
    @NotNull
    public ObjectType getType() throws IllegalArgumentException {
        // Unlike BACnetObjectIdentifier.getType(), this method throws for unknown numbers instead
        // of returning a placeholder.
        ObjectType typeObj = BACnetObjectTypes.lookup(type);

        if (typeObj == null)
            throw new IllegalArgumentException("None of the BACnetObjectTypes have number " + type);

        return typeObj;
    }

    /** Gets the primitive type value of this object */
    public short getTypeNumber() {
        return type;
    }

    @Override
    public String toString() {
        return "BACnetObjectType{" +
                "type=" + type +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && type == ((BACnetObjectType) o).type;
    }

    @Override
    public int hashCode() {
        return type;
    }
}
