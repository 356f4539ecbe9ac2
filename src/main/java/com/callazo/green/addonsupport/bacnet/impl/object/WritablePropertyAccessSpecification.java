/*
 * Access specification for a single-valued property whose writability depends on whether a write
 * handler was supplied. A null writer makes it read-only, and write, relinquish and isWritable all
 * key off that null check. The writer is handed unchanged to the hosted property, and the two
 * handler getters expose it in one of two shapes, depending on whether it is a
 * CommandablePropertyWriteHandlerAdapter.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.property.CommandablePropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.addonsupport.bacnet.impl.property.BACnetHostedProperty;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WritablePropertyAccessSpecification<T extends BACnetAny> extends PropertyAccessSpecification<T> {
    /**
     * May be null; when present it receives both priority writes and relinquishes.
     */
    private final CommandablePropertyWriteHandler<T> writer;
    /**
     * Stored as given and not tied to the writer, so a property can report commandable while
     * isWritable is false.
     */
    private final boolean isCommandable;

    WritablePropertyAccessSpecification(@NotNull PropertyDefinition<T> propertyDefinition,
                                               @NotNull PropertyReadHandler<T> reader,
                                               @Nullable CommandablePropertyWriteHandler<T> writer,
                                               boolean isCommandable) {
        super(propertyDefinition, reader);
        this.writer = writer;
        this.isCommandable = isCommandable;
    }

    @Override
    public BACnetHostedProperty<? extends BACnetAny> getHostedProperty(HostContext hostContext) {
        // The writer is passed as is, including null when the property is read-only.
        return new BACnetHostedProperty<>(hostContext,reader,writer);
    }

    /**
     * Returns true if the Commandable attribute is set to true for this property.
     * @return true if this property is commandable
     */
    @Override
    public boolean isCommandable() {
        return isCommandable;
    }

    /**
     * Returns true if this property is writable.
     * @return true if this property is writable
     */
    @Override
    public boolean isWritable() {
        return writer != null;
    }

    @Override
    public void write(@NotNull T value, int priority) throws BACnetException {
        if (writer != null) {
            writer.write(value, priority);
            return;
        }

        // Reached only when there is no writer; callers get a property-class writeAccessDenied
        // error rather than a silent no-op.
        throw new BACnetException(ErrorClasses.property, ErrorCodes.writeAccessDenied, "Property is not externally writable.");
    }

    @Override
    public void relinquish(int priority) throws BACnetException {
        if (writer != null) {
            writer.relinquish(priority);
            return;
        }

        // Relinquishing on a read-only property fails the same way as writing to one.
        throw new BACnetException(ErrorClasses.property, ErrorCodes.writeAccessDenied, "Property is not externally writable.");
    }

    @Override
    public Optional<PropertyWriteHandler<T>> getWriteHandler() {
        if (writer != null && (writer instanceof CommandablePropertyWriteHandlerAdapter)) {
            // An adapter wraps a plain PropertyWriteHandler, so the wrapped handler is returned
            // here instead of the adapter itself.
            return Optional.of(((CommandablePropertyWriteHandlerAdapter<T>)writer).getWriteHandler());
        }

        return Optional.empty();
    }

    @Override
    public Optional<CommandablePropertyWriteHandler<T>> getCommandableWriteHandler() {
        // Complements getWriteHandler: a non-null writer is exposed by exactly one of the two
        // getters, adapters through getWriteHandler and any other commandable handler here; with a
        // null writer both are empty.
        if (writer != null && !(writer instanceof CommandablePropertyWriteHandlerAdapter)) {
            return Optional.of(writer);
        }

        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof WritablePropertyAccessSpecification<?>) && super.equals(o);
    }

    @Override
    public String toString() {
        return "Writable" + super.toString();
    }
}
