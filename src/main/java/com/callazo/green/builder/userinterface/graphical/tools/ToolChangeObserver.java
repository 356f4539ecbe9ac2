/*
 * Callback receiving the newly selected tool, which may be null.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

public interface ToolChangeObserver {
	public void toolChange(Tool tool);
}
