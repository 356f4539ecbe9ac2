/*
 * Lays out the text toggle editor's widgets, which the editor creates and passes in, so it can
 * keep reading and hiding them. A path row is stacked above a two-column label/widget grid, with
 * glue underneath. The panel keeps only the path label, so the editor can relabel it for each
 * control through `setPathLabelText`.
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

public class TouchViewTextToggleControlPanel
{
    /**
     * Created once and shared between the built panel and `setPathLabelText`, so relabelling
     * updates the panel already on screen.
     */
    private JLabel pathLabel;

    public TouchViewTextToggleControlPanel()
    {
        pathLabel = new JLabel();
    }

    public JPanel createPanel(ValidateableTextField microblockField, JCheckBox editableCheckBox, ValidateableComboBox previewTextComboBox, JCheckBox autosizeCheckBox, JLabel enableForceLabel, JCheckBox enableForceCheckBox, LanguageInfo languageInfo)
    {
        // Create main panel to hold everything.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // With vertical glue added last, the rows stay packed at the top of the panel.
        mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        mainPanel.add(PanelHelper.createPathToMicroblockPanel(microblockField, pathLabel));
        mainPanel.add(createControlsPanel(editableCheckBox, previewTextComboBox, autosizeCheckBox, enableForceLabel, enableForceCheckBox, languageInfo));

        mainPanel.add(Box.createVerticalGlue());

        return mainPanel;
    }

    private JPanel createControlsPanel(JCheckBox editableCheckBox, ValidateableComboBox previewTextComboBox, JCheckBox autosizeCheckBox, JLabel enableForceLabel, JCheckBox enableForceCheckBox, LanguageInfo languageInfo)
    {
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"), SwingConstants.RIGHT);

        JLabel previewTextLabel = new JLabel(languageInfo.getText("editor.preview-text"), SwingConstants.RIGHT);

        JLabel autosizeLabel = new JLabel(languageInfo.getText("touchview.control-editor.autosize-label"), SwingConstants.RIGHT);

        // The force label belongs to the editor, which shows or hides it per control. Here it only
        // gets its text and alignment.
        enableForceLabel.setText(languageInfo.getText("editor.can-force-ccn-value"));
        enableForceLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Components are added row by row as label/widget pairs. `makeCompactGrid` below depends
        // on this order and on exactly 8 components.
        controlsPanel.add(editableLabel);
        controlsPanel.add(editableCheckBox);
        controlsPanel.add(previewTextLabel);
        controlsPanel.add(previewTextComboBox);
        controlsPanel.add(autosizeLabel);
        controlsPanel.add(autosizeCheckBox);
        controlsPanel.add(enableForceLabel);
        controlsPanel.add(enableForceCheckBox);

        BasicEditorAbstract.sizeField(editableCheckBox);
        BasicEditorAbstract.sizeField(previewTextComboBox);

        // Arranges the panel as 4 rows by 2 columns, starting 10 pixels in from the left and top,
        // with 5-pixel gaps between cells. Adding or removing a row means changing the 4.
        SpringUtilities.makeCompactGrid(controlsPanel, 4, 2, 10, 10, 5, 5);

        return controlsPanel;
    }

    public void setPathLabelText(String text)
    {
        pathLabel.setText(text);
        // The label is sized after its text changes, so its width follows the new label text.
        BasicEditorAbstract.sizeLabel(pathLabel);
    }
}
