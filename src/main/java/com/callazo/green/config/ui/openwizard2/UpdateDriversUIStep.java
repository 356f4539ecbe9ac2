/*
 * Hosts an UpdateDriversPanel as a wizard page and connects it to a driver-update foundation step.
 * initialize builds the panel and passes this object in as its interaction callback.
 * aboutToBeDisplayed then hands the panel to the step and shows the editor the step provides. The
 * start and end callbacks refresh the wizard's buttons, while the per-driver progress and error
 * callbacks do nothing here.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.AbstractUpdateDriversStep;
import com.callazo.green.config.foundation.services.ReloadDriversEditor;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.UpdateDriversPanel;
import com.callazo.green.core.data.CoreNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class UpdateDriversUIStep implements SwingWizardDialog.WizardStep, ReloadDriversEditor.UpdateDriverInteraction
{

    private AbstractUpdateDriversStep updateDriversStep;
    private SwingWizardDialog wizardDialog;
    private UpdateDriversPanel updateDriversPanel;
    private JPanel mainPanel = new JPanel(new BorderLayout());

    public UpdateDriversUIStep(SwingWizardDialog wizardDialog)
    {
        this.wizardDialog = wizardDialog;
    }

    public void initialize(AbstractUpdateDriversStep updateDriversStep)
    {
        this.updateDriversStep = updateDriversStep;
        // The panel is created once and added to mainPanel, so initialize must run before
        // getComponent or aboutToBeDisplayed; otherwise the page is empty and the panel field is
        // null.
        updateDriversPanel = new UpdateDriversPanel(wizardDialog.getDialog(), false, this);
        mainPanel.add(updateDriversPanel.asComponent(), BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    public void aboutToBeDisplayed()
    {
        // Runs on every display, and the panel is passed as both arguments. The step receives the
        // panel before the editor is fetched and shown.
        updateDriversStep.initialize(updateDriversPanel, updateDriversPanel);
        ReloadDriversEditor editor = updateDriversStep.getReloadDriversEditor();
        updateDriversPanel.show(editor);
    }

    public void saveCurrentStepValues()
    {

    }

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_18.toString();
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public WizardFoundationStep getWizardFoundationStep()
    {
        return updateDriversStep;
    }

    @Override
    public void startOfUpdate()
    {
        // Button states are recomputed when an update begins and again in endOfUpdate, so Next,
        // Previous and Cancel follow the update's progress.
        wizardDialog.enableButtonsAppropriately();
    }

    @Override
    public void aboutToReload(String oldDriverName, int currentIndex, int total)
    {

    }

    @Override
    public void definitionReloaded(String oldDriverName, String newDriverName, List<CoreNode> reloadedEquipmentInstances)
    {

    }

    @Override
    public void endOfUpdate()
    {
        wizardDialog.enableButtonsAppropriately();
    }

    public void showErrorMessage(String errorMessage)
    {

    }
}
