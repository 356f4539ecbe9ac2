package com.callazo.green.addonsupport.access.location;

import com.callazo.green.addonsupport.access.WritableSystemAccess;
import com.callazo.green.addonsupport.access.location.navigable.NavigableLocationManager;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a NavigableLocationManager for a given WritableSystemAccess; instances come from
 * ProvidedLocationManagerFactory.create().
 */
public interface ProvidedLocationManager
{
	/**
	 * Create a navigable location manager for the given system access.
	 *
	 * @return the manager.
	 */
	@NotNull
	NavigableLocationManager createNavigableLocationManager(@NotNull WritableSystemAccess access);
}
