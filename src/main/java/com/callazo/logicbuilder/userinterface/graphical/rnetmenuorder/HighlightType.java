package com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder;

/**
 * Types of highlighting style to use for this line.
 *
 */
public enum HighlightType
{
	/**
	 * A row is Normal when every screen is shown, Highlighted when its object has the chosen
	 * screen enabled, and Dimmed otherwise.
	 */
	Normal,
	Highlighted,
	Dimmed
}
