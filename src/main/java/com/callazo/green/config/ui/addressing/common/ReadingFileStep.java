/*
 * Runs the wizard step that reads the file chosen in the select-file step through a supplied
 * Reader on a background SwingWorker, and exposes the result through getDeviceInfo. displayed()
 * resets the step's state, disables navigation and starts the worker. On success, done() advances
 * the wizard by itself. On failure, the error label shows the exception message and Previous and
 * Cancel are enabled again. Arriving here while moving backwards skips straight on to the previous
 * step, and finish reports true only after a read that completed without error.
 */
package com.callazo.green.config.ui.addressing.common;

import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.mobile.importing.ImportedInfo;
import com.callazo.green.config.utility.wizard.MainWizardPanel;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Generic over the node type, so the same step can load data for any SimpleDeviceAddressingNode
 * subtype, with the Reader deciding how the file is parsed.
 */
public class ReadingFileStep<T extends SimpleDeviceAddressingNode> implements StepInterface
{
    private final MainWizardPanel wizardPanel;
    private final StepManager stepManager;
    private final SelectFileStep selectFileStep;
    private final Reader<T> reader;
    private final JPanel mainPanel = new JPanel(new BorderLayout());

    private final JLabel readingLabel = new JLabel();
    private final JLabel errorLabel = new JLabel();

    private ImportedInfo<T> deviceInfo = new ImportedInfo<>();
    private boolean isComplete = false;
    private boolean hadFatalError = false;

    /**
     * Turns the selected file into imported device data; any exception it throws is caught by the
     * worker and shown as a read error instead of propagating.
     */
    public interface Reader<T extends SimpleDeviceAddressingNode>
    {
        ImportedInfo<T> read(File file) throws Exception;
    }

    public ReadingFileStep(MainWizardPanel wizardPanel, StepManager stepManager, SelectFileStep selectFileStep, Reader<T> reader)
    {
        this.wizardPanel = wizardPanel;
        this.stepManager = stepManager;
        this.selectFileStep = selectFileStep;
        this.reader = reader;
        
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        mainPanel.add(panel, BorderLayout.NORTH);

        panel.add(SelectFileStep.leftJustify(readingLabel));
        panel.add(Box.createVerticalStrut(10));
        panel.add(SelectFileStep.leftJustify(errorLabel));
    }



    @Override
    public boolean displayed()
    {
        // deviceInfo is cleared before the direction check, so a backward pass also drops any
        // earlier result.
        deviceInfo = new ImportedInfo<>();
        // When the wizard reaches this step moving backwards, control passes straight back to the
        // previous step, so the file is not read again on the way back.
        if (!stepManager.isGoingForward())
        {
            stepManager.goPrevious();
            return true;
        }
        errorLabel.setText("");

        deviceInfo = new ImportedInfo<>();
        isComplete = false;
        hadFatalError = false;
        // All three navigation buttons are disabled while reading; only a failure re-enables
        // Previous and Cancel, and success moves on through goNext in done().
        wizardPanel.enableNextButton(false);
        wizardPanel.enablePreviousButton(false);
        wizardPanel.enableCancelButton(false);

        // getFile wraps the path text exactly as typed in the select-file step.
        final File file = selectFileStep.getFile();
        readingLabel.setVisible(true);
        readingLabel.setText("Reading file " + file.getAbsolutePath());

        final SwingWorker worker = new SwingWorker()
        {
            @Override
            protected Object doInBackground() throws Exception
            {
                try
                {
                    deviceInfo = reader.read(file);
                }
                catch (Exception e)
                {
                    // A null exception message becomes empty, so the label then reads just "Error
                    // reading file. ".
                    String errorMessage = e.getMessage();
                    if (errorMessage == null)
                    {
                        errorMessage = "";
                    }

                    readingLabel.setVisible(false);
                    errorLabel.setText("Error reading file. "+errorMessage);

                    hadFatalError = true;
                    wizardPanel.enablePreviousButton(true);
                    wizardPanel.enableCancelButton(true);
                }
                return null;
            }

            @Override
            protected void done()
            {
                // done runs after doInBackground returns, which always happens normally because
                // exceptions are caught inside it, so isComplete is set even after a failure.
                isComplete = true;
                if (!hadFatalError)
                {
                    stepManager.goNext();
                }
            }
        };
        worker.execute();

        return true;
    }

    @Override
    public boolean start()
    {
        return true;
    }

    @Override
    public boolean finish()
    {
        // Example: a successful read leaves hadFatalError false and isComplete true, giving true;
        // a failed read gives false although isComplete is true.
        return !hadFatalError && isComplete;
    }

    @Override
    public JPanel getPanel()
    {
        return mainPanel;
    }

    @Override
    public com.callazo.green.common.SwingWorker getWorker()
    {
        return null;
    }

    @Override
    public String getHelpID()
    {
        return null;
    }

    @Override
    public boolean isCancelable()
    {
        return false;
    }

    @Override
    public boolean cancel()
    {
        return false;
    }

    /**
     * Holds an empty ImportedInfo until a read succeeds, and a fresh empty one is put in place
     * each time the step is displayed.
     */
    public ImportedInfo<T> getDeviceInfo()
    {
        return deviceInfo;
    }
}
