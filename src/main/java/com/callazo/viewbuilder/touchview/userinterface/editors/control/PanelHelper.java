/*
 * Static builders for a labelled path field. The overloads that take a resource key, or use one of
 * two fixed keys, resolve the label text through LanguageInfo and all end in the JLabel overload.
 * That overload stacks the label above the field in a vertical box, sizes both with the editor
 * helpers, and left-aligns the panel so it lines up inside box-layout parents.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PanelHelper {

	public static JPanel createPathToMicroblockPanel(ValidateableTextField pathMicroblockField, LanguageInfo languageInfo) {
		return createPathToMicroblockPanel(pathMicroblockField, "editor.path-to-microblock-property", languageInfo);
	}

	public static JPanel createPathToBinaryMicroblockPanel(ValidateableTextField pathMicroblockField, LanguageInfo languageInfo) {
		// This differs from the method above only in the resource key used for the label.
		return createPathToMicroblockPanel(pathMicroblockField, "editor.path-to-binary-microblock", languageInfo);
	}

	public static JPanel createPathToMicroblockPanel(ValidateableTextField pathMicroblockField, String resourceKey, LanguageInfo languageInfo) {
		JLabel label = new JLabel(languageInfo.getText(resourceKey));
		return createPathToMicroblockPanel(pathMicroblockField, label);
	}

	public static JPanel createPathToMicroblockPanel(ValidateableTextField pathMicroblockField, JLabel label) {
		JPanel gqlPanel = new JPanel();
		gqlPanel.setLayout(new BoxLayout(gqlPanel, BoxLayout.Y_AXIS));
		gqlPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		BasicEditorAbstract.sizeLabel(label);
		BasicEditorAbstract.sizeField(pathMicroblockField);
		gqlPanel.add(label);
		gqlPanel.add(pathMicroblockField);
		return gqlPanel;
	}

}
