/*
 * Writable form of the array-size property. It keeps the array's write handler alongside the
 * read-only size base and turns size writes into writeSize calls on that handler. The hosted
 * property and the exposed write handler both route through this spec's write, so each of these
 * write paths ends at writeSize rather than at a whole-array write.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.addonsupport.bacnet.impl.property.BACnetHostedProperty;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class WritableArraySizePropertyAccessSpecification extends ArraySizePropertyAccessSpecification {
    protected final ArrayPropertyWriteHandler<?> writer;

    /**
     * Receives the same reader and writer as the owning array spec, so the size and the contents
     * share one handler pair.
     */
    WritableArraySizePropertyAccessSpecification(@NotNull PropertyDefinition<BACnetUnsigned> propertyDefinition, @NotNull ArrayPropertyReadHandler<?> reader, ArrayPropertyWriteHandler<?> writer) {
        super(propertyDefinition, reader);
        this.writer = writer;
    }

    @Override
    public BACnetHostedProperty<? extends BACnetAny> getHostedProperty(HostContext hostContext) {
        return new BACnetHostedProperty<>(hostContext, this::read, adapt(this::write));
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public void write(@NotNull BACnetUnsigned value) throws BACnetException {
        // The value is passed on unchanged as the new size: writing 5 asks the handler to make the
        // array five elements long.
        writer.writeSize(value);
    }

    @Override
    public Optional<PropertyWriteHandler<BACnetUnsigned>> getWriteHandler() {
        // Routes through this spec's write, so a size value reaches writeSize on the array writer.
        return Optional.of(this::write);
    }

    @Override
    public boolean equals(Object o) {
        // Adds a subclass check to the base equality, so a read-only size spec with the same
        // definition is not treated as equal here.
        return (o instanceof WritableArraySizePropertyAccessSpecification && super.equals(o));
    }

    @Override
    public String toString() {
        return "Writable" + super.toString();
    }

}
