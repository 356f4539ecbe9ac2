/*
 * Holds the two switches that debug tree nodes consult while building children; both start on, and
 * each has a getter and a setter that share its name.
 */
package com.callazo.logicbuilder.userinterface.debug.tree;

public class DebugTreeOptions
{
	private boolean showJunctions = true;
	private boolean showProperties = true;

	public DebugTreeOptions()
	{
	}

	public boolean showJunctions()
	{
		return showJunctions;
	}

	public void showJunctions(boolean showJunctions)
	{
		this.showJunctions = showJunctions;
	}

	public boolean showProperties()
	{
		return showProperties;
	}

	public void showProperties(boolean showProperties)
	{
		this.showProperties = showProperties;
	}
}
