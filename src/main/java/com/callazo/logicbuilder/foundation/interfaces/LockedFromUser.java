/*
 * Reports whether an object is locked against user changes.
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface LockedFromUser
{
	public boolean isLockedFromUser();
}
