/*
 * Builds the check box editor's layout from widgets the editor supplies. A path row from
 * PanelHelper sits on top, a 3x2 grid of labelled checkboxes sits below it, and vertical glue
 * takes up the leftover height. The path label is the only component this class owns;
 * setPathLabelText changes it each time the editor loads a control, while the other labels keep
 * fixed localized text.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class TouchViewCheckBoxControlPanel
{
    /**
     * Owned here and shared with the path row, so its text can change after the panel is built.
     */
    private JLabel pathLabel = new JLabel();

    public JPanel createPanel(ValidateableTextField microblockField,
                              JCheckBox editableCheckBox,
                              JCheckBox showSelectedCheckBox,
                              JLabel enableForceLabel,
                              JCheckBox enableForceCheckbox,
                              LanguageInfo languageInfo)
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);

        mainPanel.add(PanelHelper.createPathToMicroblockPanel(microblockField, pathLabel));
        mainPanel.add(createControlsPanel(editableCheckBox, showSelectedCheckBox, enableForceLabel, enableForceCheckbox, languageInfo));
        // The glue absorbs extra height so the rows stay at the top.
        mainPanel.add(Box.createVerticalGlue());

        return mainPanel;
    }

    /**
     * Each label precedes its checkbox, and the six children fill 3 rows by 2 columns in the order
     * they are added. enableForceLabel comes from the caller, which keeps it in order to hide it
     * together with its checkbox.
     */
    private JPanel createControlsPanel(JCheckBox editableCheckBox,
                                       JCheckBox showSelectedCheckBox,
                                       JLabel enableForceLabel,
                                       JCheckBox enableForceCheckbox,
                                       LanguageInfo languageInfo)
    {
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"), JLabel.RIGHT);
        JLabel showSelectedLabel = new JLabel(languageInfo.getText("editor.show-selected"), JLabel.RIGHT);
        enableForceLabel.setText(languageInfo.getText("editor.can-force-ccn-value"));
        enableForceLabel.setHorizontalAlignment(JLabel.RIGHT);

        JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        controlsPanel.add(editableLabel);
        controlsPanel.add(editableCheckBox);
        controlsPanel.add(showSelectedLabel);
        controlsPanel.add(showSelectedCheckBox);
        controlsPanel.add(enableForceLabel);
        controlsPanel.add(enableForceCheckbox);
        BasicEditorAbstract.sizeField(editableCheckBox);
        BasicEditorAbstract.sizeField(showSelectedCheckBox);
        BasicEditorAbstract.sizeField(enableForceCheckbox);

        SpringUtilities.makeCompactGrid(controlsPanel, 3, 2, 10, 10, 5, 5);

        return controlsPanel;
    }

    /**
     * Calls sizeLabel after each text change so that sizing is based on the new text.
     */
    public void setPathLabelText(String text)
    {
        pathLabel.setText(text);
        BasicEditorAbstract.sizeLabel(pathLabel);
    }
}
