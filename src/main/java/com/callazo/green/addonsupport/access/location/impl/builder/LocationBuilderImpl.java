/*
 * Gathers the settings of a provided location through chained setters, then on build turns them
 * into a VirtualLocationDefinition and passes it to the LocationBuiltNotification. Display names
 * are validated as they are set and stored in DisplayNames, and the location type is checked
 * against a fixed list of allowed types. Aspects are forwarded straight to the
 * AspectResolverMapBuilder, whose map is read only when build runs. Setters may be called in any
 * order before build, and build fills in a default name when none was given.
 */
package com.callazo.green.addonsupport.access.location.impl.builder;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.CompositeAspectResolver;
import com.callazo.green.addonsupport.access.aspect.provider.resolver.ThreadedAspectResolver;
import com.callazo.green.addonsupport.access.location.LocationBuilder;
import com.callazo.green.addonsupport.access.location.LocationProvider;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationDefinition;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.builder.AspectResolverMapBuilder;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the settings of a provided location and hands the resulting
 * {@link VirtualLocationDefinition} to the {@link LocationBuiltNotification} on {@link #build()}.
 */
public class LocationBuilderImpl<UserDataType> implements LocationBuilder<UserDataType> {
    /**
     * These are the only types setLocationType accepts; any other value is rejected with a
     * RuntimeException that lists these seven.
     */
    private static final List<LocationType> ALLOWED_PROVIDED_LOCATION_TYPES = Arrays.asList(
            LocationType.Area,
            LocationType.Site,
            LocationType.Equipment,
            LocationType.Microblock,
            LocationType.MicroblockComponent,
            LocationType.Group,
            LocationType.Directory
    );

    @NotNull private LocationProvider locationProvider;
    /**
     * Passed into the definition unchanged; the factory supplies it from the add-on info.
     */
    @NotNull private String providerAddOnName;
    @NotNull private LocationBuiltNotification locationBuiltNotification;
    @NotNull private String referenceName;
    @NotNull private DisplayNameValidator displayNameValidator;

    /**
     * Receives every validated name. build checks hasAnyName on it and then hands this same
     * instance to the definition.
     */
    @NotNull private DisplayNames displayNames;

    @Nullable private UserDataType userData;
    /**
     * Starts as Area when the public constructor is used.
     */
    @NotNull private LocationType locationType;
    @Nullable private String iconUrl;

    /**
     * May be shared with other builders from the same factory, so aspects added here go into a map
     * those builders also use.
     */
    @NotNull private AspectResolverMapBuilder aspectResolverMapBuilder;

    public LocationBuilderImpl(
            LocationProvider locationProvider,
            String providerAddOnName,
            String referenceName,
            LocationBuiltNotification locationBuiltNotification,
            DisplayNames displayNames,
            DisplayNameValidator displayNameValidator,
            @NotNull AspectResolverMapBuilder aspectResolverMapBuilder
    ) {
        // Applies the defaults: no user data, type Area and no icon URL.
        this(
                locationProvider,
                providerAddOnName,
                referenceName,
                locationBuiltNotification,
                displayNames,
                displayNameValidator,
                aspectResolverMapBuilder,
                null,
                LocationType.Area,
                null
        );
    }

    /**
     * Package-private constructor that sets every field directly; the given type is stored without
     * going through validateType, unlike setLocationType.
     */
    LocationBuilderImpl(
            @NotNull LocationProvider locationProvider,
            @NotNull String providerAddOnName,
            @NotNull String referenceName,
            @NotNull LocationBuiltNotification locationBuiltNotification,
            @NotNull DisplayNames displayNames,
            @NotNull DisplayNameValidator displayNameValidator,
            @NotNull AspectResolverMapBuilder aspectResolverMapBuilder,
            @Nullable UserDataType userData,
            @NotNull LocationType locationType,
            @Nullable String iconUrl
    ) {
        this.locationProvider = locationProvider;
        this.providerAddOnName = providerAddOnName;
        this.locationBuiltNotification = locationBuiltNotification;
        this.referenceName = referenceName;
        this.displayNameValidator = displayNameValidator;
        this.displayNames = displayNames;
        this.userData = userData;
        this.locationType = locationType;
        this.iconUrl = iconUrl;
        this.aspectResolverMapBuilder = aspectResolverMapBuilder;
    }

    @NotNull
    @Override
    public LocationBuilder setDisplayName(@NotNull String displayName) {
        // A non-null EditorFieldError means the name failed validation. Its message becomes a
        // RuntimeException, and the stored default is left untouched.
        final EditorFieldError validate = displayNameValidator.validate(displayName);
        if (validate != null) throw new RuntimeException(validate.getMessage());
        displayNames.setDefault(displayName);
        return this;
    }

    @NotNull
    @Override
    public LocationBuilder setDisplayName(@NotNull String displayName, @NotNull Locale locale) {
        // Uses the same validation as the default name; a rejected name leaves the locale's
        // previous entry as it was.
        final EditorFieldError validate = displayNameValidator.validate(displayName);
        if (validate != null) throw new RuntimeException(validate.getMessage());
        displayNames.put(locale, displayName);
        return this;
    }

    @NotNull
    @Override
    public LocationBuilder setUserData(@Nullable UserDataType userData) {
        // Null is accepted and passed on to the definition as is.
        this.userData = userData;
        return this;
    }

    @NotNull
    @Override
    public LocationBuilder setLocationType(@NotNull LocationType locationType) {
        // Validation runs before assignment, so a rejected type leaves the previous type in place.
        validateType(locationType);
        this.locationType = locationType;
        return this;
    }

    @Override
    @NotNull
    public <A extends Aspect, UserDataType2> LocationBuilder addSimpleAspect(@NotNull Class<A> aspectClass, @NotNull AspectFactory<A, UserDataType2> aspectFactory, @Nullable UserDataType2 userData, boolean isWritable) {
        // The aspect's user data type is independent of the location's user data type, and the
        // entry is stored with no resolver.
        aspectResolverMapBuilder.put(aspectClass, aspectFactory, userData, isWritable);
        return this;
    }

    /**
     * @param aspectClass The reference to implementation of the Aspect to add
     * @param aspectFactory The factory responsible for creation of the Aspect
     * @param compositeAspectResolver The resolver for the Aspect
     * @param userData The user data for the Aspect
     * @param isWritable Whether the Aspect is writable
     * @param <A> The type of Aspect to add
     * @param <UserDataType2> The type of user data for the Aspect
     * @return {@link LocationBuilder}
     */
    @Override
    @NotNull
    public <A extends Aspect, UserDataType2> LocationBuilder addCompositeAspect(@NotNull Class<A> aspectClass, @NotNull AspectFactory<A, UserDataType2> aspectFactory, @NotNull CompositeAspectResolver compositeAspectResolver, @Nullable UserDataType2 userData, boolean isWritable) {
        // A composite resolver is registered through the fast-resolver entry point.
        aspectResolverMapBuilder.putFastResolver(aspectClass, aspectFactory, compositeAspectResolver, userData, isWritable);
        return this;
    }

    /**
     * @param aspectClass The reference to implementation of the Aspect to add
     * @param aspectFactory The factory responsible for creation of the Aspect
     * @param threadedAspectResolver The resolver for the Aspect
     * @param userData The user data for the Aspect
     * @param isWritable Whether the Aspect is writable
     * @param <A> The type of Aspect to add
     * @param <UserDataType2> The type of user data for the Aspect
     * @return {@link LocationBuilder}
     */
    @Override
    @NotNull
    public <A extends Aspect, UserDataType2> LocationBuilder addThreadedAspect(@NotNull Class<A> aspectClass, @NotNull AspectFactory<A, UserDataType2> aspectFactory, @NotNull ThreadedAspectResolver threadedAspectResolver, @Nullable UserDataType2 userData, boolean isWritable) {
        // A threaded resolver is registered through the slow-resolver entry point.
        aspectResolverMapBuilder.putSlowResolver(aspectClass, aspectFactory, threadedAspectResolver, userData, isWritable);
        return this;
    }

    @NotNull
    public LocationBuilder setIconUrl(@NotNull String iconUrl) {
        // Stored without checks; it stays null if this setter is never called.
        this.iconUrl = iconUrl;
        return this;
    }

    private void validateType(LocationType locationType) {
        if (ALLOWED_PROVIDED_LOCATION_TYPES.contains(locationType)) {
            return;
        }
        // Joins each allowed type's toString with commas, in list order and with no spaces, to
        // build the error message.
        String message = ALLOWED_PROVIDED_LOCATION_TYPES.stream().map(Enum::toString).collect(Collectors.joining(","));
        throw new RuntimeException("Provided location type can only be one of the following: " + message);
    }

    public void build() {
        // Runs before the definition is created, so the definition always receives a DisplayNames
        // with at least one name.
        ensureHasANonNullName();
        // The aspect resolver map is fetched only at this point, so every aspect added before
        // build is included; the other values are the builder's current fields.
        VirtualLocationDefinition definition = new VirtualLocationDefinition(
                locationProvider,
                providerAddOnName,
                referenceName,
                this.displayNames,
                this.userData,
                this.locationType,
                this.iconUrl,
                this.aspectResolverMapBuilder.getAspectResolverMap()
        );

        // Nothing here marks the builder as built, so each call to build creates and reports a new
        // definition.
        locationBuiltNotification.locationBuilt(definition);
    }

    private void ensureHasANonNullName() {
        // The fallback applies only when there is neither a default nor any non-null locale name.
        // A builder given only a French name keeps no default, so get for any other locale returns
        // null.
        if (!this.displayNames.hasAnyName()) {
            this.displayNames.setDefault("Provided");
        }
    }
}
