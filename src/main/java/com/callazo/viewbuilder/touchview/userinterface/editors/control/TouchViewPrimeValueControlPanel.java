/*
 * Builds the prime value editor's layout from widgets the editor creates and still owns. A
 * vertical box stacks the path row from PanelHelper, a two-by-two grid for the format and units
 * rows, and glue. The path label is kept as a field so setPathLabelText can retitle it for each
 * loaded control after the panel exists.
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class TouchViewPrimeValueControlPanel {
    // Editor panel labels
    private JLabel pathLabel = new JLabel();

    public TouchViewPrimeValueControlPanel() {
    }

    /**
     * Call once for each set of widgets; pathLabel is a single instance, so a second call would
     * move it into the new panel.
     */
    public JPanel createPanel(ValidateableTextField microblockField, ValidateableComboBox numberFormatComboBox,
                              JCheckBox showUnitsCheckBox, JComboBox unitSelectionComboBox, LanguageInfo languageInfo) {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        // Leaves a 10 pixel empty margin on every side.
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        mainPanel.add(PanelHelper.createPathToMicroblockPanel(microblockField, pathLabel));
        mainPanel.add(createMainPanel(numberFormatComboBox, showUnitsCheckBox, unitSelectionComboBox, languageInfo));
        // The glue absorbs extra height, so the rows stay at the top.
        mainPanel.add(Box.createVerticalGlue());
        return mainPanel;
    }

    private  JPanel createUnitsPanel(JCheckBox showUnitsCheckBox, JComboBox unitSelectionComboBox) {
        JPanel unitsPanel = new JPanel();
        unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.X_AXIS));
        unitsPanel.add(showUnitsCheckBox);
        // Keeps 5 pixels between the checkbox and the units box.
        unitsPanel.add(Box.createHorizontalStrut(5));
        unitsPanel.add(unitSelectionComboBox);
        return unitsPanel;
    }

    private  JPanel createMainPanel(ValidateableComboBox numberFormatComboBox,
                                     JCheckBox showUnitsCheckBox, JComboBox unitSelectionComboBox, LanguageInfo languageInfo) {
        JLabel showUnitsLabel = new JLabel(languageInfo.getText("editor.show-units"), SwingConstants.RIGHT);
        JLabel formatLabel = new JLabel(languageInfo.getText("editor.number-control.format-label"), SwingConstants.RIGHT);

        JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The checkbox and units box share one grid cell so the grid keeps two columns.
        JPanel unitsPanel = createUnitsPanel(showUnitsCheckBox, unitSelectionComboBox);

        controlsPanel.add(formatLabel);
        controlsPanel.add(numberFormatComboBox);
        controlsPanel.add(showUnitsLabel);
        controlsPanel.add(unitsPanel);
        BasicEditorAbstract.sizeField(numberFormatComboBox);
        BasicEditorAbstract.sizeField(unitsPanel);
        // Two rows and two columns, starting at 10,10 with 5 pixels of padding; the four children
        // fill the grid exactly, so adding a child requires changing the row count.
        SpringUtilities.makeCompactGrid(controlsPanel, 2, 2, 10, 10, 5, 5);
        return controlsPanel;
    }

    public void setPathLabelText(String text) {
        this.pathLabel.setText(text);
        // Resizes the label after the text changes.
        BasicEditorAbstract.sizeLabel(pathLabel);
    }
}
