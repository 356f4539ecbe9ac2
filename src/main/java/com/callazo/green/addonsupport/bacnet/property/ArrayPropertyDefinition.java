package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.property.ArrayPropertyType;

import org.jetbrains.annotations.NotNull;

/**
 * An object which describes the array that is to be read from or written to in a BACnet
 * object. This class is intended to be used in conjunction with {@link com.callazo.green.addonsupport.bacnet.Property}
 * to read and write array values.
 * <p>
 * These objects can only be created via a {@link BACnetPropertyTypes#createArrayDefinition(PropertyType, PropertyIdentifier)}.
 * <p>
 * For a more complete introduction to using {@link PropertyDefinition}s, {@link com.callazo.green.addonsupport.bacnet.Property}s,
 * and {@link com.callazo.green.addonsupport.bacnet.PropertyValue}s, see the class
 * {@link com.callazo.green.addonsupport.bacnet.property} documentation.
 *
 * @param <P> The type of array that will be read from or written to.
 * @see PropertyDefinition
 * @see ListPropertyDefinition
 * @see BACnetPropertyTypes#createArrayDefinition(PropertyType, PropertyIdentifier)
 */
public class ArrayPropertyDefinition<P extends BACnetAny> extends PropertyDefinition<BACnetArray<P>> {

    /**
     * Package-private so that definitions come only from
     * BACnetPropertyTypes.createArrayDefinition, which wraps the element type with arrayOf. The
     * cast in element() depends on that, so a new public path here must also pass an array type.
     */
    ArrayPropertyDefinition(@NotNull PropertyType<BACnetArray<P>> BACnetArrayPropertyType, @NotNull PropertyIdentifier propId) {
        super(BACnetArrayPropertyType, propId);
    }

    /**
     * Return a definition for array element at the index specified.
     *
     * @param index The index of which element this PropertyDefinition refers to
     * @return The PropertyDefinition
     */
    public IndexPropertyDefinition<P> element(int index) {
        // Holds only when getType() is the array type built by arrayOf. Any other PropertyType
        // here would throw ClassCastException.
        PropertyType<P> valueType = ((ArrayPropertyType<P>) getType()).getBaseType();

        // The index is not checked here. In BACnet, array elements start at 1 and index 0 holds
        // the length, so element(0) gives a definition typed as P for what is really the size. Use
        // size() for that. A negative or out-of-range index is only rejected, if at all, once the
        // request reaches the device.
        return new IndexPropertyDefinition<>(valueType, getIdentifier(), index);
    }

    /**
     * Return a definition of the {@link BACnetUnsigned} array size, which is read
     * from index 0 of the array.
     *
     * @return The {@link PropertyDefinition} that refers to the array size
     */
    public PropertyDefinition<BACnetUnsigned> size() {
        // Typed as unsigned, not P, because BACnet puts the array length at index 0 whatever the
        // element type is. For an array of three reals, size() reads 3 as a BACnetUnsigned.
        return new IndexPropertyDefinition<>(BACnetPropertyTypes.unsigned, getIdentifier(), 0);
    }
}
