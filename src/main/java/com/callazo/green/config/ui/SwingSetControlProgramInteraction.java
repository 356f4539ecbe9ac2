/*
 * Swing front end for changing an equipment's control program: it reports errors, confirms
 * creating phantom equipment, asks how widely a change should apply and collects merge rules. Each
 * method opens a modal dialog over the main frame's window, fetched again on every call, and turns
 * the user's answer into the value the caller expects.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

import javax.swing.JOptionPane;

public class SwingSetControlProgramInteraction implements ChangeDefinitionEditor.SetControlProgramInteraction {
    private ConfigMainFrame configMainFrame;

    public SwingSetControlProgramInteraction(ConfigMainFrame configMainFrame) {
        this.configMainFrame = configMainFrame;
    }

    public void displayError(String message) {
        ConfigUtility.showLongMessageDialog(configMainFrame.getWindow(), message, "Error Setting Control Program", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Only an explicit Yes gives true; No, or closing the dialog (CLOSED_OPTION), gives false.
     */
    public boolean confirmTheCreationOfPhantomEquipment(String controlProgram) {
        int result = JOptionPane.showConfirmDialog(configMainFrame.getWindow(), "Are you sure you want to create a piece of phantom equipment?", "Confirm Creating Phantom Equipment",
                JOptionPane.YES_NO_OPTION);
        return result == JOptionPane.YES_OPTION;
    }

    /**
     * Builds the change dialog from the old and new program and the affected equipment, then maps
     * its integer result to a ChangeOption.
     */
    public ChangeOption promptForControlProgramChangeOptions(String newControlProgram, String oldControlProgram, boolean isDriver, CoreEquipmentNode myEquipment, List<CoreEquipmentNode> otherEquipment) {
        final ConfigChangeDefinitionDialog dialog = new ConfigChangeDefinitionDialog(configMainFrame.getWindow(), isDriver, false, oldControlProgram, newControlProgram, myEquipment, otherEquipment);
        final int result = dialog.show();

        // dialog result codes: 2 = all of the same name, 1 = this only, 5 = all drivers on this network
        if (result == 2) {
            return ChangeOption.All;
        } else if (result == 1) {
            return ChangeOption.This;
        } else if (result == 5) {
            return ChangeOption.AllDriversOnThisNetwork;
        }

        // Any other code, such as 3, 4 or a closed dialog, counts as Cancel.
        return ChangeOption.Cancel;
    }

    public AttributeMergeRule getControlProgramMergeRules(CoreEquipmentNode node) {
        final ConfigDefinitionMergePanel panel = new ConfigDefinitionMergePanel();

        Object[] options = {"OK", "Cancel"};
        final int result = JOptionPane.showOptionDialog(configMainFrame.getWindow(),
                panel,
                "Control Program Merge",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null, //do not use a custom Icon
                options, //the titles of buttons
                "OK"); //default button title

        // With custom options showOptionDialog returns the index of the chosen button, so "OK" is
        // 0, which equals OK_OPTION; "Cancel" gives 1 and closing gives -1, and both return null.
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }

        return panel.getRules();
    }

}
