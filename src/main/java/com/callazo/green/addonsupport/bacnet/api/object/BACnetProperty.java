package com.callazo.green.addonsupport.bacnet.api.object;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.property.CommandablePropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.impl.property.ArrayPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.ListPropertyType;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;

import java.util.Optional;

/**
 * T is the BACnet data type carried by the property. read calls the registered read handler each
 * time, so the value can differ between calls. The two-argument write and relinquish take a
 * priority level and go through the commandable write handler. getCommandableWriteHandler is empty
 * for a property that is not commandable, and getWriteHandler is empty when no plain write handler
 * was registered.
 */
public interface BACnetProperty<T extends BACnetAny> {
    /**
     * Returns the identifier of this property
     * @return identifier
     */
    PropertyIdentifier getIdentifier();

    /**
     * Returns the numeric id of this property
     * @return id
     */
    int getId();


    /**
     * Returns name of this property
     * @return name
     */
    String getName();

    /**
     * Returns the type of this property
     * @return the type
     */
    PropertyType<T> getType();

    /**
     * Returns the definition of this property
     * @return definition
     */
    PropertyDefinition<T> getDefinition();

    /**
     * Executes readHandler for this property
     * @return the value of this property at the point of the call
     * @throws BACnetException If an error happens during the property read
     */
    T read() throws BACnetException;

    /**
     * Whether this property is commandable
     * @return true if this property is commandable
     */
    boolean isCommandable();

    /**
     * @return true if PropertyType is an "ArrayPropertyType"
     */
    default boolean isArrayType() {
        // This depends on the concrete type class, so a wrapper type around an array type would
        // not count as an array.
        return getType() instanceof ArrayPropertyType;
    }

    /**
     * @return true if PropertyType is an "ListPropertyType"
     */
    default boolean isListType() {
        // This depends on the concrete type class, so a wrapper type around a list type would not
        // count as a list.
        return getType() instanceof ListPropertyType;
    }

    /**
     * Executes WriteHandler for this property
     *
     * @param value the property value
     * @throws BACnetException the exception to propagate back to the caller
     */
    void write(T value) throws BACnetException;


    /**
     * Executes WriteHandler for this property at given priority level
     *
     * @param value    the property value
     * @param priority the priority that should be used to write the value at
     * @throws BACnetException the exception to propagate back to the caller
     */
    void write(T value, int priority) throws BACnetException;

    /**
     * Executes WriteHandler for this property and tries to relinquish the priority.
     *
     * @param priority - priority relinquish command being written to
     * @throws BACnetException the exception to propagate back to the caller
     */
    void relinquish(int priority) throws BACnetException;

    /**
     * Gets the readHandler registered for this property.
     * @return the read handler that is applicable to this property
     */
    PropertyReadHandler<T> getReadHandler();

    /**
     * Gets the writeHandler registered for this property.
     * @return empty if no write handler is registered, otherwise an optional of the property write handler
     */
    Optional<PropertyWriteHandler<T>> getWriteHandler();

    /**
     * Gets the priority write handler registered for this property
     * @return empty if this property is not commandable, otherwise an optional of the property write handler
     */
    Optional<CommandablePropertyWriteHandler<T>> getCommandableWriteHandler();
}
