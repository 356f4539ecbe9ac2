/*
 * Node property editor dialog: a threaded properties editor dialog owned by the given window,
 * passing its own class to the base constructor.
 */
package com.callazo.green.config.ui.properties;

import com.callazo.green.toolscommon.properties.swing.properties.ThreadedSwingPropertiesEditorDialog;

import java.awt.Window;

public class NodePropertyDialog extends ThreadedSwingPropertiesEditorDialog
{
	public NodePropertyDialog(Window parent)
	{
		super(parent, NodePropertyDialog.class);
	}
}
