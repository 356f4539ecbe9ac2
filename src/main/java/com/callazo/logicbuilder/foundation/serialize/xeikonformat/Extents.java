package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import java.awt.Point;

/**
 * General class used to encapsulate variables determining an object's position and size.
 */
public class Extents {
	/**
	 * Top left corner of object.
	 */
	public Point topLeft;
	/**
	 * Bottom right corner of object.
	 */
	public Point bottomRight;
	/**
	 * Throws NullPointerException if either corner has not been set.
	 */
	public String toString()
	{
		return "TopLeft ( " + topLeft.x + ", " + topLeft.y + " )  BottomRight ( " + bottomRight.x + ", " + bottomRight.y + " )";
	}
}
