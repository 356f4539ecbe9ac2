/*
 * Declares segment parts whose rendered size is derived from the size of the preview they sit in.
 */
package com.callazo.green.builder.foundation.entities.preview;

import java.awt.Dimension;

public interface SegmentSizeDependantPart extends SegmentPart
{	
	/**
	 * May change the argument; Underline adds its thickness to the given height, then copies it.
	 */
	public void determineRenderedSize(Dimension previewParentSize);
}
