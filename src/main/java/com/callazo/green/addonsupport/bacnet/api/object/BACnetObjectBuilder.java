package com.callazo.green.addonsupport.bacnet.api.object;

import com.callazo.green.addonsupport.bacnet.api.property.CommandablePropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * Properties are added with these calls, then create builds the resulting properties. The required
 * and optional variants differ only in how the property is marked on the object. Plain properties
 * take only a read handler. Writable ones add a PropertyWriteHandler. Commandable ones add a
 * CommandablePropertyWriteHandler instead, which is what gives BACnetProperty a commandable write
 * handler. All handler arguments are NotNull.
 */
public interface BACnetObjectBuilder  {
    /**
     * Defines a property using a builder that then becomes a part of new {@link BACnetObject}.
     * Property gets defined as a required property on the object.
     *
     * @param propertyBuilder Builder with all properties defined
     * @param readHandler The handler that is called when a property value needs to be retrieved.
     * @param <T> Type of the property - must be a subclass of the {@link BACnetAny}
     */
    public <T extends BACnetAny> void requiredProperty(@NotNull PropertyDefinition<T> propertyBuilder,
                                                     @NotNull PropertyReadHandler<T> readHandler);

    /**
     * Defines a required commandable property using a builder that then becomes a part of new {@link BACnetObject}.
     *
     * @param propertyBuilder Builder with all properties defined
     * @param readHandler The handler that is called when a property value needs to be retrieved.
     * @param writeHandler The handler that is called when the property is written.
     * @param <T> Type of the property - must be a subclass of the {@link BACnetAny}
     */
    public <T extends BACnetAny> void requiredCommandableProperty(@NotNull PropertyDefinition<T> propertyBuilder,
                                                                @NotNull PropertyReadHandler<T> readHandler,
                                                                @NotNull CommandablePropertyWriteHandler<T> writeHandler);

    /**
     * Defines a required writable property using a builder that then becomes a part of new {@link BACnetObject}.
     *
     * @param propertyBuilder Builder with all properties defined
     * @param readHandler The handler that is called when a property value needs to be retrieved.
     * @param writeHandler The handler that is called when the property is written.
     * @param <T> Type of the property - must be a subclass of the {@link BACnetAny}
     */
    public <T extends BACnetAny> void requiredWritableProperty(@NotNull PropertyDefinition<T> propertyBuilder,
                                                             @NotNull PropertyReadHandler<T> readHandler,
                                                             @NotNull PropertyWriteHandler<? super T> writeHandler);


    /**
     * Defines an optional property using a builder that then becomes a part of new {@link BACnetObject}.
     *
     * @param propertyBuilder Builder with property defined
     * @param readHandler The handler that is called when a property value needs to be retrieved.
     * @param <T> Type of the property - must be a subclass of the {@link BACnetAny}
     */
    public <T extends BACnetAny>  void optionalProperty(@NotNull PropertyDefinition<T> propertyBuilder,
                                                       @NotNull PropertyReadHandler<T> readHandler);

    /**
     * Defines an optional commandable property using a builder that then becomes a part of new {@link BACnetObject}.
     *
     * @param propertyBuilder Builder with all properties defined
     * @param readHandler The handler that is called when a property value needs to be retrieved.
     * @param writeHandler The handler that is called when the property is written.
     * @param <T> Type of the property - must be a subclass of the {@link BACnetAny}
     */
    public <T extends BACnetAny> void optionalCommandableProperty(@NotNull PropertyDefinition<T> propertyBuilder,
                                                                             @NotNull PropertyReadHandler<T> readHandler,
                                                                             @NotNull CommandablePropertyWriteHandler<T> writeHandler);

    /**
     * Defines an optional writable property using a builder that then becomes a part of new {@link BACnetObject}.
     *
     * @param propertyBuilder Builder with all properties defined
     * @param readHandler The handler that is called when a property value needs to be retrieved.
     * @param writeHandler The handler that is called when the property is written.
     * @param <T> Type of the property - must be a subclass of the {@link BACnetAny}
     */
    public <T extends BACnetAny> void optionalWritableProperty(@NotNull PropertyDefinition<T> propertyBuilder,
                                                                         @NotNull PropertyReadHandler<T> readHandler,
                                                                         @NotNull PropertyWriteHandler<T> writeHandler);

    /**
     * Sets if object_name property should be visible for this {@link BACnetObject}.
     *
     * @param expose True - expose property, False - do NOT expose
     * @return this builder to chain other calls
     */
    public @NotNull BACnetObjectBuilder setBACnetExposeObjectName(boolean expose);

    /**
     * Sets if object_identifier property should be visible for this {@link BACnetObject}.
     *
     * @param expose True - expose property, False - do NOT expose
     * @return this builder to chain other calls
     */
    public @NotNull BACnetObjectBuilder setBACnetExposeObjectIdentifier(boolean expose);

    /**
     * Builds the properties from everything defined so far. Subinterfaces such as
     * DeviceObjectBuilder narrow the return type.
     */
    public @NotNull BACnetObjectProperties create();
}
