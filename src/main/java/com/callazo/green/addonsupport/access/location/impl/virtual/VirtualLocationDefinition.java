/*
 * Holds the fixed description of a virtual location (provider, add-on name, reference name,
 * display names, opaque user data, location type, icon URL) together with an AspectResolverMap
 * that answers every aspect question. The aspect methods pass the requested class straight to that
 * map. Where a VirtualLocation parameter is present, it is not consulted, so every location built
 * from one definition reports the same aspects. augmentAspectProvider links a concrete location to
 * the map through a ProvidedAspectHandler. Equality and hashing are reflective over all fields.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.impl.aspect.provider.ProvidedAspectHandler;
import com.callazo.green.addonsupport.access.impl.aspect.provider.ProvidedAspectHandlerFactory;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.builder.DisplayNames;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.AspectResolverMap;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualLocationDefinition
{
    @NotNull
    private final String referenceName;
    @Nullable
    private final LocationProvider locationProvider;
    @NotNull
    private final String providerAddOnName;
    @NotNull
    private final DisplayNames displayNames;
    @Nullable
    private final Object data;
    @NotNull
    private final LocationType locationType;
    @Nullable
    private final String iconUrl;
    @NotNull
    private final AspectResolverMap aspectResolverMap;

    public VirtualLocationDefinition(@Nullable LocationProvider locationProvider,
                                     @NotNull String providerAddOnName,
                                     @NotNull String referenceName,
                                     @NotNull DisplayNames displayNames,
                                     @Nullable Object data,
                                     @NotNull LocationType locationType,
                                     @Nullable String iconUrl,
                                     @NotNull AspectResolverMap aspectResolverMap)
    {
        this.locationProvider = locationProvider;
        this.providerAddOnName = providerAddOnName;
        this.displayNames = displayNames;
        this.data = data;
        this.referenceName = referenceName;
        this.locationType = locationType;
        this.iconUrl = iconUrl;
        this.aspectResolverMap = aspectResolverMap;
    }

    @Nullable
    public LocationProvider getLocationProvider()
    {
        return locationProvider;
    }

    @NotNull
    public String getProviderAddOnName()
    {
        return providerAddOnName;
    }

    @NotNull
    public String getReferenceName()
    {
        return referenceName;
    }

    @NotNull
    public DisplayNames getDisplayNames()
    {
        return displayNames;
    }

    @Nullable
    public Object getUserData()
    {
        return data;
    }

    @NotNull
    public LocationType getLocationType()
    {
        return locationType;
    }

    @Nullable
    public String getIconUrl()
    {
        return iconUrl;
    }

    @NotNull
    public Set<Class<? extends Aspect>> getAspectClasses(VirtualLocation virtualLocation)
    {
        // The map may answer null when nothing is registered. That is turned into an immutable
        // empty set so callers can iterate without a null check.
        Set<Class<? extends Aspect>> aspects = aspectResolverMap.getAspects();
        if (aspects == null)
        {
            aspects = Collections.emptySet();
        }
        return aspects;
    }

    @Nullable
    public <T extends Aspect> AspectResolver<T> getAspectResolver(VirtualLocation virtualLocation, @NotNull Class<T> aspectClass)
    {
        // Null when the map has no resolver registered for this exact class.
        return aspectResolverMap.get(aspectClass);
    }

    @Nullable
    public <T extends Aspect> AspectFactory<T, Object> getAspectFactory(@NotNull Class<T> aspectClass)
    {
        return aspectResolverMap.getAspectFactory(aspectClass);
    }

    public <T extends Aspect> boolean hasAspect(VirtualLocation virtualLocation, @NotNull Class<T> aspectClass)
    {
        // Presence is judged by the resolver entry alone. The aspect factory that
        // VirtualLocationAspectFinder uses is looked up separately via getAspectFactory.
        return aspectResolverMap.get(aspectClass) != null;
    }

    public <T extends Aspect> boolean isWritable(@NotNull Class<T> aspectClass)
    {
        return aspectResolverMap.isWritable(aspectClass);
    }

    @Override
    public boolean equals(Object that)
    {
        // reflectionEquals compares every non-static, non-transient field, including data and
        // aspectResolverMap. Two definitions are therefore equal only if those objects are equal
        // by their own equals, and hashCode below uses the same fields to stay consistent.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        // Reference name first, then the add-on name: reference "reports" from add-on "sales"
        // prints "reports@sales".
        return referenceName + "@" + providerAddOnName;
    }

    public void augmentAspectProvider(VirtualLocation location, ProvidedAspectHandlerFactory providedAspectHandlerFactory)
    {
        // The handler is built for this particular location but reads the shared map.
        // requestProvidedAspects is called right away, so any provided aspects are requested
        // before this method returns.
        ProvidedAspectHandler providedAspectHandler = providedAspectHandlerFactory.create(location, aspectResolverMap);
        providedAspectHandler.requestProvidedAspects();
    }

    @Nullable
    public Object getUserDataForAspect(Class<? extends Aspect> aspectClass)
    {
        // Per-aspect user data from the map, possibly null. VirtualLocationAspectFinder hands it
        // to the aspect factory as its second argument.
        return aspectResolverMap.getUserData(aspectClass);
    }

}
