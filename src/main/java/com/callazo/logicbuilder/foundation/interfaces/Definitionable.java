/*
 * Displayable object that can report the Definition it was built from.
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface Definitionable extends UserDisplayable
{
	public Definition getDefinition();
}
