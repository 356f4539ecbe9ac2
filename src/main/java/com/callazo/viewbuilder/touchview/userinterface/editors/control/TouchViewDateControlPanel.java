/*
 * Builds the Swing panel for the date control editor from widgets the editor owns, and keeps the
 * path label so its text and enabled state can change later. createPanel stacks a path row above a
 * two-column grid of labelled controls. Glue below them pins both to the top.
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

/**
 * Class responsible for creating the panel for the Date TouchView Controls
 */
public class TouchViewDateControlPanel
{
    /**
     * Held as a field so the editor can retitle or disable the label after the panel exists.
     */
    private JLabel pathLabel;

    public TouchViewDateControlPanel()
    {
        pathLabel = new JLabel();
    }

    /**
     * The widgets are only placed and sized here; reading them and listening to them stay with the
     * caller.
     */
    public JPanel createPanel(JCheckBox useSystemDateCheckBox,
                              ValidateableTextField microblockField,
                              ValidateableComboBox dateFormatComboBox,
                              JCheckBox editableCheckBox,
                              JCheckBox autosizeCheckBox,
                              LanguageInfo languageInfo)
    {
        JPanel MainPanel = new JPanel();
        MainPanel.setLayout(new BoxLayout(MainPanel, BoxLayout.Y_AXIS));
        MainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        MainPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        // The path row wraps the microblock field with the shared pathLabel.
        MainPanel.add(PanelHelper.createPathToMicroblockPanel(microblockField, pathLabel));
        MainPanel.add(createControlsPanel(useSystemDateCheckBox, dateFormatComboBox, editableCheckBox, autosizeCheckBox, languageInfo));
        // Vertical glue takes up any extra height so the rows stay at the top of the panel.
        MainPanel.add(Box.createVerticalGlue());

        return MainPanel;
    }

    /**
     * Label texts come from language resource keys and are right-aligned toward their controls.
     */
    private JPanel createControlsPanel(JCheckBox useSystemDateCheckBox, ValidateableComboBox dateFormatComboBox, JCheckBox editableCheckBox, JCheckBox autosizeCheckBox, LanguageInfo languageInfo)
    {
        JLabel useSystemDateLabel = new JLabel(languageInfo.getText("touchview-date-control-use-system-date"), SwingConstants.RIGHT);
        JLabel dateFormatLabel = new JLabel(languageInfo.getText("bacview.editor.date.control.format"), SwingConstants.RIGHT);
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"), SwingConstants.RIGHT);
        JLabel autosizeLabel = new JLabel(languageInfo.getText("touchview.control-editor.autosize-label"), SwingConstants.RIGHT);

        // Components go in as label-then-control pairs in row order. The compact grid below maps
        // them onto 4 rows of 2 columns, so adding or removing a pair needs a matching row count.
        JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        controlsPanel.add(useSystemDateLabel);
        controlsPanel.add(useSystemDateCheckBox);
        controlsPanel.add(dateFormatLabel);
        controlsPanel.add(dateFormatComboBox);
        controlsPanel.add(editableLabel);
        controlsPanel.add(editableCheckBox);
        controlsPanel.add(autosizeLabel);
        controlsPanel.add(autosizeCheckBox);

        BasicEditorAbstract.sizeField(useSystemDateCheckBox);
        BasicEditorAbstract.sizeField(dateFormatComboBox);
        BasicEditorAbstract.sizeField(editableCheckBox);

        // Lay out the panel
        SpringUtilities.makeCompactGrid(controlsPanel, 4, 2, 10, 10, 5, 5);
        return controlsPanel;
    }

    /**
     * Greys out the path label while the system date replaces the path.
     */
    public void enableMicroblockPathLabel(boolean enable)
    {
        pathLabel.setEnabled(enable);
    }

    /**
     * The label is resized after each text change because its text differs per control type.
     */
    public void setPathLabelText(String text)
    {
        pathLabel.setText(text);
        BasicEditorAbstract.sizeLabel(pathLabel);
    }
}
