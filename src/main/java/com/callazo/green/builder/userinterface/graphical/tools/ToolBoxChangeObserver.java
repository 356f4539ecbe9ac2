/*
 * Callback receiving the newly active tool box, which may be null.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

public interface ToolBoxChangeObserver
{
	public void toolBoxChange(ToolBox toolBox);
}
