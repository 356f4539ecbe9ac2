package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.PropertiesSpecFactoryInstantiateImpl;
import com.callazo.green.addonsupport.bacnet.impl.property.PriorityPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A factory for creating BACnetObjectProperties read/write specifications
 * (PropertiesSpec objects) and/or values (PropertiesValues objects).
 */
public class PropertiesSpecFactory {
    /**
     * Keyed by object in insertion order, so the spec lists objects in the order they were first
     * added; each object's properties keep first-added order too.
     */
    private final Map<BACnetObjectIdentifier, Set<PropertyDefinition<? extends BACnetAny>>> propDefMap = new LinkedHashMap<>();
    /**
     * Values are stored under keys built by the impl from object and property, so a later value
     * for the same pair replaces the earlier one.
     */
    private final Map<Object, BACnetAny> valuesMap = new HashMap<>();
    /**
     * Pending targets for the next property call; every property method and both create methods
     * empty it, so a forObject applies to one call only.
     */
    private final List<BACnetObjectIdentifier> forObjects = new ArrayList<>();
    private final PropertiesSpecFactoryInstantiateImpl instantiate = new PropertiesSpecFactoryInstantiateImpl();

    /**
     * Add all the objects and their properties from another PropertiesSpec to this factory.
     * @param propertiesSpec the PropertiesSpec to add to this factory
     * @return this factory
     */
    @NotNull
    public PropertiesSpecFactory addAll(@NotNull PropertiesSpec propertiesSpec) {
        // Any objects pending from forObject are dropped here, so a forObject followed by addAll
        // attaches nothing to them.
        forObjects.clear();

        for (BACnetObjectIdentifier object : propertiesSpec.getObjects()) {
            add(object, propertiesSpec.getProperties(object));
        }
        return this;
    }

    /**
     * Add the specified object(s) and all the properties and values that follow
     * until the next call to {@link #forObject} or until the {@link #create} method is called.
     * @param objId object identifier of the object(s) being added
     * @return this factory
     */
    @NotNull
    public PropertiesSpecFactory forObject(@NotNull BACnetObjectIdentifier... objId) {
        // Calls accumulate: two forObject calls in a row both feed the next property call, and
        // duplicates are kept, adding the same properties twice harmlessly.
        forObjects.addAll(Arrays.asList(objId));
        return this;
    }

    /**
     * Add the specified property or properties to the object or objects last specified with the
     * {@link #forObject} method.
     * @param propDef one or more property definitions to add to the object specification
     * @return this factory
     */
    @NotNull
    public PropertiesSpecFactory property(@NotNull PropertyDefinition<? extends BACnetAny>... propDef) {
        // With no pending objects the loop does nothing and the properties are silently discarded.
        List<PropertyDefinition<? extends BACnetAny>> props = Arrays.asList(propDef);

        for (BACnetObjectIdentifier object : forObjects) {
            add(object, props);
        }
        forObjects.clear();
        return this;
    }

    /**
     * Add the specified property and value to the object or objects last specified with the
     * {@link #forObject} method.
     * @param propDef property definition to add to the object specification
     * @param value the property value
     * @return this factory
     * @param <P> the property's parameterized BACnetAny type
     */
    @NotNull
    public <P extends BACnetAny> PropertiesSpecFactory propertyAndValue(@NotNull PropertyDefinition<P> propDef,
                                                                        @Nullable P value) {
        for (BACnetObjectIdentifier object : forObjects) {
            // A null value is still stored, so the property appears in the spec with an explicit
            // null value.
            Object key = instantiate.createValueMapKey(object, propDef);
            valuesMap.put(key, value);
            add(object, Collections.singleton(propDef));
        }
        forObjects.clear();
        return this;
    }

    /**
     * Add the specified property and value to the object or objects last specified with the
     * {@link #forObject} method. This is similar to {@link #propertyAndValue} but it allows
     * adding a value for a commandable property command priority to the factory.
     * @param propDef property definition to add to the object specification
     * @param value the property value
     * @param commandPriority the command priority of the property value
     * @return this factory
     * @param <P> the property's parameterized BACnetAny type
     */
    @Deprecated
    @NotNull
    public <P extends BACnetAny> PropertiesSpecFactory commandablePropertyAndValue(
                @NotNull PropertyDefinition<P> propDef, @Nullable P value, int commandPriority)
            throws IllegalArgumentException
    {
        // Priority is checked once up front, before any object is touched, so a bad value leaves
        // the factory unchanged.
        if (commandPriority < 1 || commandPriority > 16) {
            throw new IllegalArgumentException("commandPriority must be between 1 and 16 (inclusive)");
        }

        for (BACnetObjectIdentifier object : forObjects) {
            PriorityPropertyDefinition<P> priorityPropertyDefinition;
            // Wrapping the definition with its priority gives a distinct key and spec entry, so
            // the same property at two priorities is kept twice rather than overwritten.
            priorityPropertyDefinition = new PriorityPropertyDefinition<>(propDef, commandPriority);
            Object key = instantiate.createValueMapKey(object, priorityPropertyDefinition);
            valuesMap.put(key, value);
            add(object, Collections.singleton(priorityPropertyDefinition));
        }
        forObjects.clear();
        return this;
    }

    /**
     * Create the PropertiesSpec specified so far by calls to {@link #forObject},
     * {@link #property(PropertyDefinition[])}, {@link #propertyAndValue}, {@link #commandablePropertyAndValue}
     * and {@link #addAll(PropertiesSpec)}.
     * @return the specified PropertiesSpec
     */
    @NotNull
    public PropertiesSpec create() {
        // The factory is not reset: later calls keep adding to the same maps and a later create
        // includes everything added so far.
        forObjects.clear();
        return instantiate.createSpec(propDefMap);
    }

    /**
     * Create the PropertiesValues specified so far by calls to {@link #forObject}
     * and {@link #propertyAndValue}.
     * @return the specified PropertiesValues
     */
    @NotNull
    public PropertiesValues createValues() {
        forObjects.clear();
        // Only values set through propertyAndValue or commandablePropertyAndValue appear;
        // properties added with property() have no entry.
        return instantiate.createValues(valuesMap);
    }

    /**
     * Merges into the object's existing set, so a property added twice stays once and keeps its
     * first position.
     */
    private void add(BACnetObjectIdentifier objId, Collection<PropertyDefinition<? extends BACnetAny>> propDefs) {
        Set<PropertyDefinition<? extends BACnetAny>> objProps = propDefMap.get(objId);
        if (objProps == null) {
            objProps = new LinkedHashSet<>(propDefs);
        } else {
            objProps.addAll(propDefs);
        }
        // Harmless when the set already existed; only needed for the newly created one.
        propDefMap.put(objId, objProps);
    }
}
