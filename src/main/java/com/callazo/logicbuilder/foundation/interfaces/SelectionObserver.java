package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.SelectionLord;

/**
 * Implementations are told whenever the selection in a logic list changes; the dirty region leaves
 * out the overlap between the old and new selections.
 */
public interface SelectionObserver
{
	/**
	 *
	 * @param source the list in which the selection changed.
	 * @param e the selection lord holding the selection.
	 * @param lastSelection the object which was last selected before this event.
	 * @param inDirtyRegion The dirty region associated with what has been selected or deselected.
	 *  This dirty region does not box the intersection of the last selected object with the newly
	 *  selected object.
	 */
	public void selectionChanged(LogicList source, SelectionLord e, Object lastSelection, DirtyRegion inDirtyRegion);
}
