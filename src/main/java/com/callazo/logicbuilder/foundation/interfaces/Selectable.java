/*
 * Contract for objects that paint their selection handles, given a graphics context, scale, colour
 * and language information.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Graphics2D;

public interface Selectable
{
	public static final int MAXIMUM_SELECTION_EXENSION = 10;

	public void paintHandles(Graphics2D g2, float scale, Color color, LanguageInfo languageInfo );
}
