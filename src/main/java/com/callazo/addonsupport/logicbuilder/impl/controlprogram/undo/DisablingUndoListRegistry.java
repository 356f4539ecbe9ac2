package com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Collects the undo lists given out during one add-on operation so they can all be disabled
 * when the operation completes or is cancelled.
 */
public class DisablingUndoListRegistry
{
	@NotNull private final List<DisablingUndoList> undoLists;

	/**
	 * The given list is kept and added to as is, so it must be modifiable.
	 */
	public DisablingUndoListRegistry(@NotNull List<DisablingUndoList> undoLists)
	{
		this.undoLists = undoLists;
	}

	public void register(@NotNull DisablingUndoList disablingUndoList)
	{
		undoLists.add(disablingUndoList);
	}

	public void disableAll()
	{
		// Lists registered after this call stay enabled until disableAll runs again.
		for (DisablingUndoList undoList : undoLists)
			undoList.disable();
	}
}
