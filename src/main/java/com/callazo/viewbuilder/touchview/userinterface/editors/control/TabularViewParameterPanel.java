package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * Builds the single-row label and text-field panel used by TabularViewParameterEditor.
 */
public class TabularViewParameterPanel {

    /**
     * Creates a panel with a linked screen controls.
     *
     * @return A panel with a linked screen controls.
     */
    public JPanel createPanel(LanguageInfo languageInfo, JTextField path, String label) {
        // The label argument is a language key, resolved through languageInfo, not display text.
        return createScreenLinkPanel(languageInfo, path, label);
    }

    /**
     * Creates a panel with a linked screen label and text field.
     *
     * @return return a panel with a linked screen label and text field.
     */
    private JPanel createScreenLinkPanel(LanguageInfo languageInfo, JTextField path, String labelText) {
        final JLabel label = new JLabel(languageInfo.getText(labelText), SwingConstants.RIGHT);
        final JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.add(label);
        controlsPanel.add(path);
        controlsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // One row, two columns, with a gap of 5 pixels between the cells and around them.
        SpringUtilities.makeCompactGrid(controlsPanel, 1, 2, 0, 0, 5, 5);
        // The field is sized after it has been added to the grid.
        BasicEditorAbstract.sizeField(path);

        return controlsPanel;
    }
}
