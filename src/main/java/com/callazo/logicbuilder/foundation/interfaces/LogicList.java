package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.group.Groupings;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

/**
 * The collection of microblocks, wires, labels, and figures on one logic page, with paint and
 * visit support.
 */
public interface LogicList extends Debuggable, Paintable, TestSetupGenerator
{
	public void addWire( Wire wire );
	public void removeWire( Wire wire );
	public List<Wire> getWires();
	/**
	 * The bulk add and remove methods take untyped lists, so the element types are not checked by
	 * the compiler.
	 */
	public void removeWires( List wires );
	public void addWires( List wires );
	/**
	 * Look up a wire by its string id; labels, microblocks, and figures below follow the same
	 * pattern.
	 */
	public Wire getWire( String wireId );

	public void addLabel( Label label );
	public void removeLabel( Label label );
	public void removeLabels( List<Label> labelsToDelete );
	public void addLabels( List labelsToAdd );
	public List<Label> getLabels();
	public Label getLabel( String labelId );

	public void addMicroblock( Microblock microblock );
	public void removeMicroblock( Microblock microblock );
	public List<Microblock> getMicroblocks();
	public List<Microblock> getMicroblocksAsFlatList(); // Multiblocks are exploded. // Go through the microblocks in the LogicList and all of the inside microblocks of any multiblocks and package it into a list quicky.
	public void removeMicroblocks( List microblocksToRemoveNow );
	public void addMicroblocks(List microblocks);
	/**
	 * Microblocks can be found either by string id here or by long id lower down.
	 */
	public Microblock getMicroblock( String microblockId );

	public void addFigure( Figure figure );
	public void removeFigure( Figure figure );
	public List<Figure> getFigures();
	public void removeFigures( List figures );
	public void addFigures( List figures );
	public Figure getFigure( String figureID );
	
	/**
	 * Removes every wire, label, microblock, and figure.
	 */
	public void clear();
	public void removeAll( LogicList logicList ); // This deletes wires that are connected to microblocks that will be removed if they are not also included in the list.
	public void addAll( LogicList logicList );
	/**
	 * Compare containsNoLogicItems, which may ignore figures.
	 */
	public boolean isEmpty();

	/**
	 * Printing is separate from paint, and output is limited to the dirty region.
	 */
	public void print( Graphics2D graphics, float s, final DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier );

	/**
	 * With reportLabelsTightly, label bounds are measured closely rather than loosely.
	 */
	public Rectangle calculateSmallestRectangle(final boolean reportLabelsTightly);
	/**
	 * Recomputes cached bounds; call it after items move, before getBounds.
	 */
	public void recalcuateBounds();
	public Rectangle getBounds();

	/** using this interface for speed */
	public void visitElements(int elementsToVisit, final LogicListVisitor visitor);
	public void visitElementsCancelable(int elementsToVisit, final LogicListVisitorCancelable visitor);
	/**
	 * Also visits items inside multiblocks and passes along the list that holds each item.
	 */
	public void visitElementsAndMultiblocks( int elementsToVisit, final LogicListVisitorWithMultiblocks visitor );

	public boolean contains( Microblock microblock );
	public boolean contains( Wire microblock );
	public boolean contains( Label microblock );
	public boolean contains( Figure figure );
	/**
	 * Generic overload for callers that do not know the item's type.
	 */
	public boolean contains( Object object );

	public boolean containsNoLogicItems();

	public List<Multiblock> getMultiblocks(); // Returns all of the multiblocks that are in this LogicList. There's no actual list of these assembled, because why waste the memory for something that is so rarely used?

	/**
	 * The total count of items in this list.
	 */
	public int size();

	/** If a programmer wants to delibrately copy the contents from one logic list into another, he should feel like he's intentionally doing it and be forced to target where the logic items will go. */
	public void copyTo( LogicList logicList );

	/**
	 * Finds a microblock by its numeric reference id.
	 */
	public Microblock getMicroblock( long microblockID );

	/**
	 * The groupings defined over this list's items.
	 */
	public Groupings getGroupings();
}
