/*
 * Wires LocationBuilderFactoryImpl instances for a given location provider and notification
 * target, filling in the validator, add-on info and aspect map builder factory held here. Each
 * create call asks the AspectResolverMapBuilderFactory for a map builder bound to the provider and
 * to a brand-new AspectResolverMap. As a result, every produced factory gets its own aspect map,
 * while the builders within one produced factory share it. The String and Object variants build
 * identical objects and differ only in the user-data type argument. Equality, hash code and string
 * form come from reflection over the three held fields.
 */
package com.callazo.green.addonsupport.access.location.impl.builder;

import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.util.AddonInfoAbstraction;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.AspectResolverMap;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilder;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilderFactory;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Holds the shared state for {@link LocationBuilderFactoryImpl} and provides a create method for both
 * types of user data (String and Object).
 *
 * @see LocationBuilderFactoryImpl
 */
public class LocationBuilderFactoryImplFactory {
    private DisplayNameValidator displayNameValidator;
    private AddonInfoAbstraction addonInfoAbstraction;
    /**
     * Asked for a map builder on every create call, each time with a new map.
     */
    private AspectResolverMapBuilderFactory<LocationProvider> aspectResolverMapBuilderFactory;

    public LocationBuilderFactoryImplFactory(
            DisplayNameValidator displayNameValidator,
            AddonInfoAbstraction addonInfoAbstraction,
            AspectResolverMapBuilderFactory<LocationProvider> aspectResolverMapBuilderFactory) {
        this.displayNameValidator = displayNameValidator;
        this.addonInfoAbstraction = addonInfoAbstraction;
        this.aspectResolverMapBuilderFactory = aspectResolverMapBuilderFactory;
    }

    public LocationBuilderFactoryImpl<String> createForStringData(LocationProvider locationProvider, LocationBuiltNotification locationBuiltNotification) {
        // A fresh AspectResolverMap here keeps aspects registered through one produced factory out
        // of any other produced factory's map.
        AspectResolverMapBuilder<LocationProvider> aspectResolverMapBuilder = aspectResolverMapBuilderFactory.create(
                locationProvider,
                new AspectResolverMap()
        );
        return new LocationBuilderFactoryImpl<>(
                locationProvider,
                locationBuiltNotification,
                displayNameValidator,
                addonInfoAbstraction,
                aspectResolverMapBuilder
        );
    }

    /**
     * Same wiring as createForStringData. Only the result's type argument changes, which sets what
     * setUserData accepts on the builders it creates.
     */
    public LocationBuilderFactoryImpl<Object> createForObjectData(LocationProvider locationProvider, LocationBuiltNotification locationBuiltNotification) {
        AspectResolverMapBuilder<LocationProvider> aspectResolverMapBuilder = aspectResolverMapBuilderFactory.create(
                locationProvider,
                new AspectResolverMap()
        );

        return new LocationBuilderFactoryImpl<Object>(
                locationProvider,
                locationBuiltNotification,
                displayNameValidator,
                addonInfoAbstraction,
                aspectResolverMapBuilder
        );
    }

    @Override
    public boolean equals(Object that) {
        // Instances compare equal when the validator, add-on info and map builder factory fields
        // each compare equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
