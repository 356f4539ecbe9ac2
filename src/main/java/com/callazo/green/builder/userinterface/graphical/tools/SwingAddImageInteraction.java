/*
 * Asks the user, in a modal dialog, what to do when an image being added already exists at its
 * destination, and returns the choice as a code: 0 for cancel, 1 to keep the existing destination
 * file, 2 to copy over it. Each call to fileAlreadyExist builds a fresh panel through getPanel,
 * which also replaces the radio button stored in the field. The answer is then read from that new
 * button, so the panel must be built before the selection is checked.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.actuators.AddImageActuator;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Holds no state between calls except the radio button from the most recently built panel.
 */
public class SwingAddImageInteraction implements AddImageActuator.AddImageInteraction {
    private Component parent;
    private LanguageInfo lookup;

    private JRadioButton useDestinationFileRadioButton;

    public SwingAddImageInteraction(Component parent, LanguageInfo lookup) {
        this.parent = parent;
        this.lookup = lookup;
    }

    public int fileAlreadyExist(File sourceFile, File destinationFile) {
        JPanel panel = getPanel();
        String title = lookup.getText("add-image.copy.title");
        // The -1 message type is JOptionPane.PLAIN_MESSAGE, so no icon is shown, and the null
        // options give the standard OK and Cancel buttons.
        int option = JOptionPane.showOptionDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, -1, null, null, null);
        // Pressing Cancel or closing the window yields a value other than OK_OPTION, so both are
        // reported as 0.
        if (option != JOptionPane.OK_OPTION) {
            // cancelled
            return 0;
        }

        // This reads the button created by the getPanel call just above, not one from an earlier
        // dialog.
        if (useDestinationFileRadioButton.isSelected()) {
            // keep the existing destination file
            return 1;
        }

        // copy over the destination file
        return 2;
    }

    private JPanel getPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(lookup.getText("add-image.copy.instructions")), BorderLayout.NORTH);
        panel.add(getButtonPanel());
        return panel;
    }

    /**
     * The two buttons share a ButtonGroup, so exactly one stays selected. Keeping the destination
     * is preselected, so pressing OK without changing anything returns 1.
     */
    private JPanel getButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        useDestinationFileRadioButton = new JRadioButton(lookup.getText("add-image.copy.use-destination-option"));
        JRadioButton copyOverDestinationFileRadioButton = new JRadioButton(lookup.getText("add-image.copy.copy-over-destination-option"));
        ButtonGroup group = new ButtonGroup();
        group.add(useDestinationFileRadioButton);
        group.add(copyOverDestinationFileRadioButton);

        // The strut puts 10 pixels between the instructions label and the first option.
        panel.add(Box.createVerticalStrut(10));
        panel.add(useDestinationFileRadioButton);
        panel.add(copyOverDestinationFileRadioButton);
        useDestinationFileRadioButton.setSelected(true);

        return panel;
    }
}
