/*
 * Builds and shows a modal wizard dialog that imports an AddressIT job file, then updates the tree
 * with altered and deleted nodes. Before the import runs, its steps handle the deleted devices,
 * the new devices and the existing devices that the file yields. The factory creates the importer
 * with the current session and the global-reference-name preference. The nested step order
 * assistant builds every step around the importer's getters and setters and routes them in a fixed
 * sequence, so values stored in one step can be read by later ones.
 */
package com.callazo.green.config.ui.addressing.mobile;

import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.addressing.common.importing.ImportResults;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.mobile.importing.DeviceAddressImporterWizard;
import com.callazo.green.config.foundation.addressing.mobile.importing.DeviceAddressImporterWizardFactory;
import com.callazo.green.config.ui.addressing.common.DeleteDevicesStep;
import com.callazo.green.config.ui.addressing.common.HandleNewDevicesStep;
import com.callazo.green.config.ui.addressing.common.ImportResultsStep;
import com.callazo.green.config.ui.addressing.common.PerformImportStep;
import com.callazo.green.config.ui.addressing.common.ReadingFileStep;
import com.callazo.green.config.ui.addressing.common.SelectDevicesStep;
import com.callazo.green.config.ui.addressing.common.SelectFileStep;
import com.callazo.green.config.utility.wizard.MainWizardPanel;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.config.utility.wizard.StepOrderAssistant;
import com.callazo.green.config.utility.wizard.WizardDialog;
import com.callazo.green.core.data.CoreNode;

import java.awt.Dialog;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.BorderFactory;

public class AddressingNodeImportWizard {

    private final Window parent;
    private final DatabaseLord databaseLord;
    private final DeviceAddressImporterWizardFactory wizardFactory;
    private final TreeViewLord treeViewLord;
    /**
     * Passed unchanged to the importer factory; the wizard does not read it anywhere else.
     */
    private final boolean prefersGlobalReferenceNames;
    /**
     * Assigned by setupWizard; show relies on that call coming first.
     */
    private WizardDialog dialog;

    public AddressingNodeImportWizard(Window parent, DatabaseLord databaseLord,
                                      DeviceAddressImporterWizardFactory wizardFactory, TreeViewLord treeViewLord,
                                      boolean prefersGlobalReferenceNames) {
        this.parent = parent;
        this.databaseLord = databaseLord;
        this.wizardFactory = wizardFactory;
        this.treeViewLord = treeViewLord;
        this.prefersGlobalReferenceNames = prefersGlobalReferenceNames;
    }

    /**
     * Rebuilds the importer, the steps and the dialog on each call before showing the dialog.
     */
    public void show() {
        setupWizard();
        dialog.showDialog();
    }

    private DeviceAddressImporterWizard setupWizard() {
        // A new importer for each setup, bound to the database session that is current when show
        // is called.
        final DeviceAddressImporterWizard wizard = wizardFactory.create(databaseLord.getSession(), prefersGlobalReferenceNames);
        final ImportStepOrderAssistant stepOrderAssistant = new ImportStepOrderAssistant();
        final StepManager stepManager = new StepManager(stepOrderAssistant);

        MainWizardPanel wizardPanel = new MainWizardPanel(stepManager);

        // Has to come before the addStep calls, which read the step fields that initialize
        // assigns.
        stepOrderAssistant.initialize(wizard, wizardPanel, stepManager, databaseLord, this::updateViews);

        dialog = new WizardDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL, stepManager, true);

        dialog.setTitle("AddressIT Import");
        dialog.setSize(650, 525);

        wizardPanel.showHelpButton(false);
        wizardPanel.showPreviousButton(true);
        wizardPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        stepManager.setMainWizardPanel(wizardPanel);
        stepManager.setWizardDialog(dialog);

        // Registers all seven steps in the same order that getNextStep walks them.
        stepManager.addStep(stepOrderAssistant.selectFileStep);
        stepManager.addStep(stepOrderAssistant.readingFileStep);
        stepManager.addStep(stepOrderAssistant.deleteDevicesStep);
        stepManager.addStep(stepOrderAssistant.handleNewDevicesStep);
        stepManager.addStep(stepOrderAssistant.selectDevicesStep);
        stepManager.addStep(stepOrderAssistant.performImportStep);
        stepManager.addStep(stepOrderAssistant.importResultsStep);

        // Called once the panel, the dialog and every step are set on the manager.
        stepManager.start();
        dialog.getContentPane().add(wizardPanel);

