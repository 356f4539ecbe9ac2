/*
 * Per-entity selection handles: positions are recomputed on demand, painted in a given color, and
 * hit-tested by returning a handle index or -1.
 */
package com.callazo.green.builder.foundation.selection;

import com.callazo.green.builder.foundation.entities.Entity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

public interface SelectionHandleStrategy
{
	public Entity getEntity();
	
	public void updateHandlePositions();
	
	public void paint(Graphics2D graphics,Color outterColor);
	public int contains(Point p);
	public int getCorner(Point p);
}
