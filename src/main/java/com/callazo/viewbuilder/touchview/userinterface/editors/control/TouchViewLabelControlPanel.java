/*
 * Lays out the label editor's single text field. A vertical box with a 10-pixel margin holds one
 * horizontal row: a localized caption, then the field. Below it, a 10-pixel strut and glue keep
 * the row at the top. The caller creates and owns the field; this class only sizes and places it.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TouchViewLabelControlPanel {
    private static final int BORDER_MARGIN = 10;
    private static final int VERTICAL_SPACING = 10;

    /**
     * Delegates to createEditPanel, so each call builds a new panel around the given field.
     */
    public JComponent createPanel(
        JTextField labelTextField,
        LanguageInfo languageInfo
    ) {
        return createEditPanel(labelTextField, languageInfo);
    }

    private JPanel createEditPanel(
        JTextField labelTextField,
        LanguageInfo languageInfo
    ) {
        JPanel controlPanel = new JPanel();
        // The field is sized before it is placed in its row, so the horizontal box lays it out at
        // that size.
        BasicEditorAbstract.sizeField(labelTextField);
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setBorder(BorderFactory.createEmptyBorder(BORDER_MARGIN, BORDER_MARGIN, BORDER_MARGIN, BORDER_MARGIN));
        controlPanel.add(createTextFieldPanel(labelTextField, languageInfo));
        // The strut adds a fixed 10-pixel gap below the row. The glue then takes any remaining
        // height, so the row does not stretch to fill a tall editor.
        controlPanel.add(Box.createVerticalStrut(VERTICAL_SPACING));
        controlPanel.add(Box.createVerticalGlue());
        return controlPanel;
    }

    /**
     * Creates the panel that contains the labelTextField
     *
     * @param labelTextField The control to be filled by user interaction.
     * @param languageInfo Source of the localized label text.
     * @return The panel that contains it.
     */
    private Component createTextFieldPanel(JComponent labelTextField, LanguageInfo languageInfo) {
        JLabel textFieldLabel = new JLabel(languageInfo.getText("touchview.editor.label-text"));
        JPanel labelTextPanel = new JPanel();
        labelTextPanel.setLayout(new BoxLayout(labelTextPanel, BoxLayout.X_AXIS));
        labelTextPanel.add(textFieldLabel);
        labelTextPanel.add(labelTextField);
        return labelTextPanel;
    }
}
