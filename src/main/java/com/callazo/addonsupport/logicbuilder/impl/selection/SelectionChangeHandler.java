/*
 * Passes selection changes reported by the logic builder's SelectionService on to add-on
 * SelectionChangedListeners. The constructor registers this object as an observer, and addListener
 * and removeListener edit the FastThreadSafeList passed in. On each change, selectionChanged
 * checks that there are listeners and a current control program. It then builds one SelectionInfo
 * from the SelectionLord counts and one reference to that program, and hands the same two objects
 * to every listener in turn.
 */
package com.callazo.addonsupport.logicbuilder.impl.selection;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ReferenceObjectFactory;
import com.callazo.addonsupport.logicbuilder.selection.SelectionChangedListener;
import com.callazo.addonsupport.logicbuilder.selection.SelectionChangedListenerManager;
import com.callazo.addonsupport.logicbuilder.selection.SelectionInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.SelectionObserver;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import org.jetbrains.annotations.NotNull;

public class SelectionChangeHandler implements SelectionObserver, SelectionChangedListenerManager
{
	private SelectionInfoImplFactory selectionInfoImplFactory;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private FastThreadSafeList<SelectionChangedListener> listeners;
	private ReferenceObjectFactory referenceObjectFactory;


	public SelectionChangeHandler(SelectionService selectionService,
								  SelectionInfoImplFactory selectionInfoImplFactory,
								  ControlProgramViewInfoLord controlProgramViewInfoLord,
								  FastThreadSafeList<SelectionChangedListener> listeners,
							      ReferenceObjectFactory referenceObjectFactory)
	{
		this.selectionInfoImplFactory = selectionInfoImplFactory;
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.listeners = listeners;
		this.referenceObjectFactory = referenceObjectFactory;

		// The observer is registered before any listener is added; until a listener is added,
		// selectionChanged returns at its first check.
		selectionService.addSelectionObserver(this, false);
	}


	@Override
	public void addListener(@NotNull SelectionChangedListener selectionChangedListener)
	{
		listeners.add(selectionChangedListener);
	}


	@Override
	public void removeListener(@NotNull SelectionChangedListener selectionChangedListener)
	{
		listeners.remove(selectionChangedListener);
	}


	@Override
	public void selectionChanged(LogicList logicList, SelectionLord selectionLord, Object o, DirtyRegion dirtyRegion)
	{
		// Returning here skips the view lookup and object creation when nobody is listening.
		if (listeners.getList().isEmpty())
		{
			return;
		}

		ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		// Without a current control program no reference can be made, so listeners are not told
		// about this change.
		if (currentControlProgram == null)
		{
			return;
		}

		notifyListeners(selectionLord, currentControlProgram);
	}


	private void notifyListeners(SelectionLord selectionLord, ControlProgram currentControlProgram)
	{
		SelectionInfo selection = selectionInfoImplFactory.create(selectionLord);
		ControlProgramReference controlProgramReference = referenceObjectFactory.create(currentControlProgram);
		// add and remove replace the held list with a copy instead of changing it, so a listener
		// that registers or unregisters during this loop does not disturb the iteration.
		for (SelectionChangedListener listener : listeners.getList())
		{
			listener.selectionChanged(controlProgramReference, selection);
		}
	}
}
