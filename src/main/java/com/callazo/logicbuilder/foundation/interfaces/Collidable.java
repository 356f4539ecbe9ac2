/*
 * Bounded, highlightable items with a type code and a list of collision rectangles.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import java.awt.Rectangle;
import java.util.List;

public interface Collidable extends Boundable, Highlightable
{
	/**
	 * The type codes 1, 2 and 4 are distinct powers of two, so they can be OR'd into a mask such
	 * as MICROBLOCK | GROUP = 5.
	 */
	public static final int MICROBLOCK = 1;
	public static final int CONNECTOR  = 2;
	public static final int GROUP      = 4;

	public int getCollidableType();
	public List<Rectangle> getCollisionRectangles();
}
