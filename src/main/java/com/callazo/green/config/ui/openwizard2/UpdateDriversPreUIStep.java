/*
 * Shows a fixed, centered "Scanning for drivers to update" label as a wizard page. The panel is
 * built in the constructor, so getComponent works before initialize, which only records the
 * foundation step that getWizardFoundationStep returns.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.AbstractUpdateDriversPreStep;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdateDriversPreUIStep implements SwingWizardDialog.WizardStep
{
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private SwingWizardDialog wizardDialog;
    private AbstractUpdateDriversPreStep updateDriversPreStep;

    public UpdateDriversPreUIStep(SwingWizardDialog wizardDialog)
    {
        this.wizardDialog = wizardDialog;
        // just build the ui now - this step only shows a static label, so the
        // foundation step is not needed to build it

        JPanel centeringPanel = new JPanel();
        centeringPanel.setLayout(new BoxLayout(centeringPanel, BoxLayout.X_AXIS));
        // Glue on both sides takes up the spare width, which keeps the label horizontally
        // centered, and BorderLayout.CENTER stretches this row to fill the page.
        centeringPanel.add(Box.createHorizontalGlue());
        centeringPanel.add(new JLabel("Scanning for drivers to update"));
        centeringPanel.add(Box.createHorizontalGlue());
        mainPanel.add(centeringPanel, BorderLayout.CENTER);
    }

    public void initialize(AbstractUpdateDriversPreStep updateDriversPreStep)
    {
        this.updateDriversPreStep = updateDriversPreStep;
    }

    public void aboutToBeDisplayed()
    {
    }

    public String getHelpID()
    {
        // No help topic is defined for this page.
        return null;
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public WizardFoundationStep getWizardFoundationStep()
    {
        // Null until initialize has been called.
        return updateDriversPreStep;
    }

    public void saveCurrentStepValues()
    {
    }
}
