/*
 * Notified with the new ColorPattern when a pattern changes.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.displayedfields.ColorPattern;

public interface PatternInteraction
{
	public void patternChanged(ColorPattern colorPattern);
}
