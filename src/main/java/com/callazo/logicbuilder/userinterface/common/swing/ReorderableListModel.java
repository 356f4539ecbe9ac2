package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.ReorderableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model for lists that have to be reorderable
 *
 */
public class ReorderableListModel extends AbstractListModel
{
	/**
	 * The list is held, not copied, so every change made through this model also changes the
	 * caller's list.
	 */
	private ReorderableList list;

	/**
	 *
	 * @param list - you must make a copy of this list and pass it in if you don't want
	 * the model doing things with your list.
	 */
	public ReorderableListModel(ReorderableList list)
	{
		this.list = list;
	}

	public Object getElementAt(int index)
	{
		return list.get(index);
	}

	public int getSize()
	{
		return list.size();
	}

	public void moveAfter(List elementsToMove)
	{
		list.moveDown(elementsToMove);
		// The event covers the whole list, since a move can shift any element; the end index is
		// one past the last element.
		fireContentsChanged(this, 0, list.size());
	}

	public void moveBefore(List elementsToMove)
	{
		list.moveUp(elementsToMove);
		fireContentsChanged(this, 0, list.size());
	}

	public void remove(Object object)
	{
		// The index must be read before removal, because afterwards indexOf would no longer find
		// the object.
		int index = list.indexOf(object);
		list.remove(object);
		fireIntervalRemoved(this, index, index);
	}

	public void add(Object object)
	{
		list.add(object);
		int index = list.size() - 1;
		fireIntervalAdded(this, index, index);
	}

	public List copyValues()
	{
		return new ArrayList(list);
	}

	public void clear()
	{
		if (list.size() == 0)
		{
			return;
		}
		int oldSize = list.size();
		list.clear();
		// The event uses the old size, taken before clearing; an empty list returns early and
		// fires nothing.
		fireIntervalRemoved(this, 0, oldSize - 1);
	}

	public void setList(List list)
	{
		// This fires one removal for the old contents, then a single add event covering all new
		// elements.
		clear();
		for (Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			Object o = iterator.next();
			this.list.add(o);
		}

		if (this.list.size() > 0)
		{
			fireIntervalAdded(this, 0, this.list.size() - 1);
		}
	}

	public int indexOf(Object object)
	{
		return list.indexOf(object);
	}
}
