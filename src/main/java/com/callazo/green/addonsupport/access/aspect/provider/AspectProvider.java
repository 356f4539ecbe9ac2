package com.callazo.green.addonsupport.access.aspect.provider;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.PrivilegeTester;

import org.jetbrains.annotations.NotNull;

/**
 * An interface for objects providing Aspects based on a Location.
 */
public interface AspectProvider
{
    /**
     * Called to generate a set of Aspects for the provided Location.
     *
     * @param location  the location for which to provide Aspects.
     * @param aspectBuilder an object used to define the Aspects.
     * @param privilegeTester an object used to test user context for permissions.
     */
    void defineAspects(@NotNull Location location, @NotNull AspectBuilder<?> aspectBuilder, @NotNull PrivilegeTester privilegeTester);
}