        return wizard;
    }

    /**
     * Callback given to ImportResultsStep: it refreshes altered devices through updateNodes and
     * passes deleted nodes to tree view 2, the same argument 2 used to fetch the root node for new
     * devices.
     */
    private void updateViews(ImportResults<DeviceAddressingNode> results) {
        treeViewLord.updateNodes(results.getSuccessfullyAlteredDevices());
        treeViewLord.getTreeView(2).nodesDeleted(results.getSuccessfullyDeletedNodes());
    }


    /**
     * Owns the seven steps and their identity-based order; its fields stay null until initialize
     * runs.
     */
    private static class ImportStepOrderAssistant implements StepOrderAssistant {
        private SelectFileStep selectFileStep;
        private ReadingFileStep<DeviceAddressingNode> readingFileStep;
        private HandleNewDevicesStep<DeviceAddressingNode> handleNewDevicesStep;
        private DeleteDevicesStep<DeviceAddressingNode> deleteDevicesStep;
        private SelectDevicesStep<DeviceAddressingNode> selectDevicesStep;
        private PerformImportStep<DeviceAddressingNode> performImportStep;
        private ImportResultsStep<DeviceAddressingNode> importResultsStep;

        public void initialize(DeviceAddressImporterWizard wizard, MainWizardPanel wizardPanel, StepManager stepManager, DatabaseLord databaseLord, Consumer<ImportResults<DeviceAddressingNode>> resultsUpdater) {
            CoreNode rootNetworkNode = databaseLord.getTreeRootNode(2);
            selectFileStep = new SelectFileStep(wizardPanel, new ExtensionFileFilter("AddressIT Job", "job"));
            readingFileStep = new ReadingFileStep<>(wizardPanel, stepManager, selectFileStep, wizard::begin);
            // Offers the deletions the importer read and stores the confirmed ones back through
            // setConfirmedDeletedDevices.
            deleteDevicesStep = new DeleteDevicesStep<>(stepManager, wizard::getReadDeletedDevices, wizard::setConfirmedDeletedDevices);
            // Each supplier here is evaluated only when the step calls it, not at construction, so
            // it sees the importer's state at that later time. The third supplier,
            // getConfirmedDeletedDevices, pairs with the setter that deleteDevicesStep was given,
            // and deleteDevicesStep is routed just before this step.
            handleNewDevicesStep = new HandleNewDevicesStep<>(stepManager, rootNetworkNode, () -> wizard.getReadImportedDevices().getAddedDevices(), wizard::setConfirmedAddedDevices, wizard::getConfirmedDeletedDevices);
            // Unlike the CSV wizard, this step gets true as its flag; existing devices come from
            // the read import, and confirmed updates go back through setConfirmedUpdatedDevices.
            selectDevicesStep = new SelectDevicesStep<>(stepManager, true, () -> wizard.getReadImportedDevices().getExistingDevices(), wizard::setConfirmedUpdatedDevices);
            // The lambda asks selectDevicesStep for importAddresses and importDisplayName only
            // when the import runs, so the options chosen on the earlier selection step are what
            // reach performImport, along with this step's feedback object.
            performImportStep = new PerformImportStep<>(wizardPanel, stepManager, feedback -> wizard.performImport(selectDevicesStep.importAddresses(), selectDevicesStep.importDisplayName(), feedback));

            // Given performImportStep and the updateViews callback.
            importResultsStep = new ImportResultsStep<>(wizardPanel, performImportStep, resultsUpdater);
        }

        @Override
        public StepInterface getNextStep(StepInterface currentStep) {

            // if null, returns first step
            if (currentStep == null)
                return selectFileStep;

            if (currentStep == selectFileStep)
                return readingFileStep;

            // After reading, deletions are handled first, then new devices, then existing devices,
            // then the import.
            if (currentStep == readingFileStep)
                return deleteDevicesStep;

            if (currentStep == deleteDevicesStep)
                return handleNewDevicesStep;

            if (currentStep == handleNewDevicesStep)
                return selectDevicesStep;

            if (currentStep == selectDevicesStep)
                return performImportStep;

            // Any unmatched step, including the import and results steps, falls through to the
            // results step.
            return importResultsStep;
        }

        @Override
        public boolean isFinishStep(StepInterface currentStep) {
            // Matches by type, so any ImportResultsStep instance ends the wizard.
            return currentStep instanceof ImportResultsStep;
        }
    }

}
