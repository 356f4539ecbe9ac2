/*
 * Builds the Swing form for editing a number control, stacked top to bottom: a path-to-microblock
 * row, a two-column grid of format, scaling, units, editable, autosize and force settings, and a
 * titled limits box with two radio buttons above minimum and maximum fields. The caller creates
 * the input controls and passes them into createPanel, and this class lays them out and sets label
 * texts from LanguageInfo. The only state kept between calls is the path label, which createPanel
 * hands to PanelHelper and setPathLabelText later rewrites.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class TouchViewNumberControlPanel {
    /**
     * Created with the instance rather than inside createPanel, so setPathLabelText works on a
     * real label whether it is called before or after the panel is built.
     */
    private JLabel pathLabel = new JLabel();

    public JPanel createPanel(ValidateableTextField microblockField,
                              ValidateableComboBox numberFormatComboBox,
                              JCheckBox editableCheckBox,
                              JCheckBox showUnitsCheckBox, JComboBox unitSelectionComboBox,
                              JCheckBox autosizeCheckBox, JLabel enableForceLabel,
                              JCheckBox enableForceCheckbox, ValidateableTextField scalingFactorField,
                              ValidateableTextField maximumLimitField, ValidateableTextField minimumLimitField,
                              JRadioButton useMicroblockLimitsField, JRadioButton useCustomLimitsField,
                              LanguageInfo languageInfo) {

        JPanel mainPanel = new JPanel();

        // A vertical BoxLayout stacks the three sections in the order they are added below.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setAlignmentY(0.0f);

        mainPanel.add(PanelHelper.createPathToMicroblockPanel(microblockField, pathLabel));
        mainPanel.add(createTopPanel(numberFormatComboBox, editableCheckBox, showUnitsCheckBox,
                unitSelectionComboBox, autosizeCheckBox, enableForceLabel, enableForceCheckbox,
                scalingFactorField, languageInfo));
        mainPanel.add(createBottomPanel(useMicroblockLimitsField, useCustomLimitsField,
                maximumLimitField, minimumLimitField, languageInfo));
        // The glue absorbs any extra height so the three sections stay packed at the top instead
        // of spreading apart.
        mainPanel.add(Box.createVerticalGlue());
        
        return mainPanel;
    }

    private JPanel createUnitsPanel(JCheckBox showUnitsCheckBox, JComboBox unitSelectionComboBox) {
        JPanel unitsPanel = new JPanel();
        unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.X_AXIS));
        unitsPanel.add(showUnitsCheckBox);
        unitsPanel.add(Box.createHorizontalStrut(5));
        unitsPanel.add(unitSelectionComboBox);
        return unitsPanel;
    }

    private JPanel createTopPanel(ValidateableComboBox numberFormatComboBox, JCheckBox editableCheckBox,
                                  JCheckBox showUnitsCheckBox, JComboBox unitSelectionComboBox, JCheckBox autosizeCheckBox,
                                  JLabel enableForceLabel, JCheckBox enableForceCheckbox, ValidateableTextField scalingFactorField,
                                  LanguageInfo languageInfo) {
        // Labels are right-aligned so their text ends against the control in the next grid column.
        JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"), SwingConstants.RIGHT);
        JLabel showUnitsLabel = new JLabel(languageInfo.getText("editor.show-units"), SwingConstants.RIGHT);
        JLabel scalingFactorLabel = new JLabel(languageInfo.getText("editor.scaling-factor"), SwingConstants.RIGHT);
        JLabel formatLabel = new JLabel(languageInfo.getText("editor.number-control.format-label"), SwingConstants.RIGHT);
        JLabel autosizeLabel = new JLabel(languageInfo.getText("touchview.control-editor.autosize-label"), SwingConstants.RIGHT);

        // The force label comes from the caller, so its text and alignment are set on it here
        // instead of building a new label like the others.
        enableForceLabel.setText(languageInfo.getText("editor.can-force-ccn-value"));
        enableForceLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        JPanel controlsPanel = new JPanel(new SpringLayout());
        // Alignment 0 left-aligns this grid inside the vertical box, matching the limits panel at
        // its own setAlignmentX call.
        controlsPanel.setAlignmentX(0.0f);

        // The units check box and its combo box share one grid cell, so they are wrapped in one
        // horizontal panel with a 5-pixel gap.
        JPanel unitsPanel  = createUnitsPanel(showUnitsCheckBox, unitSelectionComboBox);
        // The add order defines the grid: each label followed by its control fills one two-column
        // row, top to bottom.
        controlsPanel.add(formatLabel);
        controlsPanel.add(numberFormatComboBox);

        controlsPanel.add(scalingFactorLabel);
        controlsPanel.add(scalingFactorField);

        controlsPanel.add(showUnitsLabel);
        controlsPanel.add(unitsPanel);

        controlsPanel.add(editableLabel);
        controlsPanel.add(editableCheckBox);
        controlsPanel.add(autosizeLabel);
        controlsPanel.add(autosizeCheckBox);

        controlsPanel.add(enableForceLabel);
        controlsPanel.add(enableForceCheckbox);

        BasicEditorAbstract.sizeField(numberFormatComboBox);
        BasicEditorAbstract.sizeField(scalingFactorField);
        BasicEditorAbstract.sizeField(unitsPanel);
        BasicEditorAbstract.sizeField(editableCheckBox);
        BasicEditorAbstract.sizeField(autosizeCheckBox);
        BasicEditorAbstract.sizeField(enableForceCheckbox);

        // The 6 rows by 2 columns must match the twelve components added above as six
        // label/control pairs; adding or removing a pair means changing the row count as well.
        SpringUtilities.makeCompactGrid(controlsPanel, 6, 2, 10, 10, 5, 5);

        return controlsPanel;
    }

    private JPanel createBottomPanel(JRadioButton useMicroblockLimitsField, JRadioButton useCustomLimitsField,
                                     ValidateableTextField maximumLimitField, ValidateableTextField minimumLimitField,
                                     LanguageInfo languageInfo) {
        // Texts are set on the caller's radio buttons here; no ButtonGroup is created in this
        // class.
        useMicroblockLimitsField.setText(languageInfo.getText("editor.number-control.use-microblock-limits-label"));
        useCustomLimitsField.setText(languageInfo.getText("editor.number-control.use-custom-limits-label"));

        JPanel borderPanel = new JPanel();
        borderPanel.setAlignmentX(0.0f);
        borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.Y_AXIS));
        // A titled border around the limits section, with an inner 10-pixel gap on the left and
        // right.
        borderPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(languageInfo.getText("editor.number-control.limit-label")),
                BorderFactory.createEmptyBorder(0, 10, 0, 10)));

        JPanel radioButtonPanel = new JPanel();
        radioButtonPanel.setLayout(new BoxLayout(radioButtonPanel, BoxLayout.Y_AXIS));
        // Each radio button gets its own row with glue after it, which keeps the button against
        // the left edge.
        radioButtonPanel.add(createRadioButtonPanel(useMicroblockLimitsField));
        radioButtonPanel.add(createRadioButtonPanel(useCustomLimitsField));

        borderPanel.add(radioButtonPanel);
        borderPanel.add(createMinMaxFieldPanel(maximumLimitField, minimumLimitField, languageInfo));

        return borderPanel;
    }

    private JPanel createRadioButtonPanel(JRadioButton radioButton) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(radioButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private JPanel createMinMaxFieldPanel(ValidateableTextField maximumLimitField, ValidateableTextField minimumLimitField,
                                          LanguageInfo languageInfo) {
        JLabel maxLabel = new JLabel(languageInfo.getText("editor.number-control.limit-max-label"), SwingConstants.RIGHT);
        JLabel minLabel = new JLabel(languageInfo.getText("editor.number-control.limit-min-label"), SwingConstants.RIGHT);

        JPanel controlsPanel = new JPanel(new SpringLayout());
        // The minimum row is added first and so shows above the maximum row, although the
        // parameters list the maximum field first.
        controlsPanel.add(minLabel);
        controlsPanel.add(minimumLimitField);
        controlsPanel.add(maxLabel);
        controlsPanel.add(maximumLimitField);

        BasicEditorAbstract.sizeField(minimumLimitField);
        BasicEditorAbstract.sizeField(maximumLimitField);
        controlsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        // Two rows by two columns match the four components added above.
        SpringUtilities.makeCompactGrid(controlsPanel, 2, 2, 10, 0, 5, 5);
        return controlsPanel;

    }

    /**
     * Rewrites the path label that createPanel placed in the form; sizeLabel runs after setText so
     * it works with the new text.
     */
    public void setPathLabelText(String text) {
        pathLabel.setText(text);
        BasicEditorAbstract.sizeLabel(pathLabel);

    }
}
