/*
 * Builds a placeholder Swing panel for a variable image decorator that holds only a fixed label
 * saying it is not editable here. The constructor builds the panel once. initialize records the
 * decorator information, and getComponent returns that same panel on every call.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.foundation.shape.ImageLord;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Description: This class is responsible for pulling up the interface to a single Variable Image Decorator in the shape editor tab panes.</p>
 */
public class VariableImageDecoratorInformationPane
{
	private JPanel mainPanel;

	private LanguageInfo languageInfo;
	private boolean isReadOnly;
	private MicroblockShapeDefinitionEditor.VariableImageDecoratorInformation decoratorInformation;

	public VariableImageDecoratorInformationPane(LanguageInfo languageInfo, ImageLord imageLord, boolean readOnly)
	{
		this.languageInfo = languageInfo;
		isReadOnly = readOnly;

		// Creates the panel before anything else, so getComponent never returns null once
		// construction ends.
		setupUI();
		enableAppropriately();
	}

	private void setupUI()
	{
		mainPanel = new JPanel();

		JLabel label = new JLabel("Variable Image. Currently not editable via this mechanism.");
		mainPanel.add(label);
	}

	/**
	 * Replaces any earlier decorator information; the panel's content stays the same whatever is
	 * passed.
	 */
	public void initialize(MicroblockShapeDefinitionEditor.VariableImageDecoratorInformation information)
	{
		decoratorInformation = information;
	}

	public Component getComponent()
	{
		return mainPanel;
	}

	private void enableAppropriately()
	{
		boolean enable = ! isReadOnly;
	}
}
