/*
 * Lets a binder not backed by a core node prepare an association and report whether its value
 * changed.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.web.coreaccess.Association;

public interface NoCoreNodeValueBinder
{
	void setupAssociation(Association assoc);
	public boolean hasChanged(Association assoc, boolean pollForUpdates);
}
