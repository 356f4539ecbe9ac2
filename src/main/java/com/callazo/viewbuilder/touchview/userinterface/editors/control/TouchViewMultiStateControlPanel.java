/*
 * Builds the multi-state control editor form and keeps handles to the parts it changes later.
 * createPanel stores the preview combo box and builds a vertical box with the path row and a
 * three-row caption/control grid. setPathLabelText and enablePreviewText then update the path
 * label and preview row after the panel exists. enablePreviewText relies on the combo box stored
 * by createPanel and the caption created in createControlsPanel, so it must be called after
 * createPanel.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class TouchViewMultiStateControlPanel {

    /**
     * Created once per instance and handed to PanelHelper, so setPathLabelText changes the label
     * actually shown in the path row.
     */
    private JLabel pathLabel = new JLabel();
    /**
     * Replaced in createControlsPanel; this first instance is never added to any panel.
     */
    private JLabel previewTextLabel = new JLabel();

    /**
     * Held for enablePreviewText; stays null until createPanel runs.
     */
    private ValidateableComboBox previewTextComboBox;


    public JPanel createPanel(
            ValidateableTextField pathToMultiState,
            JCheckBox editableCheckbox,
            ValidateableComboBox previewTextComboBox,
            JCheckBox autoSizeAllNodes,
            LanguageInfo languageInfo
            ) {
        // Stored before the panel is built so enablePreviewText can reach the same combo box
        // later.
        this.previewTextComboBox = previewTextComboBox;
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        // Passes the shared pathLabel instead of LanguageInfo, so the path caption is set later
        // through setPathLabelText rather than taken from a language key.
        panel.add(PanelHelper.createPathToMicroblockPanel(pathToMultiState, pathLabel));
        panel.add(createControlsPanel(editableCheckbox, previewTextComboBox, autoSizeAllNodes, languageInfo));

        return panel;
    }

    private JPanel createControlsPanel(JCheckBox editableCheckBox, ValidateableComboBox previewTextComboBox, JCheckBox autoSizeAllNodes, LanguageInfo languageInfo) {
        javax.swing.JLabel editableLabel = new JLabel(languageInfo.getText("editor.editable"), SwingConstants.RIGHT);
        // Assigned to the field, not a local, so enablePreviewText greys out this exact caption
        // along with its combo box.
        previewTextLabel = new JLabel(languageInfo.getText("editor.preview-text"), SwingConstants.RIGHT);
        javax.swing.JLabel autosizeLabel = new javax.swing.JLabel(languageInfo.getText("touchview.control-editor.autosize-label"), SwingConstants.RIGHT);
        JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        controlsPanel.add(editableLabel);
        controlsPanel.add(editableCheckBox);
        controlsPanel.add(previewTextLabel);
        controlsPanel.add(previewTextComboBox);
        controlsPanel.add(autosizeLabel);
        controlsPanel.add(autoSizeAllNodes);
        BasicEditorAbstract.sizeField(editableCheckBox);
        BasicEditorAbstract.sizeField(previewTextComboBox);
        // Three rows by two columns must match the six components added above. The grid starts at
        // a 10,10 offset with 5-pixel gaps.
        SpringUtilities.makeCompactGrid(controlsPanel, 3, 2,
                10, 10, //initial x,y
                5, 5); //x,y padding
        return controlsPanel;
    }

    public void setPathLabelText(String text){
        pathLabel.setText(text);
        // sizeLabel is applied again after every text change, not only once at build time.
        BasicEditorAbstract.sizeLabel(pathLabel);
    }

    /**
     * The caption and the combo box are switched together, so the whole preview row reads as
     * enabled or disabled.
     */
    public void enablePreviewText(boolean enablePreviewText){
        previewTextLabel.setEnabled(enablePreviewText);
        previewTextComboBox.setEnabled(enablePreviewText);
    }

}
