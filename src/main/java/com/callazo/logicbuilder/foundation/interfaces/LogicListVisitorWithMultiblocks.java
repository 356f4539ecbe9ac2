/*
 * Visitor for logic list contents in which each callback also receives the LogicList holding the
 * visited item, so items inside multiblocks can be traced back to their list. The element flags
 * are powers of two that are OR'd into the mask a caller passes. For example, MICROBLOCKS | WIRES
 * = 5 visits only microblocks and wires.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

public interface LogicListVisitorWithMultiblocks
{
	public static final int MICROBLOCKS = 1;
	public static final int LABELS = 2;
	public static final int WIRES  = 4;
	public static final int FIGURES = 8;
	/**
	 * MULTIBLOCKS (16) is not part of ALL (15) or LOGIC (7), so a caller must add it explicitly,
	 * as in ALL | MULTIBLOCKS = 31.
	 */
	public static final int MULTIBLOCKS = 16;
	
	public static final int ALL = MICROBLOCKS | LABELS | WIRES | FIGURES;
	public static final int LOGIC = MICROBLOCKS | LABELS | WIRES;

	public void visitingMicroblock( LogicList logicListContainingMicroblock, Microblock microblock );
	public void visitingWire( LogicList logicListContainingMicroblock, Wire wire );
	public void visitingLabel( LogicList logicListContainingMicroblock, Label label );
	public void visitingFigure( LogicList logicListContainingMicroblock, Figure figure );
}
