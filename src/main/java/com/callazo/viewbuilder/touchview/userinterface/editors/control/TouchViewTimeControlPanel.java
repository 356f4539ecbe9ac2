/*
 * Lays out the time control editor's widgets in a vertical box: a row with the microblock path
 * label and field, then a grid of label and control pairs, then glue that pushes the content to
 * the top. It keeps the path label so the editor can later change its text, and enable or disable
 * it, after the panel is built.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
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

public class TouchViewTimeControlPanel 
{
    /**
     * The same label instance is placed by createPanel and later updated by the setters; a Swing
     * component has one parent, so a second createPanel call would move it into the new panel.
     */
    private JLabel pathLabel = new JLabel();

    /**
    * Create the panel
    */
    public JPanel createPanel(JCheckBox useSystemTimeCheckBox, ValidateableTextField microblockField, ValidateableComboBox displayFormatComboBox, JCheckBox editableCheckBox, JCheckBox autosizeCheckBox, LanguageInfo languageInfo)
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        mainPanel.add(PanelHelper.createPathToMicroblockPanel(microblockField, pathLabel));
        mainPanel.add(createControlsPanel(useSystemTimeCheckBox, displayFormatComboBox, editableCheckBox, autosizeCheckBox, languageInfo));
        mainPanel.add(Box.createVerticalGlue());

        return mainPanel;
    }

    /**
    * @return returns a constructed JPanel with the control elements
    */
    private JPanel createControlsPanel(JCheckBox useSystemTimeCheckBox, ValidateableComboBox displayFormatComboBox, JCheckBox editableCheckBox, JCheckBox autosizeCheckBox, LanguageInfo languageInfo)
    {
        // Label texts come from localization keys, right-aligned so they sit against their
        // controls in the grid.
        JLabel useSystemTimeLabel = new JLabel(languageInfo.getText("touchview-date-control-use-system-time"), SwingConstants.RIGHT);
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"), SwingConstants.RIGHT);
        JLabel displayFormatLabel = new JLabel(languageInfo.getText("editor.time-format"), SwingConstants.RIGHT);
        JLabel autosizeLabel = new JLabel(languageInfo.getText("touchview.control-editor.autosize-label"), SwingConstants.RIGHT);


        JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Components fill the grid row by row, a label then its control, giving four rows that
        // match the row count passed to makeCompactGrid.
        controlsPanel.add(useSystemTimeLabel);
        controlsPanel.add(useSystemTimeCheckBox);
        controlsPanel.add(displayFormatLabel);
        controlsPanel.add(displayFormatComboBox);
        controlsPanel.add(editableLabel);
        controlsPanel.add(editableCheckBox);
        controlsPanel.add(autosizeLabel);
        controlsPanel.add(autosizeCheckBox);

        BasicEditorAbstract.sizeField(useSystemTimeCheckBox);
        BasicEditorAbstract.sizeField(editableCheckBox);
        BasicEditorAbstract.sizeField(displayFormatComboBox);

        // Arranges the eight children as four rows of two columns; adding another label and
        // control pair requires raising the row count here.
        SpringUtilities.makeCompactGrid(controlsPanel, 4, 2, 10, 10, 5, 5);
        return controlsPanel;
    }

    public void enableMicroblockPathLabel(boolean enable)
    {
        pathLabel.setEnabled(enable);
    }

    public void setPathLabelText(String text)
    {
        pathLabel.setText(text);
        // The label is resized after its text changes, since a new localized label can have a
        // different width.
        BasicEditorAbstract.sizeLabel(pathLabel);
    }
}
