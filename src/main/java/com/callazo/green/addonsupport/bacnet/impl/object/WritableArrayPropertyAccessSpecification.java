/*
 * Array property spec that adds an array write handler to the read-only array base. Whole-array
 * writes go straight to the writer. The element and size views it hands out are writable variants
 * that share the same reader and writer, so a write to one element or to the size reaches the same
 * handler as a whole-array write. The hosted form wraps this spec's own read and write methods,
 * and the write goes through adapt, so the priority is ignored.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.addonsupport.bacnet.impl.property.BACnetHostedProperty;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.IndexPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class WritableArrayPropertyAccessSpecification<T extends BACnetAny> extends ArrayPropertyAccessSpecification<T> {
    private final ArrayPropertyWriteHandler<T> writer;

    public WritableArrayPropertyAccessSpecification(@NotNull ArrayPropertyDefinition<T> propertyDefinition,
                                                    @NotNull ArrayPropertyReadHandler<T> reader,
                                                    @NotNull ArrayPropertyWriteHandler<T> writer) {
        super(propertyDefinition, reader);
        this.writer = writer;
    }

    @Override
    public BACnetHostedProperty<? extends BACnetAny> getHostedProperty(HostContext hostContext) {
        // The method references route hosted reads and writes through this spec rather than the
        // raw handlers; adapt drops the write priority and makes relinquish fail.
        return new BACnetHostedProperty<>(hostContext, this::read, adapt(this::write));
    }

    @Override
    public PropertyAccessSpecification<T> element(int index) {
        // element(3), for example, builds a definition for index 3 and a writable element spec
        // over the same reader and writer.
        IndexPropertyDefinition<T> elementDefinition = ((ArrayPropertyDefinition) getDefinition()).element(index);
        return new WritableIndexedArrayPropertyAccessSpecification<>(elementDefinition, (ArrayPropertyReadHandler) reader, writer);
    }

    @Override
    public PropertyAccessSpecification<BACnetUnsigned> size() {
        PropertyDefinition<BACnetUnsigned> elementDefinition = ((ArrayPropertyDefinition) getDefinition()).size();
        // The size gets its own spec, so writing a BACnetUnsigned to it reaches writeSize on this
        // same writer.
        return new WritableArraySizePropertyAccessSpecification(elementDefinition, (ArrayPropertyReadHandler) reader, writer);
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public void write(@NotNull BACnetArray<T> value) throws BACnetException {
        writer.write(value);
    }

    @Override
    public Optional<PropertyWriteHandler<BACnetArray<T>>> getWriteHandler() {
        // The array writer itself is returned, typed as a write handler for whole arrays.
        return Optional.of(writer);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof WritableArrayPropertyAccessSpecification && super.equals(o));
    }

    @Override
    public String toString() {
        return "WritableArray" + super.toString();
    }
}
