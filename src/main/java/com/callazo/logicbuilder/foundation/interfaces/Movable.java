package com.callazo.logicbuilder.foundation.interfaces;

import java.awt.Point;

/**
 * A Boundable that can be placed by its upper left corner.
 */
public interface Movable extends Boundable
{
	/** sets the upper left corner of the bounds of the movable to the given point. use translate to offset from current location, use set location to put the item in a specific location. */
	public void setLocation( Point upperLeft );

	/** gets the upper left corner of the bounds of the movable */
	public Point getLocation();
}
