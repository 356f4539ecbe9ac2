/*
 * Debug-tree node for the undo lord with two group children, Undo then Redo. Each group holds one
 * MementoTreeNode per memento from the lord's undo or redo iterator. Both groups appear even when
 * an iterator yields nothing.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public class UndoLordTreeNode extends LogicBuilderDebugTreeNode
{
	public UndoLordTreeNode(UndoLord undoLord, boolean searchChildrenNormally, DebugTreeOptions debugInfo)
	{
		super(undoLord, searchChildrenNormally, debugInfo);
	}

	private UndoLord getUndoLord()
	{
		return (UndoLord)getUserObject();
	}

	public String toString(LanguageInfo currentLanguage)
	{
		return "UndoLord";
	}

	public Icon getIcon()
	{
		return null;
	}

	public void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo currentLanguage, ValueSetIdentifier valueSetIdentifier)
	{
	}

	// "Tree" node methods
	public boolean isExpandable()
	{
		return true;
	}

	protected List loadChildren()
	{
		final List children = new LinkedList();

		GenericTreeNode undoMementos = new GenericTreeNode("Undo", false, getDebugOptions());
		GenericTreeNode redoMementos = new GenericTreeNode("Redo", false, getDebugOptions());

		// The groups go into the list before they are filled; the list holds the same objects, so
		// mementos added afterwards still show.
		children.add(undoMementos);
		children.add(redoMementos);

		addMementos(undoMementos, getUndoLord().undoIterator());
		addMementos(redoMementos, getUndoLord().redoIterator());

		return children;
	}

	/**
	 * Drains the iterator, adding children in the order it yields them; memento nodes get false as
	 * their search flag.
	 */
	private void addMementos(GenericTreeNode parent, Iterator<Memento> iterator)
	{
		while (iterator.hasNext())
		{
			Memento memento = iterator.next();
			MementoTreeNode mementoTreeNode = new MementoTreeNode(memento, false, getDebugOptions());
			parent.add(mementoTreeNode);
		}
	}
}
