/*
 * Gives access to an array's size as a BACnetUnsigned property. The constructor wraps the array
 * read handler in an adapter whose read calls readSize, so the base class sees an ordinary
 * single-value handler. getReadHandler unwraps that adapter and returns the underlying array
 * handler.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetProperty;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

public class ArraySizePropertyAccessSpecification extends PropertyAccessSpecification<BACnetUnsigned> implements BACnetProperty<BACnetUnsigned>
{
    ArraySizePropertyAccessSpecification(@NotNull PropertyDefinition<BACnetUnsigned> propertyDefinition,
                                         @NotNull ArrayPropertyReadHandler<?> reader)
    {
        super(propertyDefinition, adapt(reader));
    }

    @Override
    public PropertyReadHandler<BACnetUnsigned> getReadHandler()
    {
        // This works only while reader is still the adapter set in the constructor. The
        // intermediate raw cast lets the compiler accept converting ArrayPropertyReadHandler<?>
        // across generics, and the actual type is checked at run time.
        return (PropertyReadHandler<BACnetUnsigned>)(PropertyReadHandler)((ArraySizePropertyReadHandlerAdapter)reader).getArrayReadHandler();
    }

    private static PropertyReadHandler<BACnetUnsigned> adapt(ArrayPropertyReadHandler<?> reader)
    {
        return new ArraySizePropertyReadHandlerAdapter(reader);
    }

    /**
     * Adapts the size query of an array handler to the single-value read interface. It keeps the
     * original handler so getReadHandler can recover it.
     */
    private static class ArraySizePropertyReadHandlerAdapter implements PropertyReadHandler<BACnetUnsigned>
    {

        private final ArrayPropertyReadHandler<?> arrayReadHandler;

        public ArraySizePropertyReadHandlerAdapter(ArrayPropertyReadHandler<?> arrayReadHandler)
        {
            this.arrayReadHandler = arrayReadHandler;
        }

        @Override
        public BACnetUnsigned read() throws BACnetException
        {
            return arrayReadHandler.readSize();
        }

        public ArrayPropertyReadHandler<?> getArrayReadHandler()
        {
            return arrayReadHandler;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // The other object must also be a size specification, so an array or element specification
        // with the same base state is not equal to it.
        return o instanceof ArraySizePropertyAccessSpecification && super.equals(o);
    }

    @Override
    public String toString()
    {
        return "ArraySize" + super.toString();
    }
}
