package com.callazo.logicbuilder.foundation.interfaces;

import java.awt.Rectangle;

/** Used for getting bounds in page coordinates */
public interface LogicPageBoundable
{
	/**
	 * Bounds in page coordinates, as opposed to getBounds.
	 */
	public Rectangle getLogicPageBounds();
}
