/*
 * Read-only figure with colors, fill and line patterns, a fill flag and a reference name.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;

import java.awt.Color;

public interface ImmutableFigure
{
	/**
	 * The five property names follow the same order as the first five getters below; the reference
	 * name has no entry here.
	 */
	public static final String[] propertyNames = new String[] {
		"foreground",
		"background",
		"fill-patterns",
		"line-patterns",
		"is-filled",
	};

	public Color getForeground();
	public Color getBackground();
	public FillPattern getFillPattern();
	public StrokePattern getLinePattern();
	public boolean isFilled();
	public String getReferenceName();
}
