/*
 * Pairs a selection handle strategy with the index its contains returned for a point. Callers can
 * then learn which entity was hit and which handle.
 */
package com.callazo.green.builder.foundation.selection;

import com.callazo.green.builder.foundation.entities.Entity;

import java.awt.Point;

public class HandleInfo
{
	private SelectionHandleStrategy selectionHandleStrategy;
	private int corner;

	public HandleInfo(SelectionHandleStrategy selectionHandleStrategy, int corner)
	{
		this.selectionHandleStrategy = selectionHandleStrategy;
		this.corner = corner;
	}

	public Entity getEntity()
	{
		return selectionHandleStrategy.getEntity();
	}

	public int getCorner()
	{
		return corner;
	}

	public boolean contains(Point point)
	{
		return selectionHandleStrategy.contains(point) != -1;
	}
}
