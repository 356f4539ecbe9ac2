/*
 * Bounded item that draws a normal or stronger highlight at scale s in a given color, for a value
 * set.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;

public interface Highlightable extends Boundable
{
	/**
	 * A fixed limit of 30 that implementers can share.
	 */
	public static final int MAXIMUM_HIGHLIGHT_EXENSION = 30;
	public void highlight( Graphics2D graphics, float s, Color color, ValueSetIdentifier valueSetIdentifier );
	public void strongerHighlight( Graphics2D graphics, float s, Color color, ValueSetIdentifier valueSetIdentifier );
}
