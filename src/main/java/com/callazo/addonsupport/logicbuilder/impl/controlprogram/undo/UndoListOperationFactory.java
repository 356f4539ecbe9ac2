/*
 * Offers three ways to get an undo list operation that groups several edits under one memento.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo;

import com.callazo.logicbuilder.foundation.CompoundMemento;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class UndoListOperationFactory
{
	/**
	 * Uses a new, empty registry that no caller holds, so lists registered in it cannot be reached
	 * through any caller's registry.
	 */
	public UndoListOperation createOneMementoForMultipleOperations(@NotNull String undoDescription)
	{
		return new CompoundUndoListOperation(undoDescription, new HashMap<>(), new DisablingUndoListRegistry(new ArrayList<>()));
	}

	public UndoListOperation createOneMementoForMultipleOperations(@NotNull String undoDescription, @NotNull DisablingUndoListRegistry disablingUndoListRegistry)
	{
		return new CompoundUndoListOperation(undoDescription, new HashMap<>(), disablingUndoListRegistry);
	}

	/**
	 * Wraps an existing compound memento and registers its list right away, so every program asked
	 * about gets that same list.
	 */
	public UndoListOperation createOneMementoForMultipleOperations(@NotNull CompoundMemento compoundMemento, @NotNull DisablingUndoListRegistry disablingUndoListRegistry)
	{
		DisablingUndoList disablingUndoList = new DisablingUndoList(compoundMemento);
		disablingUndoListRegistry.register(disablingUndoList);
		return new ExistingUndoListOperation(disablingUndoList);
	}
}
