/*
 * Builds and shows a modal wizard dialog that imports device addresses from a CSV file and then
 * refreshes the tree with the devices the import changed. A DeviceAddressImporterWizard, created
 * for the current database session, does the actual work. The nested step order assistant builds
 * each wizard step around that importer's method references and decides which step follows which.
 * setupWizard must create the dialog before show displays it, and ImportResultsStep receives
 * updateViews as its callback for applying results to the tree.
 */
package com.callazo.green.config.ui.addressing.csv;

import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.addressing.common.importing.ImportResults;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.csv.importing.DeviceAddressImporterWizard;
import com.callazo.green.config.foundation.addressing.csv.importing.DeviceAddressImporterWizardFactory;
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
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;

public class DeviceCSVImportWizard {
    private final Window parent;
    private final DatabaseLord databaseLord;
    private final DeviceAddressImporterWizardFactory wizardFactory;
    private final TreeViewLord treeViewLord;
    /**
     * Created by setupWizard and null until then, so show has to call setupWizard before
     * showDialog.
     */
    private WizardDialog dialog;

    public DeviceCSVImportWizard(Window parent, final DatabaseLord databaseLord,
                                 DeviceAddressImporterWizardFactory wizardFactory, TreeViewLord treeViewLord) {
        this.parent = parent;
        this.databaseLord = databaseLord;
        this.wizardFactory = wizardFactory;
        this.treeViewLord = treeViewLord;
    }

    /**
     * Builds a fresh importer, step set and dialog on every call, so nothing carries over from an
     * earlier run of the wizard.
     */
    public void show() {
        setupWizard();
        dialog.showDialog();
    }

    /**
     * Callback handed to ImportResultsStep: it passes only the successfully altered devices to the
     * tree controller's updateNodes, so only those nodes are refreshed.
     */
    private void updateViews(ImportResults<SimpleDeviceAddressingNode> results) {
        final List<CoreNode> devices = results.getSuccessfullyAlteredDevices();
        treeViewLord.updateNodes(devices);
    }

    /**
     * Wires importer, step manager, panel and dialog together in a fixed order: initialize creates
     * the steps before they are registered, and the panel and dialog are set on the manager before
     * start.
     */
    private DeviceAddressImporterWizard setupWizard() {
        final DeviceAddressImporterWizard wizard = wizardFactory.create(databaseLord.getSession());
        final ImportStepOrderAssistant stepOrderAssistant = new ImportStepOrderAssistant();
        final StepManager stepManager = new StepManager(stepOrderAssistant);
        MainWizardPanel wizardPanel = new MainWizardPanel(stepManager);
        // Must run before the addStep calls below, because the assistant's step fields are null
        // until initialize assigns them.
        stepOrderAssistant.initialize(wizard, wizardPanel, stepManager, databaseLord, this::updateViews);

        // Document-modal, so it blocks input only to windows that share the parent's document
        // root.
        dialog = new WizardDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL, stepManager, true);
        dialog.setTitle("CSV Import");
        dialog.setSize(550, 525);

        wizardPanel.showHelpButton(false);
        wizardPanel.showPreviousButton(true);
        wizardPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        stepManager.setMainWizardPanel(wizardPanel);
        stepManager.setWizardDialog(dialog);

        stepManager.addStep(stepOrderAssistant.selectFileStep);
        stepManager.addStep(stepOrderAssistant.readingFileStep);
        stepManager.addStep(stepOrderAssistant.selectDevicesStep);
        stepManager.addStep(stepOrderAssistant.performImportStep);
        stepManager.addStep(stepOrderAssistant.importResultsStep);

        // Called only once the panel, the dialog and the steps are all set on the manager.
        stepManager.start();
        dialog.getContentPane().add(wizardPanel);

        return wizard;
    }

    /**
     * Holds the wizard's steps and defines their order by object identity; its fields can only be
     * used after initialize.
     */
    private static class ImportStepOrderAssistant implements StepOrderAssistant {
        private SelectFileStep selectFileStep;
        private ReadingFileStep<SimpleDeviceAddressingNode> readingFileStep;
        private HandleNewDevicesStep<SimpleDeviceAddressingNode> handleNewDevicesStep;
        private SelectDevicesStep<SimpleDeviceAddressingNode> selectDevicesStep;
        private PerformImportStep<SimpleDeviceAddressingNode> performImportStep;
        private ImportResultsStep<SimpleDeviceAddressingNode> importResultsStep;

        public void initialize(DeviceAddressImporterWizard wizard, MainWizardPanel wizardPanel, StepManager stepManager, DatabaseLord databaseLord, Consumer<ImportResults<SimpleDeviceAddressingNode>> resultsUpdater) {
            // Root node obtained with argument 2 and handed to the new-devices step.
            CoreNode rootNetworkNode = databaseLord.getTreeRootNode(2);
            selectFileStep = new SelectFileStep(wizardPanel, new ExtensionFileFilter("CSV Files", "csv"));
            readingFileStep = new ReadingFileStep<>(wizardPanel, stepManager, selectFileStep, wizard::begin);
            // Both list suppliers return empty immutable lists, so this step gets no added devices
            // and no deleted devices from the CSV importer.
            handleNewDevicesStep = new HandleNewDevicesStep<>(stepManager, rootNetworkNode, () -> List.of(),
                                                              wizard::setConfirmedUpdatedDevices, () -> List.of());
            // The selection step is fed the importer's read devices and stores the user's choices
            // back through setConfirmedUpdatedDevices.
            selectDevicesStep = new SelectDevicesStep<>(stepManager, false, wizard::getReadDevices, wizard::setConfirmedUpdatedDevices);
            // The importer's performImport is handed over as the action this step runs.
            performImportStep = new PerformImportStep<>(wizardPanel, stepManager, wizard::performImport);

            // Given performImportStep and the resultsUpdater callback, which is updateViews from
            // the outer class.
            importResultsStep = new ImportResultsStep<>(wizardPanel, performImportStep, resultsUpdater);
        }

        @Override
        public StepInterface getNextStep(StepInterface currentStep) {

            // if null, returns first step
            if (currentStep == null)
                return selectFileStep;

            // Linear chain compared by reference: select file, read file, handle new devices,
            // select devices, perform import.
            if (currentStep == selectFileStep)
                return readingFileStep;

            if (currentStep == readingFileStep)
                return handleNewDevicesStep;

            if (currentStep == handleNewDevicesStep)
                return selectDevicesStep;

            if (currentStep == selectDevicesStep)
                return performImportStep;

            // Any step not matched above, including performImportStep and importResultsStep
            // itself, leads to the results step, so that step stays last.
            return importResultsStep;
        }

        @Override
        public boolean isFinishStep(StepInterface currentStep) {
            // Matches by type rather than identity, so any ImportResultsStep instance counts as
            // the finish step.
            return currentStep instanceof ImportResultsStep;
        }
    }
}
