/*
 * Lays out the on/off/auto control editor from components the caller supplies: a binary-microblock
 * path section from PanelHelper, a row with the use-advanced-path check box, a centered titled row
 * of the three show-state radio buttons, and a titled grid holding the automatic and manual path
 * fields. It keeps the path section and the advanced grid so the editor can switch them on or off
 * later as two alternatives. createPanel must therefore run before either enable method, since
 * both fields are null until then.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class TouchViewOnOffAutoControlPanel {

    /**
     * Assigned by createPanel; the enable methods act on these two panels.
     */
    private JPanel microblockPathPanel;
    private JPanel advancedPathPanel;

    public JPanel createPanel(ValidateableTextField microblockField,
                                    JCheckBox useAdvancedPathCheckBox, JLabel automaticPathLabel,
                                    ValidateableTextField automaticPathField,
                                    JLabel manualPathLabel, ValidateableTextField manualPathField,
                                    JRadioButton ooaOnRadioButton, JRadioButton ooaOffRadioButton,
                                    JRadioButton ooaAutoRadioButton, LanguageInfo languageInfo) {

        JPanel mainPanel = new JPanel();

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        // A 10-pixel empty border surrounds the stacked sections, which the vertical BoxLayout
        // shows in the order they are added.
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setAlignmentY(0.0f);

        microblockPathPanel = PanelHelper.createPathToBinaryMicroblockPanel(microblockField, languageInfo);
        mainPanel.add(microblockPathPanel);
        mainPanel.add(createTopPanel(useAdvancedPathCheckBox, languageInfo));
        mainPanel.add(createShowAs(ooaOnRadioButton, ooaOffRadioButton, ooaAutoRadioButton, languageInfo));
        advancedPathPanel = createAdvancedPanel(automaticPathLabel, automaticPathField,
                                                                        manualPathLabel, manualPathField, languageInfo);
        mainPanel.add(advancedPathPanel);
        mainPanel.add(Box.createVerticalGlue());

        return mainPanel;
    }

    private JPanel createTopPanel(JCheckBox useAdvancedPathCheckBox, LanguageInfo languageInfo) {
        JLabel useAdvancedPathLabel = new JLabel(languageInfo.getText("editor.use-advanced-path"), SwingConstants.RIGHT);

        JPanel controlsPanel = new JPanel(new SpringLayout());
        // Alignment 0 left-aligns this row inside the vertical box, like the other sections.
        controlsPanel.setAlignmentX(0.0f);

        controlsPanel.add(useAdvancedPathLabel);
        controlsPanel.add(useAdvancedPathCheckBox);
        BasicEditorAbstract.sizeField(useAdvancedPathCheckBox);
        // One row of two columns holds the label and the check box.
        SpringUtilities.makeCompactGrid(controlsPanel, 1, 2, 10, 10, 5, 5);
        return controlsPanel;
    }

    private JPanel createShowAs(JRadioButton ooaOnRadioButton, JRadioButton ooaOffRadioButton,
                                                JRadioButton ooaAutoRadioButton, LanguageInfo languageInfo) {
        JPanel showAsPanel = new JPanel();
        showAsPanel.setLayout(new BoxLayout(showAsPanel, BoxLayout.X_AXIS));
        showAsPanel.setAlignmentX(0.0f);
        showAsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(languageInfo.
                        getText("touchview.editor.onoffautocontrol.showstate.title")),
                        BorderFactory.createEmptyBorder(0, 10, 0, 10)));

        // Texts are set here, replacing any text the caller gave the buttons.
        ooaOnRadioButton.setText(languageInfo.getText("touchview.editor.onoffautocontrol.showstate.on"));
        ooaOffRadioButton.setText(languageInfo.getText("touchview.editor.onoffautocontrol.showstate.off"));
        ooaAutoRadioButton.setText(languageInfo.getText("touchview.editor.onoffautocontrol.showstate.auto"));

        // Glue on both sides centers the three buttons, with fixed 5-pixel gaps between them.
        showAsPanel.add(Box.createHorizontalGlue());
        showAsPanel.add(ooaOnRadioButton);
        showAsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        showAsPanel.add(ooaOffRadioButton);
        showAsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        showAsPanel.add(ooaAutoRadioButton);
        showAsPanel.add(Box.createHorizontalGlue());
        return showAsPanel;
    }


    private JPanel createAdvancedPanel(JLabel automaticPathLabel, ValidateableTextField automaticPathField,
                                                             JLabel manualPathLabel, ValidateableTextField manualPathField,
                                                             LanguageInfo languageInfo) {
        JPanel advancedPanel = new JPanel(new SpringLayout());
        advancedPanel.setAlignmentX(0.0f);

        advancedPanel.add(automaticPathLabel);
        advancedPanel.add(automaticPathField);
        advancedPanel.add(manualPathLabel);
        advancedPanel.add(manualPathField);

        BasicEditorAbstract.sizeField(automaticPathField);
        BasicEditorAbstract.sizeField(manualPathField);

        advancedPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(languageInfo.getText("editor.advanced-path")),
                        BorderFactory.createEmptyBorder(0, 10, 0, 10)));
        // Two rows by two columns match the four components added above.
        SpringUtilities.makeCompactGrid(advancedPanel, 2, 2, 5, 5, 5, 5);

        return advancedPanel;
    }

    /**
     * Sets the enabled state on the panel and on each direct child only; getComponents does not
     * descend, so controls nested inside inner containers keep their state.
     */
    void enableMicroblockPathPanel(boolean enable) {
        microblockPathPanel.setEnabled(enable);
        
        for (Component component : microblockPathPanel.getComponents()) {
            component.setEnabled(enable);
        }
    }

    /**
     * The direct children here are exactly the two labels and two fields added in
     * createAdvancedPanel, so all four follow the flag.
     */
    void enableAdvancedPanel(boolean enable) {
        advancedPathPanel.setEnabled(enable);
        
        for (Component component : advancedPathPanel.getComponents()) {
            component.setEnabled(enable);
        }
    }
}
