package com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo;

import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import org.jetbrains.annotations.NotNull;

import java.util.Iterator;

/**
 * Undo list handed to add-on actions. It passes mementos on to the real list until it is
 * disabled; after that, changes made through a kept reference are refused, so an add-on cannot
 * record undo steps once its action is over.
 */
public class DisablingUndoList implements UndoList
{
	@NotNull private final UndoList undoList;
	private boolean disabled = false;

	public DisablingUndoList(@NotNull UndoList undoList)
	{
		this.undoList = undoList;
	}

	/**
	 * Disabling is one-way: nothing enables the list again.
	 */
	public void disable()
	{
		disabled = true;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	@Override
	public void add(Memento m)
	{
		if (disabled)
			throw new IllegalStateException("The undo list of this action can no longer be changed");
		undoList.add(m);
	}

	@Override
	public Iterator<Memento> undoIterator()
	{
		// Reading the undo history still works after disable. Only add is refused.
		return undoList.undoIterator();
	}
}
