/*
 * Takes selection-changed listener registrations without keeping any of them.
 * SelectionChangeHandler, by contrast, holds its listeners in a copy-on-write list and calls each
 * one on a selection change.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless.listeners;

import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;
import com.callazo.addonsupport.logicbuilder.selection.SelectionChangedListener;

import org.jetbrains.annotations.NotNull;

public class HeadlessSelectionChangedListenerManager implements ListenerManager<SelectionChangedListener>
{
	public static final HeadlessSelectionChangedListenerManager SINGLETON = new HeadlessSelectionChangedListenerManager();

	@Override
	public void addListener(@NotNull SelectionChangedListener selectionChangedListener)
	{
		//nothing
	}

	@Override
	public void removeListener(@NotNull SelectionChangedListener selectionChangedListener)
	{
		//nothing
	}
}
