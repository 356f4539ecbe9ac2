/*
 * Supplies a text description of an object's state for debugging output.
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface Debuggable
{
	public String getDebugInfo();
}
