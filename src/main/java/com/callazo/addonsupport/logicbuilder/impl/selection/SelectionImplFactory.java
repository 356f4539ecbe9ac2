/*
 * Wraps the items of a SelectionLord as add-on objects and bundles them in a SelectionImpl,
 * delegating each conversion to the LogicApiObjectFactory with the given LogicBlock and control
 * program context. initialize must run before create receives non-null arguments, because create
 * then calls the factory that initialize set.
 */
package com.callazo.addonsupport.logicbuilder.impl.selection;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramContext;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;

import java.util.List;

public class SelectionImplFactory
{
	private LogicApiObjectFactory logicApiObjectFactory;


	public void initialize(LogicApiObjectFactory logicApiObjectFactory)
	{
		this.logicApiObjectFactory = logicApiObjectFactory;
	}


	public SelectionImpl create(SelectionLord selectionLord, LogicBlock logicBlock, ControlProgramContext controlProgramContext)
	{
		// Any null argument yields a new empty selection, and this path does not need initialize
		// to have run.
		if (selectionLord == null || logicBlock == null || controlProgramContext == null)
		{
			return new SelectionImpl();
		}

		List<Microblock> microblocks = logicApiObjectFactory.createMicroblocks(selectionLord.getMicroblocks(), logicBlock, controlProgramContext);
		List<Label> labels = logicApiObjectFactory.createLabels(selectionLord.getLabels(), logicBlock, controlProgramContext);
		List<Figure> figures = logicApiObjectFactory.createFigures(selectionLord.getFigures(), logicBlock, controlProgramContext);
		List<Wire> wires = logicApiObjectFactory.createWires(selectionLord.getWires(), logicBlock, controlProgramContext);

		// The lists are built in the order microblocks, labels, figures, wires, but the
		// constructor takes figures before labels, so they are passed in the constructor's order.
		return new SelectionImpl(microblocks, figures, labels, wires);
	}
}
