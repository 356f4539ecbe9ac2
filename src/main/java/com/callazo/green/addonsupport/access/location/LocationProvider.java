package com.callazo.green.addonsupport.access.location;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.PrivilegeTester;

import org.jetbrains.annotations.NotNull;

/**
 * An interface for objects providing child locations based on a parent Location.
 */

public interface LocationProvider {
    /**
     * Called to generate children for the provided Location.
     *
     * @param location  the location for which to provide children.
     * @param locationHelper an object used to define the child locations.
     * @param privilegeTester an object used to test user context for permissions.
     */
    void provideChildren(@NotNull Location location, @NotNull LocationHelper locationHelper, @NotNull PrivilegeTester privilegeTester);
}
