/*
 * Property panel bound to one tool, which it can refresh on demand.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

public interface ToolPropertiesPanel extends PropertyPanel {
	public void setTool(Tool tool);
	public void refresh();
}
