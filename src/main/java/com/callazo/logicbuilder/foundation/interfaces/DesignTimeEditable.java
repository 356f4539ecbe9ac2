/*
 * Reports whether an object can be edited only at design time.
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface DesignTimeEditable
{
	public boolean isDesignTimeEditableOnly();
}
