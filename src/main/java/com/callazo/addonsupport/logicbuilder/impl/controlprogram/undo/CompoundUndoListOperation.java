/*
 * Hands out one undo list per control program and reuses it on every later request for that
 * program, so several operations on the same program land in one compound memento with the shared
 * description. The map acts as a cache shared across calls. Each list is registered with the
 * registry once, when it is first built.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CompoundUndoListOperation implements UndoListOperation
{
	@NotNull private String undoDescription;
	@NotNull private Map<ControlProgram, DisablingUndoList> controlProgramToUndoListMap;
	@NotNull private DisablingUndoListRegistry disablingUndoListRegistry;

	public CompoundUndoListOperation(@NotNull String undoDescription, @NotNull Map<ControlProgram, DisablingUndoList> controlProgramToUndoListMap, @NotNull DisablingUndoListRegistry disablingUndoListRegistry)
	{
		this.undoDescription = undoDescription;
		this.controlProgramToUndoListMap = controlProgramToUndoListMap;
		this.disablingUndoListRegistry = disablingUndoListRegistry;
	}

	@Override
	@NotNull
	public UndoList generateUndoList(@NotNull ControlProgram controlProgram)
	{
		DisablingUndoList disablingUndoList = controlProgramToUndoListMap.get(controlProgram);
		// Only the first request for a program builds, caches and registers a list. Repeat
		// requests return the cached list without registering it again.
		if (disablingUndoList == null)
		{
			disablingUndoList = createMemento(controlProgram);
			controlProgramToUndoListMap.put(controlProgram, disablingUndoList);
			disablingUndoListRegistry.register(disablingUndoList);
		}
		return disablingUndoList;
	}

	@NotNull
	private DisablingUndoList createMemento(@NotNull ControlProgram controlProgram)
	{
		return new DisablingUndoList(new AddonCompoundMemento(controlProgram.getUndoLord(), undoDescription));
	}
}
