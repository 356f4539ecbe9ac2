package com.callazo.addonsupport.logicbuilder.impl.selection;

import java.util.ArrayList;
import java.util.List;

/**
 * Copy on write: each add or remove swaps in a fresh list, so a list returned by getList is never
 * changed afterwards and can be iterated while listeners change. The field is neither volatile nor
 * guarded, and two writers at once can lose an update.
 */
public class FastThreadSafeList<T>
{
	private List<T> list;


	/**
	 * The given list is used as is until the first add or remove copies it, so a caller still
	 * holding it can change what getList returns until then.
	 */
	public FastThreadSafeList(List<T> list)
	{
		this.list = list;
	}


	public FastThreadSafeList()
	{
		this(new ArrayList<>());
	}


	// copy on write, so a list already handed out by getList() is never modified
	public void add(T toAdd)
	{
		list = new ArrayList<>(list);
		list.add(toAdd);
	}


	public void remove(T toRemove)
	{
		// Only the first equal element is removed; if there is none, the list stays the same apart
		// from being copied.
		list = new ArrayList<>(list);
		list.remove(toRemove);
	}


	public List<T> getList()
	{
		return list;
	}
}
