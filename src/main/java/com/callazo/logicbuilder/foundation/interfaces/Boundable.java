/*
 * Exposes the bounding rectangle of an object as an AWT Rectangle.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import java.awt.Rectangle;

public interface Boundable
{
	public Rectangle getBounds();
}
