/*
 * Builds a fresh undo list around the program's undo lord on every call, so nothing is shared
 * between calls.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import org.jetbrains.annotations.NotNull;

public class ControlProgramUndoListOperation implements UndoListOperation
{
	@NotNull private DisablingUndoListRegistry disablingUndoListRegistry;

	public ControlProgramUndoListOperation(@NotNull DisablingUndoListRegistry disablingUndoListRegistry)
	{
		this.disablingUndoListRegistry = disablingUndoListRegistry;
	}

	@Override
	@NotNull
	public UndoList generateUndoList(@NotNull ControlProgram controlProgram)
	{
		DisablingUndoList disablingUndoList = new DisablingUndoList(controlProgram.getUndoLord());
		// Registering each new list lets the registry reach it later. Two calls produce two
		// separate registered lists.
		disablingUndoListRegistry.register(disablingUndoList);
		return disablingUndoList;
	}
}
