package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;

import java.awt.Color;

/**
 * Mutable drawing properties of a figure: colors, fill, and line patterns.
 */
public interface FigureProperties
{
	public Color getForeground();
	public void setForeground( Color foreground );

	public Color getBackground();
	public void setBackground( Color background );

	/** Set the intial value of whether or not the figure is filled.
	 * This only affects new figures. While true for most Figures,
	 * Arcs start unfilled.
	 */
	public boolean isFilled();

	/**
	 * Affects only figures created afterwards, as isFilled describes.
	 */
	public void setFilled( boolean figureFilled );

	/**
	 * Fill and line patterns are separate and are set independently of the filled flag.
	 */
	public void setFillPattern( FillPattern fillPattern );
	public FillPattern getFillPattern();

	public void setLinePattern( StrokePattern linePattern );
	public StrokePattern getLinePattern();
}
