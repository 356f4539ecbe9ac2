/*
 * Hands out the provided location manager from the application context after checking that the
 * caller holds DIRECT_ACCESS. The class is used only through its static create method.
 */
package com.callazo.green.addonsupport.access.location;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.security.permission.AddOnAPIPermission;

import java.security.AccessController;

import org.jetbrains.annotations.NotNull;

public abstract class ProvidedLocationManagerFactory
{
	/**
	 * Returns the provided location manager.
	 *
	 * @return the provided location manager.
	 */
	@NotNull
	public static ProvidedLocationManager create()
	{
		// The check runs before the lookup, so a caller without the permission gets an exception
		// and no manager.
		AccessController.checkPermission(AddOnAPIPermission.DIRECT_ACCESS);

		return ApplicationContextFactory.getBean(ProvidedLocationManager.class, "providedLocationManager", new Object[0]);
	}
}
