/*
 * Runs the Importer on a background SwingWorker when the wizard moves forward onto this step,
 * showing the name of the device being processed. Navigation buttons are disabled while the import
 * runs. On success the results are kept for getImportResults and the step moves the wizard on by
 * itself. On failure the message is shown and Previous and Cancel are enabled again. finish()
 * reports whether the latest run completed.
 */
package com.callazo.green.config.ui.addressing.common;

import com.callazo.green.config.foundation.addressing.common.importing.ImportResults;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.utility.wizard.MainWizardPanel;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;

import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Step for handling calling the import process. Handles displaying progress.
 */
public class PerformImportStep<T extends SimpleDeviceAddressingNode> implements StepInterface {
    private final JPanel mainPanel = new JPanel();
    private final JLabel statusLabel = new JLabel();
    private final Importer<T> importer;
    private final MainWizardPanel wizardPanel;
    private final StepManager stepManager;
    private ImportResults<T> importResults;
    /**
     * Reset on each forward display and set only in done(), on the event thread, after a
     * successful run.
     */
    private boolean isComplete = false;

    public PerformImportStep(MainWizardPanel wizardPanel, StepManager stepManager, Importer<T> importer) {
        this.importer = importer;
        this.wizardPanel = wizardPanel;
        this.stepManager = stepManager;

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(SelectFileStep.leftJustify(new JLabel("Importing Devices")));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(SelectFileStep.leftJustify(statusLabel));
        mainPanel.add(Box.createVerticalGlue());
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean displayed() {
        // Coming back to this step goes straight on to the previous one
        if (!stepManager.isGoingForward()) {
            // Moving backward skips this step without running the import again.
            stepManager.goPrevious();
            return true;
        }

        // Reset before the worker starts, so finish() is false until this run succeeds.
        isComplete = false;
        wizardPanel.enableNextButton(false);
        wizardPanel.enablePreviousButton(false);
        wizardPanel.enableCancelButton(false);

        javax.swing.SwingWorker worker = new javax.swing.SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                // importResults is written on the worker thread and read after done(). If
                // importValues throws, done() reports the failure and the wizard does not move on.
                importResults = importer.importValues(PerformImportStep.this::updateProgress);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException e) {
                    // Unwraps the ExecutionException so the label shows the importer's own message
                    // rather than the wrapper's.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    statusLabel.setText("Import failed: " + cause.getMessage());
                    wizardPanel.enablePreviousButton(true);
                    wizardPanel.enableCancelButton(true);
                    return;
                }
                // Queued through invokeLater, so the label update runs after done() returns and
                // shows "Working on ..." with an empty name.
                updateProgress("");
                isComplete = true;
                // Moving on happens only here, after a successful run, which is why Next stays
                // disabled.
                stepManager.goNext();
            }
        };

        worker.execute();
        return true;
    }

    private void updateProgress(String importingDeviceName) {
        // The importer calls this from the worker thread, so the label is set on the event thread.
        // For example, "X" becomes "Working on X...".
        SwingUtilities.invokeLater(() -> statusLabel.setText("Working on " + importingDeviceName + "..."));
    }

    @Override
    public boolean finish() {
        return isComplete;
    }

    @Override
    public JPanel getPanel() {
        return mainPanel;
    }

    @Override
    public com.callazo.green.common.SwingWorker getWorker() {
        return null;
    }

    @Override
    public String getHelpID() {
        return null;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public boolean cancel() {
        return false;
    }

    public interface Importer<T extends SimpleDeviceAddressingNode> {
        /**
         * Any exception thrown here ends in the failure branch of done(), which leaves the wizard
         * on this step.
         */
        ImportResults<T> importValues(Consumer<String> progressListener) throws Exception;
    }

    /**
     * Null until a run has returned results. Each forward run overwrites it.
     */
    public ImportResults<T> getImportResults() {
        return importResults;
    }
}
