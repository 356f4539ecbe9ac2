/*
 * Paintable editor whose EditorInteraction can be replaced after it is created.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.services.EditorInteraction;

public interface DefinitionableEditor extends Paintable
{
	public void setInteraction( EditorInteraction interaction );
}
