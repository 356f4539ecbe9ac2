/*
 * Collects property registrations for one object into a BACnetObjectPropertiesImpl and returns
 * that same instance from create. The constructor first registers objectIdentifier, objectName,
 * objectType and propertyList as restricted required properties read from the object itself. The
 * add methods then forward straight to the properties object. The two expose setters register
 * objectName or objectIdentifier again, either with only a reader or with the object's own setter
 * as writer. Because create hands back the live object, builder calls made after create still
 * change it.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.property.CommandablePropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.object.CommonPropertyDefinitions;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

public class BACnetObjectBuilderImpl implements BACnetObjectBuilder
{
    /**
     * Target of every registration. create returns it without copying.
     */
    protected final BACnetObjectPropertiesImpl bacnetObject;

    public BACnetObjectBuilderImpl(@NotNull ObjectType objectType, int instance, @NotNull String name)
    {
        // Builds the properties object from type, instance and name. Its getters then supply the
        // values of the standard properties registered in the other constructor.
        this(new BACnetObjectPropertiesImpl(objectType, instance, name));
    }

    /**
     * Subclasses can pass in their own properties object, and the four standard properties are
     * registered on it either way.
     */
    protected BACnetObjectBuilderImpl(BACnetObjectPropertiesImpl bacnetObject)
    {
        this.bacnetObject = bacnetObject;

        // These four properties are registered on every builder. Their values are read through
        // bound method references at each read rather than captured now. The expose setters
        // register the first two again.
        bacnetObject.restrictedRequiredProperty(CommonPropertyDefinitions.objectIdentifier,
                                                bacnetObject::getObjectIdentifier);
        bacnetObject.restrictedRequiredProperty(CommonPropertyDefinitions.objectName,
                                                bacnetObject::getObjectName);

        bacnetObject.restrictedRequiredProperty(CommonPropertyDefinitions.objectType,
                                                bacnetObject::getObjectType);

        bacnetObject.restrictedRequiredArrayProperty(CommonPropertyDefinitions.propertyList,
                                                     bacnetObject::getPropertyList);
    }

    @Override
    public <T extends BACnetAny> void requiredProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                       @NotNull PropertyReadHandler<T> reader)
    {
        bacnetObject.requiredProperty(propertyDefinition, reader);
    }

    @Override
    public <T extends BACnetAny> void requiredCommandableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                                  @NotNull PropertyReadHandler<T> reader,
                                                                  @NotNull CommandablePropertyWriteHandler<T> writer)
    {
        bacnetObject.requiredCommandableProperty(propertyDefinition, reader, writer);
    }

    @Override
    public <T extends BACnetAny> void requiredWritableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                               @NotNull PropertyReadHandler<T> reader,
                                                               @NotNull PropertyWriteHandler<? super T> writer)
    {
        // writer::write adapts a handler typed PropertyWriteHandler<? super T> to the writer the
        // properties object takes here. The optional variant, which requires
        // PropertyWriteHandler<T>, passes its handler through unchanged.
        bacnetObject.requiredWritableProperty(propertyDefinition, reader, writer::write);
    }

    @Override
    public <T extends BACnetAny> void optionalProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                       @NotNull PropertyReadHandler<T> reader)
    {
        bacnetObject.optionalProperty(propertyDefinition, reader);
    }

    @Override
    public <T extends BACnetAny> void optionalCommandableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                                  @NotNull PropertyReadHandler<T> reader,
                                                                  @NotNull CommandablePropertyWriteHandler<T> writer)
    {
        bacnetObject.optionalCommandableProperty(propertyDefinition, reader, writer);
    }

    @Override
    public <T extends BACnetAny> void optionalWritableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                               @NotNull PropertyReadHandler<T> reader,
                                                               @NotNull PropertyWriteHandler<T> writer)
    {
        bacnetObject.optionalWritableProperty(propertyDefinition, reader, writer);
    }

    @NotNull
    @Override
    public BACnetObjectBuilder setBACnetExposeObjectName(boolean expose)
    {
        // false registers objectName with a reader only. true also registers
        // setObjectNameViaBACnet as the writer, so writes through this property reach that setter.
        if (!expose)
            bacnetObject.restrictedRequiredProperty(CommonPropertyDefinitions.objectName,
                                                    bacnetObject::getObjectName);
        else
            bacnetObject.restrictedRequiredWritableProperty(CommonPropertyDefinitions.objectName,
                                                            bacnetObject::getObjectName,
                                                            bacnetObject::setObjectNameViaBACnet);
        // Returning this lets expose calls be chained before create.
        return this;
    }

    @NotNull
    @Override
    public BACnetObjectBuilder setBACnetExposeObjectIdentifier(boolean expose)
    {
        // Same pattern as the name setter: with true, writes to objectIdentifier go to
        // setObjectIdentifierViaBACnet; with false, the property has a reader only.
        if (!expose)
            bacnetObject.restrictedRequiredProperty(CommonPropertyDefinitions.objectIdentifier,
                                                    bacnetObject::getObjectIdentifier);
        else
            bacnetObject.restrictedRequiredWritableProperty(CommonPropertyDefinitions.objectIdentifier,
                                                            bacnetObject::getObjectIdentifier,
                                                            bacnetObject::setObjectIdentifierViaBACnet);
        return this;
    }

    @NotNull
    @Override
    public BACnetObjectProperties create()
    {
        // Returns the same instance the builder keeps writing to, not a snapshot of it.
        return bacnetObject;
    }
}
