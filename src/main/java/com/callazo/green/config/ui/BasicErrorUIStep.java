/*
 * Wizard step that shows only an error message. initialize stores the foundation step and help
 * link and places the message at the top of a BorderLayout panel, which is the component the
 * wizard displays.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.HelpLink;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class BasicErrorUIStep implements SwingWizardDialog.WizardStep {
    private JPanel messagePanel;
    private WizardFoundationStep wizardStep;
    private HelpLink helpLink;

    private SwingWizardDialog wizardDialog;


    public BasicErrorUIStep(SwingWizardDialog wizardDialog) {
        this.wizardDialog = wizardDialog;
        messagePanel = new JPanel(new BorderLayout());

    }

    public void aboutToBeDisplayed() {
    }

    public Component getComponent() {
        return messagePanel;
    }

    public void initialize(WizardFoundationStep wizardStep, String errorMessage, HelpLink helpLink) {
        this.wizardStep = wizardStep;
        this.helpLink = helpLink;

        // Clearing first means a repeated initialize replaces the old message instead of stacking
        // a second label.
        messagePanel.removeAll();
        messagePanel.add(new MultilineLabel(errorMessage), BorderLayout.NORTH);
    }

    public WizardFoundationStep getWizardFoundationStep() {
        return wizardStep;
    }

    public void saveCurrentStepValues() {
    }

    public String getHelpID() {
        // Without a help link the step reports null as its help id.
        return helpLink == null ? null: helpLink.toString();
    }

}
