/*
 * Base for line patterns: subclasses supply the Stroke, and this class applies it or draws a
 * sample line with it.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;

public abstract class StrokePattern implements Pattern
{
    public abstract Stroke  getStroke();

	public void setPatternPaint(Graphics2D g, Color fgColor, Color bgColor) {
		Stroke s = getStroke();
		g.setStroke(s);
	}

	public void paint(Graphics2D g, Color color, Color bg, Dimension dim) {
		
		Stroke oldStroke = g.getStroke();
		
		Stroke newStroke = getStroke();		// abstract method should be impemented in sub class
		
		g.setColor(color);
		g.setStroke(newStroke);
		
		// Integer halving centers the line, so a height of 11 gives row 5.
		int y = dim.height / 2;
		g.drawLine(0,y,dim.width,y);

		// The stroke is restored, but g keeps the new color.
		g.setStroke(oldStroke);
	}

	public String toString(){
		return getName();
	}
}
