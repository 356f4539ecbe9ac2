/*
 * Builds the Swing form for editing a duration control: a vertical box holding a path-entry row
 * from PanelHelper, then a two-column grid of labelled controls, then glue that keeps both at the
 * top. The caller creates and owns every input component and passes them in. This class only lays
 * them out and localizes the row captions through LanguageInfo, so reading and saving the values
 * happens elsewhere.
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
 * Class that creates the main panel, layout, etc for editing a
 * Duration Control
 */
public class TouchViewDurationControlPanel {

    /**
     * Builds a new panel on every call. A Swing component can have only one parent, so passing the
     * same components to a second call moves them out of the first panel.
     */
    public JPanel createPanel(
        ValidateableTextField pathToDurationLine,
        ValidateableComboBox comboExportUnit,
        ValidateableComboBox displayFormatComboBox,
        JCheckBox editableCheckBox,
        JCheckBox autoSizeAllNodes,
        LanguageInfo languageInfo
    ) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // An empty border gives a 10-pixel margin on all four sides.
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.add(PanelHelper.createPathToMicroblockPanel(pathToDurationLine, languageInfo));
        panel.add(createControlsPanel(
            comboExportUnit, displayFormatComboBox, editableCheckBox, autoSizeAllNodes, languageInfo));
        // The glue takes up any extra height, so the path row and grid stay packed at the top when
        // the editor area is taller than the form.
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    private JPanel createControlsPanel(
        ValidateableComboBox comboExportUnit,
        ValidateableComboBox displayFormatComboBox,
        JCheckBox editableCheckBox,
        JCheckBox autoSizeAllNodes,
        LanguageInfo languageInfo
    ) {
        // Captions are right-aligned so each one sits against the control in the column to its
        // right.
        javax.swing.JLabel microblockUnitsLabel = new javax.swing.JLabel(languageInfo.getText("editor.microblock-unit"), SwingConstants.RIGHT);
        javax.swing.JLabel editableLabel = new javax.swing.JLabel(languageInfo.getText("editor.editable"), SwingConstants.RIGHT);
        javax.swing.JLabel displayFormatLabel = new javax.swing.JLabel(languageInfo.getText("editor.time-format"), SwingConstants.RIGHT);
        javax.swing.JLabel autosizeLabel = new javax.swing.JLabel(languageInfo.getText("touchview.control-editor.autosize-label"), SwingConstants.RIGHT);
        JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Components are added as caption/control pairs. The grid fills row by row, so this order
        // is what puts each caption beside its control.
        controlsPanel.add(microblockUnitsLabel);
        controlsPanel.add(comboExportUnit);
        controlsPanel.add(editableLabel);
        controlsPanel.add(editableCheckBox);
        controlsPanel.add(displayFormatLabel);
        controlsPanel.add(displayFormatComboBox);
        controlsPanel.add(autosizeLabel);
        controlsPanel.add(autoSizeAllNodes);
        // Three of the controls are sized after being added; the autosize checkbox keeps its
        // default size.
        BasicEditorAbstract.sizeField(comboExportUnit);
        BasicEditorAbstract.sizeField(editableCheckBox);
        BasicEditorAbstract.sizeField(displayFormatComboBox);
        // Four rows by two columns must match the eight components added above. Adding or removing
        // a pair without changing the 4 breaks the grid. The grid starts at a 10,10 offset with
        // 5-pixel gaps between cells.
        SpringUtilities.makeCompactGrid(controlsPanel, 4, 2,
            10, 10,
            5, 5);
        return controlsPanel;
    }
}
