/*
 * Describes one property of a hosted object as a definition plus a read handler, and is the
 * read-only base from which the writable, array and commandable variants are built. The create
 * factory picks the concrete class from whether a writer is supplied and whether the definition is
 * an array definition; createCommandable always yields the commandable writable variant. In this
 * base every write and relinquish is refused with a write-access-denied error, and forIndex
 * accepts only the no-index value. Identifier, name and type are all read from the definition, and
 * the definition alone decides equality and hash code.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetProperty;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.CommandablePropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.addonsupport.bacnet.impl.property.BACnetHostedProperty;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyAccessSpecification<T extends BACnetAny> implements BACnetProperty<T> {
    private final PropertyDefinition<T>  propertyDefinition;
    protected final PropertyReadHandler<T> reader;

    PropertyAccessSpecification(@NotNull PropertyDefinition<T> propertyDefinition, @NotNull PropertyReadHandler<T> reader) {
        this.propertyDefinition = propertyDefinition;
        this.reader = reader;
    }

    /**
     * There are four outcomes. With no writer, an array definition gives a read-only array spec
     * and any other definition gives this class. With a writer, an array definition gives a
     * writable array spec and any other definition gives a non-commandable writable spec. For
     * arrays the reader and writer must be the array handler types, since they are cast without
     * checks and a mismatch ends in a ClassCastException.
     */
    public static <T extends BACnetAny> PropertyAccessSpecification<T> create(@NotNull PropertyDefinition<T> propertyDefinition, @NotNull PropertyReadHandler<T> reader, @Nullable PropertyWriteHandler<T> writer) {
        if (writer == null) {
            if (propertyDefinition instanceof ArrayPropertyDefinition) {
                return new ArrayPropertyAccessSpecification<>((ArrayPropertyDefinition) propertyDefinition, (ArrayPropertyReadHandler) reader);
            } else {
                return new PropertyAccessSpecification<>(propertyDefinition, reader);
            }
        } else {
            if (propertyDefinition instanceof ArrayPropertyDefinition) {
                ArrayPropertyDefinition arrayDefinition = (ArrayPropertyDefinition) propertyDefinition;
                ArrayPropertyReadHandler arrayReader = (ArrayPropertyReadHandler) reader;
                ArrayPropertyWriteHandler arrayWriter = (ArrayPropertyWriteHandler) writer;

                return new WritableArrayPropertyAccessSpecification<>(arrayDefinition, arrayReader, arrayWriter);
            } else {
                // The plain writer is wrapped so the writable spec can hold a commandable handler;
                // createCommandable passes true to this same constructor, so the flag is what
                // separates the two.
                return new WritablePropertyAccessSpecification<>(propertyDefinition, reader, adapt(writer), false);
            }
        }
    }

    public static <T extends BACnetAny> PropertyAccessSpecification<T> createCommandable(@NotNull PropertyDefinition<T> propertyDefinition, @NotNull PropertyReadHandler<T> reader,  @Nullable CommandablePropertyWriteHandler<T> writer) {
        return new WritablePropertyAccessSpecification<>(propertyDefinition, reader, writer, true);
    }

    /**
     * The returned handler drops the priority on write and refuses relinquish, so a plain writer
     * can sit where a commandable one is expected.
     */
    public static <T extends BACnetAny> CommandablePropertyWriteHandler<T> adapt(@NotNull PropertyWriteHandler<T> writeHandler) {
        return new CommandablePropertyWriteHandlerAdapter<>(writeHandler);
    }

    /**
     * Only the reader is handed to the hosted property, with null as the write side, whereas the
     * writable subclasses pass an adapted write method.
     */
    public BACnetHostedProperty<? extends BACnetAny> getHostedProperty(HostContext hostContext) {
        return new BACnetHostedProperty<>(hostContext, reader, null);
    }

    @Override
    public boolean isCommandable() {
        return false;
    }

    @Override
    @NotNull
    public PropertyIdentifier getIdentifier() {
        return propertyDefinition.getIdentifier();
    }

    @Override
    public int getId() {
        return propertyDefinition.getIdentifier().getId();
    }

    @Override
    @NotNull
    public String getName() {
        return propertyDefinition.getIdentifier().getName();
    }

    @Override
    public PropertyType<T> getType() {
        return propertyDefinition.getType();
    }

    @Override
    public PropertyDefinition<T> getDefinition() {
        return propertyDefinition;
    }

    @Override
    @NotNull
    public T read() throws BACnetException {
        return reader.read();
    }

    public boolean isWritable() {
        return false;
    }

    @Override
    public void write(@NotNull T value) throws BACnetException {
        // The one-argument form funnels into the two-argument form with priority -1, so in this
        // class it throws the same write-access-denied error.
        write(value, -1);
    }

    @Override
    public void write(@NotNull T value, int priority) throws BACnetException {
        throw new BACnetException(ErrorClasses.property, ErrorCodes.writeAccessDenied, "Property is not externally writable.");
    }

    @Override
    public void relinquish(int priority) throws BACnetException {
        throw new BACnetException(ErrorClasses.property, ErrorCodes.writeAccessDenied, "Property is not externally writable.");
    }

    /**
     * Index -1 is the only value accepted here, and it returns this spec unchanged; any other
     * index is rejected because a non-array property has no elements. This throws the
     * protocol-layer BACnetException, not the addon one used by write.
     */
    public PropertyAccessSpecification<? extends BACnetAny> forIndex(int index) throws com.callazo.green.comm.bacnet.protocol.BACnetException {
        if (index == -1) {
            return this;
        }

        // only array properties accept an index
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "Array index specified but property is not an array");
    }

    @Override
    public PropertyReadHandler<T> getReadHandler() {
        return reader;
    }

    /**
     * Both handler getters are empty here because this class holds no writer.
     */
    @Override
    public Optional<PropertyWriteHandler<T>> getWriteHandler() {
        return Optional.empty();
    }

    @Override
    public Optional<CommandablePropertyWriteHandler<T>> getCommandableWriteHandler() {
        return Optional.empty();
    }

    /**
     * Lets a plain write handler serve as a commandable one. Writes pass the value through without
     * the priority, and relinquish always fails because a plain handler has no way to release a
     * priority.
     */
    protected static class CommandablePropertyWriteHandlerAdapter<T extends BACnetAny> implements CommandablePropertyWriteHandler<T> {
        private final PropertyWriteHandler<T> writeHandler;

        public CommandablePropertyWriteHandlerAdapter(PropertyWriteHandler<T> writeHandler) {
            this.writeHandler = writeHandler;
        }

        @Override
        public void write(@NotNull T value, int priority) throws BACnetException {
            // The priority is discarded: write(v, 8) and write(v, 16) both become
            // writeHandler.write(v).
            writeHandler.write(value);
        }

        @Override
        public void relinquish(int priority) throws BACnetException {
            throw new BACnetException(ErrorClasses.property, ErrorCodes.other, "Cannot relinquish non-commandable property");
        }

        public PropertyWriteHandler<T> getWriteHandler() {
            return writeHandler;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PropertyAccessSpecification)) return false;
        PropertyAccessSpecification<?> that = (PropertyAccessSpecification<?>) o;

        // Only the definition is compared, not the reader, so two specs for the same definition
        // with different readers are equal; hashCode follows the same rule.
        return propertyDefinition.equals(that.propertyDefinition);
    }

    @Override
    public int hashCode() {
        return propertyDefinition.hashCode();
    }

    @Override
    public String toString() {
        return "PropertyAccessSpecification{" +
                "propertyDefinition=" + propertyDefinition +
                ", isCommandable=false" +
                '}';
    }
}
