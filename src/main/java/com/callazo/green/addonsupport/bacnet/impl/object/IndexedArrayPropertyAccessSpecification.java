/*
 * Exposes one element of an array property as its own read-only property. The constructor wraps
 * the array reader in an adapter whose read() calls the array reader with the index held by the
 * element's definition, so callers read that single element through the ordinary
 * PropertyReadHandler interface. getReadHandler unwraps the adapter to return the original array
 * reader. equals and toString build on the base class, and equals also requires the same subclass.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetProperty;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.property.IndexPropertyDefinition;

import org.jetbrains.annotations.NotNull;

public class IndexedArrayPropertyAccessSpecification<T extends BACnetAny> extends PropertyAccessSpecification<T> implements BACnetProperty<T> {
    IndexedArrayPropertyAccessSpecification(@NotNull IndexPropertyDefinition<T> propertyDefinition, @NotNull ArrayPropertyReadHandler<T> reader) {
        super(propertyDefinition, adapt(propertyDefinition, reader));
    }

    private static <T extends BACnetAny> PropertyReadHandler<T> adapt(IndexPropertyDefinition<T> propertyDefinition, ArrayPropertyReadHandler<T> reader) {
        return new IndexedArrayPropertyReadHandlerAdapter<>(propertyDefinition, reader);
    }

    private static class IndexedArrayPropertyReadHandlerAdapter<T extends BACnetAny> implements PropertyReadHandler<T> {
        private final IndexPropertyDefinition<T> propertyDefinition;
        private final ArrayPropertyReadHandler<T> readHandler;

        public IndexedArrayPropertyReadHandlerAdapter(IndexPropertyDefinition<T> propertyDefinition, ArrayPropertyReadHandler<T> readHandler) {
            this.propertyDefinition = propertyDefinition;
            this.readHandler = readHandler;
        }

        @Override
        public T read() throws BACnetException {
            // The index comes from the definition fixed at construction, so every read through
            // this handler addresses the same element.
            return readHandler.read(propertyDefinition.getIndex());
        }

        public ArrayPropertyReadHandler<T> getReadHandler() {
            return readHandler;
        }
    }

    @Override
    public PropertyReadHandler<T> getReadHandler() {
        // The cast holds because the constructor always installs an
        // IndexedArrayPropertyReadHandlerAdapter as the reader; callers get back the underlying
        // array reader, not the adapter.
        return ((IndexedArrayPropertyReadHandlerAdapter) reader).getReadHandler();
    }

    @Override
    public boolean equals(Object o) {
        // Equality still rests only on the property definition in the base class, but here an
        // object of another PropertyAccessSpecification type with the same definition is not
        // treated as equal.
        return (o instanceof IndexedArrayPropertyAccessSpecification && super.equals(o));
    }

    @Override
    public String toString() {
        return "IndexedArray" + super.toString();
    }
}
