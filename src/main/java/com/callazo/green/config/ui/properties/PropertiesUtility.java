/*
 * Adds layout helpers to the shared properties utility: a notes tab that holds a notations field,
 * and rows that place several editor fields side by side. The tab variant builds the same row and
 * also registers each field with the tab for error tracking only, because the fields sit inside
 * the returned row panel rather than directly in the tab.
 */
package com.callazo.green.config.ui.properties;

import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.GridLayout;

import javax.swing.JPanel;

public class PropertiesUtility extends com.callazo.green.toolscommon.properties.swing.properties.PropertiesUtility
{
	//-----------------------------------------------------------------------------------------
	public static AbstractTabbedPropertiesSwingEditor.Tab createNotesTab(NotationsFieldSwing notationsFieldSwing)
	{
		// The notations field fills the whole tab as the BorderLayout centre.
		AbstractTabbedPropertiesSwingEditor.Tab tab = new AbstractTabbedPropertiesSwingEditor.Tab(new BorderLayout());
		tab.add(notationsFieldSwing, BorderLayout.CENTER);
		return tab;
	}

	//---------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	public static Component createMultipleHorizontalFieldLayout(AbstractTabbedPropertiesSwingEditor.Tab tabPanel, SwingEditorField... fields)
	{
		// Builds the same row as the overload below; the tab only learns of the fields for error
		// tracking, and the caller must add the returned panel.
		Component panel = createMultipleHorizontalFieldLayout(fields);

		for (int index = 0; index < fields.length; index++)
		{
			SwingEditorField field = fields[index];
			tabPanel.addForErrorTrackingOnly(field);
		}

		return panel;
	}

	//---------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	public static JPanel createMultipleHorizontalFieldLayout(SwingEditorField... fields)
	{
		JPanel panel = new JPanel();
		// One row with one equal-width cell per field and a 5 pixel horizontal gap; for example,
		// three fields in a 310 pixel row each get 100 pixels.
		panel.setLayout(new GridLayout(1, fields.length, 5, 0));
		panel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT); // lay the fields out from left to right

		for (int index = 0; index < fields.length; index++)
		{
			SwingEditorField field = fields[index];
			panel.add(field.getComponent());
		}

		return panel;
	}
}
