/*
 * Area that tests and intersects rectangles, clears itself on a Graphics2D and reports its bounds.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface DirtyRegion
{
	boolean intersects(Rectangle r);
	Rectangle intersection(Rectangle r);
	void clearRegion( Graphics2D g2d );
	public Rectangle getBounds();
}
