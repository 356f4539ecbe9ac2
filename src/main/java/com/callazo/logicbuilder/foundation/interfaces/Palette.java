/*
 * Read-only drawing defaults: foreground and background colors, line and fill patterns, fill flag,
 * glyph set and transparent background.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;

import java.awt.Color;

public interface Palette
{
	public Color getForegroundColor();
	public Color getBackgroundColor();

	public Pattern getLinePattern();
	public Pattern getFillPattern();
	public boolean isFilled();

	public GlyphSet getGlyphSet();

	public boolean isTransparentBackground();
}
