/*
 * Builds a registry that starts with an empty list of disabling undo lists.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo;

import java.util.ArrayList;

public class DisablingUndoListRegistryFactory
{
	public DisablingUndoListRegistry create()
	{
		return new DisablingUndoListRegistry(new ArrayList<>());
	}
}
