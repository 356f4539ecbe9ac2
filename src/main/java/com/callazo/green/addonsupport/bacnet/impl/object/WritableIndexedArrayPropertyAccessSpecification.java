/*
 * Describes one element of an array property that the host can both read and write. Reads use the
 * reader handed to the superclass, and writes go to an ArrayPropertyWriteHandler together with the
 * index fixed in the property definition. getHostedProperty and getWriteHandler both route writes
 * through the same write method, so a value written either way reaches the writer with that index.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.addonsupport.bacnet.impl.property.BACnetHostedProperty;
import com.callazo.green.addonsupport.bacnet.property.IndexPropertyDefinition;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class WritableIndexedArrayPropertyAccessSpecification<T extends BACnetAny>
        extends IndexedArrayPropertyAccessSpecification<T> {
    /**
     * Receives every write for this element; the constructor takes it as non-null and, being
     * final, it is never replaced.
     */
    protected final ArrayPropertyWriteHandler<T> writer;

    WritableIndexedArrayPropertyAccessSpecification(@NotNull IndexPropertyDefinition<T> propertyDefinition,
                                                    @NotNull ArrayPropertyReadHandler<T> reader,
                                                    @NotNull ArrayPropertyWriteHandler<T> writer) {
        super(propertyDefinition, reader);
        this.writer = writer;
    }

    @Override
    public BACnetHostedProperty<? extends BACnetAny> getHostedProperty(HostContext hostContext) {
        // The write method reference goes through the inherited adapt before it is handed to the
        // hosted property, while reads use this object's read directly.
        return new BACnetHostedProperty<>(hostContext, this::read, adapt(this::write));
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public void write(@NotNull T value) throws BACnetException {
        // The caller supplies only the value; the index always comes from the definition, so every
        // write targets the same array element.
        writer.write(value, getDefinition().getIndex());
    }

    @Override
    public Optional<PropertyWriteHandler<T>> getWriteHandler() {
        return Optional.of(this::write);
    }

    @Override
    public boolean equals(Object o) {
        // From this side, a read-only IndexedArrayPropertyAccessSpecification is never equal, even
        // with matching fields, because the instanceof check fails first.
        return (o instanceof WritableIndexedArrayPropertyAccessSpecification) && super.equals(o);
    }

    @Override
    public String toString() {
        return "Writable" + super.toString();
    }
}
