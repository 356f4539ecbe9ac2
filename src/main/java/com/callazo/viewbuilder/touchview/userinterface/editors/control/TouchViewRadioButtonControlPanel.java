/*
 * Lays out the radio button editor: a vertical box holds the path row from PanelHelper, a grid of
 * three label and widget rows for editable, radio index and show selected, and glue at the bottom.
 * The widgets belong to the editor; only the path label is kept here, so setPathLabelText can
 * retitle it for each loaded control.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class TouchViewRadioButtonControlPanel {
    // Editor panel labels
    private JLabel pathLabel = new JLabel();

    public TouchViewRadioButtonControlPanel() {
    }

    public JPanel createPanel(ValidateableTextField microblockField, JCheckBox editableCheckBox, ValidateableTextField valueField, JCheckBox showSelectedCheckBox, LanguageInfo languageInfo) {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        // Leaves a 10 pixel empty margin on every side.
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        mainPanel.add(PanelHelper.createPathToMicroblockPanel(microblockField, pathLabel));
        mainPanel.add(createControlsPanel(editableCheckBox, valueField, showSelectedCheckBox, languageInfo));
        // Extra height goes to the glue, so the rows stay at the top.
        mainPanel.add(Box.createVerticalGlue());
        return mainPanel;
    }

    private JPanel createControlsPanel(JCheckBox editableCheckBox, ValidateableTextField valueField, JCheckBox showSelectedCheckBox, LanguageInfo languageInfo) {
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"), SwingConstants.RIGHT);
        // Labels the value field with the radio index text.
        JLabel valueLabel = new JLabel(languageInfo.getText("editor.radio-index"), SwingConstants.RIGHT);
        JLabel showSelectedLabel = new JLabel(languageInfo.getText("editor.show-selected"), SwingConstants.RIGHT);
        JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        controlsPanel.add(editableLabel);
        controlsPanel.add(editableCheckBox);
        controlsPanel.add(valueLabel);
        controlsPanel.add(valueField);
        controlsPanel.add(showSelectedLabel);
        controlsPanel.add(showSelectedCheckBox);
        // sizeField is applied to each widget in the grid, but not to the labels.
        BasicEditorAbstract.sizeField(editableCheckBox);
        BasicEditorAbstract.sizeField(valueField);
        BasicEditorAbstract.sizeField(showSelectedCheckBox);
        // Three rows and two columns, matching the six children added above; adding a row of
        // widgets requires raising the row count.
        SpringUtilities.makeCompactGrid(controlsPanel, 3, 2, 10, 10, 5, 5);
        return controlsPanel;
    }

    public void setPathLabelText(String text) {
        // Resizes the label after its text changes, since the text varies with the loaded control.
        this.pathLabel.setText(text);
        BasicEditorAbstract.sizeLabel(pathLabel);
    }
}
