package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;

/** Generally, this should be implemented by all of the elements that appear on the LogicsPanel. Do not implement this in a GUI
 * widget (like buttons or panels). The interface is the optional part of the deal. Also, if a class is simply a container that does
 * have a paint interface it needs to implement, it should not implement this
 * (ex. There is no reason for Microblock to implement this. Just make MicroblockDefinition implement it.)
 */
public interface Paintable
{
	/**
	 * s is the drawing scale, and the value set selects which values are shown.
	 */
	public void paint( Graphics2D g2d, float s, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier );
}
