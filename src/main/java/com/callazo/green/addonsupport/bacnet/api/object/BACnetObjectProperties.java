package com.callazo.green.addonsupport.bacnet.api.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;

import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A property can be looked up three ways: by BACnetPropertyIdentifier, by PropertyIdentifier, or
 * by raw int id. getProperty returns an empty Optional when the object does not support the
 * property. getExpectedProperty returns the property directly and is NotNull, so use it only when
 * the property is known to exist; getProperty is the choice when support is uncertain. Listeners
 * registered here are removed with unRegisterObjectListener, which should be given the same
 * listener instance.
 */
public interface BACnetObjectProperties {

    /**
     * Getter for the used BACnetObjectIdentifier of this particular object.
     * @return BACnetObjectIdentifier
     */
    @NotNull
    public BACnetObjectIdentifier getObjectIdentifier();

    /**
     * Setter of the Object ID for this particular object.
     * @param objectIdentifier the new BACnetObjectIdentifier to be associated with this entry
     */
    public void setObjectIdentifier(@NotNull BACnetObjectIdentifier objectIdentifier);

    /**
     * Getter for BACnetObjectType of this particular object.
     * @return BACnetObjectType
     */
    @NotNull
    public BACnetObjectType getObjectType();

    /**
     * Getter for the object name of this particular object.
     * @return BACnetString
     */
    @NotNull
    public BACnetString getObjectName();

    /**
     * Setter of the object name for this particular object.
     * @param name new object's name
     */
    public void setObjectName(@NotNull BACnetString name);


    /**
     * Getter for the identifiers of all the properties that exist on this object.
     * @return List of the properties
     */
    @NotNull
    public BACnetArray<BACnetPropertyIdentifier> getPropertyList();

    /**
     * Used to retrieve all properties supported by the instantiated Object.
     * @return Set of all properties for this object
     */
    @NotNull
    public Set<BACnetProperty<? extends BACnetAny>> getProperties();

    /**
     * Used to retrieve the property for this kind of object if it is supported else returns Empty.
     * @param identifier Identifier to use as the property Type
     * @return Present if exists, Empty if not supported
     */
    @NotNull
    public Optional<BACnetProperty<? extends BACnetAny>> getProperty(BACnetPropertyIdentifier identifier);

    /**
     * Used to retrieve the property for this kind of object if it is supported else returns Empty.
     * @param identifier Identifier to use as the property Type
     * @return Present if exists, Empty if not supported
     */
    @NotNull
    public Optional<BACnetProperty<? extends BACnetAny>> getProperty(PropertyIdentifier identifier);


    /**
     * Used to retrieve the property for this kind of object if it is supported else returns Empty.
     * @param prop property id
     * @return Present if exists, Empty if not supported
     */
    @NotNull
    public Optional<BACnetProperty<? extends BACnetAny>> getProperty(int prop);

    /**
     * Used to retrieve the property for this kind of object if it is supported.
     * @param property - property identifier
     * @return the property
     */
    @NotNull
    public BACnetProperty<? extends BACnetAny> getExpectedProperty(BACnetPropertyIdentifier property);

    /**
     * Useful when your property identifies as a known or proprietary object or property.
     * @see #getExpectedProperty(BACnetPropertyIdentifier)
     * @param identifier property type
     * @return the property
     */
    @NotNull
    public BACnetProperty<? extends BACnetAny> getExpectedProperty(PropertyIdentifier identifier);

    /**
     * Used to retrieve the property of this object if it is supported.
     *
     * @param prop - property id
     * @return the property
     */
    @NotNull
    public BACnetProperty<? extends BACnetAny> getExpectedProperty(int prop);

    /**
     * Register an {@link ObjectChangeListener} that gets fired whenever a property of an object gets changed.
     * @param listener to fire when object's value specified get changed
     */
    public void registerObjectListener(ObjectChangeListener listener);

    /**
     * {@link ObjectChangeListener} that is registered via call to {@link #registerObjectListener(ObjectChangeListener)} to not be fired anymore
     * @param listener to be un-registered
     */
    public void unRegisterObjectListener(ObjectChangeListener listener);
}
