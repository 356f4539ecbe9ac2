/*
 * Shows the outcome of the import that a PerformImportStep ran, reading its results each time this
 * step is displayed. On success it shows a centred message and passes the results to
 * resultsUpdater. On failure it lists the general error, if any, and one line per failed device
 * with its error messages, without calling the updater. Previous and Cancel are disabled here, so
 * only Next stays available.
 */
package com.callazo.green.config.ui.addressing.common;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.foundation.addressing.common.importing.ImportResults;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.utility.wizard.MainWizardPanel;
import com.callazo.green.config.utility.wizard.StepInterface;

import java.awt.BorderLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Step for displaying the results of an import operation.
 */
public class ImportResultsStep<T extends SimpleDeviceAddressingNode> implements StepInterface {
    /**
     * displayed() reads this step's results directly, so it relies on the import having finished
     * before this step is shown.
     */
    private final PerformImportStep<T> performImportStep;
    private final MainWizardPanel wizardPanel;
    private final Consumer<ImportResults<T>> resultsUpdater;
    private final JPanel mainPanel = new JPanel(new BorderLayout());

    public ImportResultsStep(MainWizardPanel wizardPanel, PerformImportStep<T> performImportStep,
                             Consumer<ImportResults<T>> resultsUpdater) {
        this.performImportStep = performImportStep;
        this.wizardPanel = wizardPanel;
        this.resultsUpdater = resultsUpdater;

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean displayed() {
        ImportResults<T> importResults = performImportStep.getImportResults();

        // Once the import has run, only moving forward is allowed.
        wizardPanel.enablePreviousButton(false);
        wizardPanel.enableCancelButton(false);
        wizardPanel.enableNextButton(true);

        // Clearing first keeps a repeated display from stacking old content.
        mainPanel.removeAll();

        if (importResults.wasSuccessful()) {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(Box.createHorizontalGlue());
            panel.add(new JLabel("Import Successful"));
            panel.add(Box.createHorizontalGlue());

            mainPanel.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
            mainPanel.add(panel, BorderLayout.CENTER);
            // The updater is called only for a successful import, once each time this step is
            // displayed.
            resultsUpdater.accept(importResults);
        } else {
            mainPanel.add(new JLabel("Errors occurred"), BorderLayout.NORTH);

            JPanel errorPanel = new JPanel();
            errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.Y_AXIS));

            // Any general error is listed first, above the per-device failures.
            if (importResults.getGeneralError() != null) {
                errorPanel.add(new JLabel(importResults.getGeneralError()));
                errorPanel.add(Box.createVerticalStrut(10));
            }

            for (ImportedDeviceInfo<T> failure : importResults.getFailures()) {
                // A failure with the messages "a" and "b" gives a line such as "Name (path): a,
                // b".
                String message = getDeviceText(failure) + ": " + String.join(", ", failure.getErrorMessages());
                errorPanel.add(new JLabel(message));
                errorPanel.add(Box.createVerticalStrut(10));
            }
            errorPanel.add(Box.createVerticalGlue());

            mainPanel.add(new JScrollPane(errorPanel), BorderLayout.CENTER);
        }

        return true;
    }

    /**
     * Gets the text identifying the specified device for display purposes.
     *
     * @param device the device
     * @return the text identifying the device
     */
    private String getDeviceText(ImportedDeviceInfo<T> device) {
        // New devices show only their display name. Existing devices also show their full path in
        // parentheses.
        if (device.isNew()) {
            return "New device " + device.getAddressingNode().getDisplayName();
        } else {
            return device.getAddressingNode().getDisplayName() + " (" + device.getAddressingNode().getFullPath() + ")";
        }
    }

    @Override
    public boolean finish() {
        return true;
    }

    @Override
    public JPanel getPanel() {
        return mainPanel;
    }

    @Override
    public SwingWorker getWorker() {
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
}
