/*
 * Builds the one-row form for an XY plot's data path: a right-aligned translated label beside a
 * text field the caller supplies, keeps, and reads later, so this class holds no state.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class XYPlotParameterPanel {
    public JPanel createPanel(LanguageInfo languageInfo, JTextField path, String label) {
        return createScreenLinkPanel(languageInfo, path, label);
    }

    private JPanel createScreenLinkPanel(LanguageInfo languageInfo, JTextField path, String labelText) {
        JLabel label = new JLabel(languageInfo.getText(labelText), JLabel.RIGHT);
        JPanel controlsPanel = new JPanel(new SpringLayout());
        controlsPanel.add(label);
        controlsPanel.add(path);

        controlsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // This runs after both add calls because it arranges the children already in the panel
        // into a compact grid; anything added later would fall outside it.
        SpringUtilities.makeCompactGrid(controlsPanel, 1, 2, 0, 0, 5, 5);

        BasicEditorAbstract.sizeField(path);

        return controlsPanel;
    }
}
