/*
 * Returns one prebuilt undo list for every program and ignores the argument. The list is not
 * registered here, so whoever supplies it handles registration.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import org.jetbrains.annotations.NotNull;

public class ExistingUndoListOperation implements UndoListOperation
{
	private final DisablingUndoList disablingUndoList;

	public ExistingUndoListOperation(DisablingUndoList disablingUndoList)
	{
		this.disablingUndoList = disablingUndoList;
	}

	@Override
	@NotNull
	public UndoList generateUndoList(@NotNull ControlProgram controlProgram)
	{
		return disablingUndoList;
	}
}
