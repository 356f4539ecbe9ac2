/*
 * Supplies the undo list that edits on a given control program should record into.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import org.jetbrains.annotations.NotNull;

public interface UndoListOperation
{
	@NotNull UndoList generateUndoList(@NotNull ControlProgram controlProgram);
}
