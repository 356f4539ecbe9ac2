/*
 * Reports whether an object is currently in design-time mode.
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface DesignTimeEnabled
{
	boolean isDesignTime();
}
