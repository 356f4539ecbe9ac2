/*
 * Describes access to an array-valued property and derives access to its parts from the same read
 * handler. element(i) wraps the definition's element(i) in an
 * IndexedArrayPropertyAccessSpecification. size() wraps the size definition in an
 * ArraySizePropertyAccessSpecification. forIndex maps a requested array index onto the whole
 * array, its size, or one element.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.api.object.BACnetArrayProperty;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.IndexPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.protocol.BACnetException;

import org.jetbrains.annotations.NotNull;

public class ArrayPropertyAccessSpecification<T extends BACnetAny>
        extends PropertyAccessSpecification<BACnetArray<T>>
        implements BACnetArrayProperty<T>
{
    public ArrayPropertyAccessSpecification(@NotNull ArrayPropertyDefinition<T> propertyDefinition,
                                            @NotNull ArrayPropertyReadHandler<T> reader)
    {
        super(propertyDefinition, reader);
    }

    @Override
    public PropertyAccessSpecification<T> element(int index)
    {
        // Both casts depend on the types this class's constructor requires: an
        // ArrayPropertyDefinition for the definition and an ArrayPropertyReadHandler for the
        // reader.
        IndexPropertyDefinition<T> elementDefinition = ((ArrayPropertyDefinition<T>)getDefinition()).element(index);
        return new IndexedArrayPropertyAccessSpecification<>(elementDefinition, (ArrayPropertyReadHandler<T>)reader);
    }

    @Override
    public PropertyAccessSpecification<BACnetUnsigned> size()
    {
        PropertyDefinition<BACnetUnsigned> elementDefinition = ((ArrayPropertyDefinition)getDefinition()).size();
        // The size view gets the same array reader, which its own constructor wraps so that reads
        // call readSize.
        return new ArraySizePropertyAccessSpecification(elementDefinition, (ArrayPropertyReadHandler<T>)reader);
    }

    @Override
    public PropertyAccessSpecification<? extends BACnetAny> forIndex(int index) throws BACnetException
    {
        // -1 returns this whole-array specification and 0 returns the size view. Every other
        // value, including other negatives, goes to element; for example, forIndex(3) returns
        // element(3).
        if (index == -1)
            return this;
        else if (index == 0)
            return size();
        else
            return element(index);
    }

    @Override
    public boolean isArrayType()
    {
        return true;
    }

    @Override
    public boolean isListType()
    {
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        // The other object must also be an array specification before the base comparison runs, so
        // a size or plain specification built from equal state is not equal to it.
        return o instanceof ArrayPropertyAccessSpecification && super.equals(o);
    }

    @Override
    public String toString()
    {
        return "Array" + super.toString();
    }
}
