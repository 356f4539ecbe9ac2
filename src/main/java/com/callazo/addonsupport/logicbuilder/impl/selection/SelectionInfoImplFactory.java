/*
 * Snapshots the sizes of a SelectionLord's four selected-item collections into a
 * SelectionInfoImpl; selectionLord must be non-null, because its getters are called directly.
 */
package com.callazo.addonsupport.logicbuilder.impl.selection;

import com.callazo.logicbuilder.foundation.SelectionLord;

public class SelectionInfoImplFactory
{
	public SelectionInfoImpl create(SelectionLord selectionLord)
	{
		int numberOfMicroblocks = selectionLord.getMicroblocks().size();
		int numberOfFigures = selectionLord.getFigures().size();
		int numberOfLabels = selectionLord.getLabels().size();
		int numberOfWires = selectionLord.getWires().size();

		return new SelectionInfoImpl(numberOfMicroblocks, numberOfFigures, numberOfLabels, numberOfWires);
	}
}
