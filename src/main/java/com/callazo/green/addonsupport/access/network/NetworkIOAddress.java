/*
 * The address of a network point can be set either as a string or from a Location.
 * hasResolvableLocation lets callers check before calling getResolvedLocation, which declares
 * InvalidValueException.
 */
package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import org.jetbrains.annotations.NotNull;

/**
 * The network address of a network point.
 */
public interface NetworkIOAddress {
    String getAddress();

    void setAddress(@NotNull String address) throws WritePrivilegeException, ReadOnlyException, InvalidValueException;

    void setAddress(@NotNull Location location) throws WritePrivilegeException, ReadOnlyException, InvalidValueException;

    boolean hasResolvableLocation();

    Location getResolvedLocation() throws InvalidValueException;
}
