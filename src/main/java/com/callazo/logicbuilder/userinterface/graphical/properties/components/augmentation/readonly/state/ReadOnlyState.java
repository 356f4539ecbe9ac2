/*
 * Contract for reading and flipping a field's read-only flag, and for asking whether the flag may
 * be flipped.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state;

public interface ReadOnlyState
{
   boolean isReadOnly();  

   void toggleReadOnlyState();
	
   boolean canBeAltered();	
}
