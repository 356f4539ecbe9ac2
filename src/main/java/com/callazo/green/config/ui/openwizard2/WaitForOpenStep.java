/*
 * Shows a fixed "Opening database. Please wait..." page while the database opens. It has no
 * controls or progress, and only keeps the foundation step passed to initialize so the wizard can
 * retrieve it.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.ui.HelpLinks;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WaitForOpenStep implements SwingWizardDialog.WizardStep {
    private JPanel waitPanel;
    private WizardFoundationStep wizardFoundationStep;
    private SwingWizardDialog wizardDialog;

    /**
     * Builds the panel here, so getComponent returns it even before initialize is called.
     */
    public WaitForOpenStep(SwingWizardDialog wizardDialog) {
        this.wizardDialog = wizardDialog;
        JLabel waitLabel = new JLabel("Opening database. Please wait...");

        waitPanel = new JPanel();
        waitPanel.setLayout(new BoxLayout(waitPanel, BoxLayout.Y_AXIS));
        waitPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        waitPanel.add(Box.createVerticalStrut(10));
        waitPanel.add(waitLabel);
    }


    public void initialize(WizardFoundationStep wizardFoundationStep) {
        this.wizardFoundationStep = wizardFoundationStep;
    }

    public void aboutToBeDisplayed() {

    }


    public Component getComponent() {
        return waitPanel;
    }

    public void saveCurrentStepValues() {

    }

    public String getHelpID() {
        return HelpLinks.HELP_LINK_3.toString();
    }

    public WizardFoundationStep getWizardFoundationStep() {
        // Null until initialize has been called.
        return wizardFoundationStep;
    }
}
