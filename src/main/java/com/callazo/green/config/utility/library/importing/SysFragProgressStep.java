/*
 * A progress wizard step that runs the library import in a background SwingWorker as soon as it is
 * shown, with the Previous button disabled. The worker opens its own database session and resolves
 * file conflicts. It then imports event templates and applies the system clipping, committing only
 * if the container was not cancelled. Errors are recorded on the library container, and the
 * session and zip library are closed in a finally block. finished() refreshes the tree views on
 * success, turns an open cancel dialog into a completion notice, and calls realEndingOperation.
 * cancel() asks for confirmation once and marks the container as cancelled, which the worker
 * checks before committing.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.library.AbstractProgressStep;
import com.callazo.green.config.utility.library.LibraryEntryOverlord;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.proxy.PasteException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SysFragProgressStep extends AbstractProgressStep
{
    /**
     * trace.detail controls both the start timestamp and the elapsed-time log, so timing costs
     * nothing when detail tracing is off.
     */
    private static final CJTrace trace = new CJTrace(SysFragProgressStep.class);

    private ConfirmCancelDialog confirmDialog;
    private boolean canceled = true;
    private ConfigMainFrame configMainFrame;

    public SysFragProgressStep(ConfigMainFrame configMainFrame, StepManager stepManager, LibraryInfo libraryContainer)
    {
        super(stepManager, libraryContainer);

        this.configMainFrame = configMainFrame;
        libraryContainer.setFeedback(this);  // this is so the library container can control the import panel text
    }

    @Override
    public boolean displayed()
    {
        // Disabled before the worker starts, so the user cannot step back while the import runs.
        stepManager.enablePreviousButton(false);
        doIt();
        return true;
    }

    @Override
    protected void doIt()
    {
        SwingWorker worker = new SwingWorker(this)
        {
            @Override
            public Object construct()
            {
                // Stays 0 when tracing is off. The finally block only reads it under the same
                // flag, so the 0 is never used.
                long startTime = 0L;
                if (trace.detail)
                {
                    startTime = System.currentTimeMillis();
                    trace.info("Database import is being timed.");
                }
                CoreDataSession session = null;
                try
                {
                    session = CoreDataSession.open(5);

                    // The views are refreshed for reloaded definitions only when conflict
                    // resolution returns true.
                    if (libraryContainer.resolveFileConflicts(session))
                        LibraryEntryOverlord.refreshViewForReloadedDefinitions(configMainFrame, libraryContainer.getUnreconciledCompList(), session);

                    // import alarm search and alarm email templates, if any
                    // do not let an exception here cancel the entire operation
                    try
                    {
                        libraryContainer.resolveEventTemplates(session);
                    }
                    catch (PasteException pe)
                    {
                        // A template failure is recorded as an error, but the import goes on to
                        // clipping and commit.
                        String error = MessageFormat.format("Unable to import selected alarm templates (Reason: {0}).", pe.toString());
                        libraryContainer.setError(error);
                    }

                    libraryContainer.applySystemClipping(session);
                    // Checked after the last import step and before commit, so a cancel confirmed
                    // while the work runs returns false without committing.
                    if (libraryContainer.wasCanceled())
                        return false;

                    session.commit();
                    return true;
                }
                catch (CJException ex)
                {
                    // Known exceptions report their message. Any other exception reports toString,
                    // which also names its class.
                    libraryContainer.setError(ex.getMessage());
                    return false;
                }
                catch (Exception ex)
                {
                    libraryContainer.setError(ex.toString());
                    return false;
                }
                finally
                {
                    // The session is null if CoreDataSession.open threw, so there is nothing to
                    // close.
                    if (session != null)
                        session.close();

                    // Runs on success, failure and cancel alike.
                    libraryContainer.getZipLibrary().close();

                    if (trace.detail)
                    {
                        long endTime = System.currentTimeMillis();
                        long elapsedTimeMillis = endTime - startTime;
                        // Example: 90000 ms divided by 60000 gives 1.5, logged as "1.5 (min)".
                        float minutes = elapsedTimeMillis / (60 * 1000F);
                        trace.info("Database import took " + new DecimalFormat("0.##").format(minutes) + " (min).");
                    }
                }
            }
            public void finished()
            {
                // construct returns a Boolean. False means an error or a cancel, and then the tree
                // views are not repopulated.
                if ((Boolean) getValue())
                    updateViews();

                // If a confirm dialog is open, it is turned into a completion notice so the user
                // is not asked to cancel finished work.
                if (confirmDialog != null)
                    confirmDialog.nevermind();

                // Called on success, failure and cancel alike.
                realEndingOperation();
            }
        };
        worker.start();
    }

    private void updateViews()
    {
        // repopulate the tree views from the database session
        configMainFrame.getSiteBuilderController().getTreeViewLord().populateTrees
        (
            configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession()
        );
    }

    @Override
    public boolean cancel()
    {
        // Only the first request shows the dialog. Later calls return the stored answer without
        // asking again.
        if (confirmDialog == null)
        {
            confirmDialog = new ConfirmCancelDialog();
            // The dialog is modal, so this blocks until Yes or No disposes it.
            canceled = confirmDialog.show(stepManager.getWizardDialog());

            if (canceled)
                libraryContainer.setWasCanceled();
        }
        return canceled;
    }

    private class ConfirmCancelDialog
    {
        JDialog dialog;
        JLabel questionLabel;
        JButton yesButton;
        JButton noButton;

        /**
         * Closing the window without a button keeps this false, counted as No.
         */
        boolean confirmed =  false;  // default no

        public boolean show(JDialog parent)
        {
            setupUI(parent);

            dialog.setSize(new Dimension(400, 400));
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);

            return confirmed;
        }

        private void setupUI(JDialog parent)
        {
            dialog = new JDialog(parent, true);

            dialog.setTitle("Confirm Canceling Library Import");

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);

            questionLabel = new JLabel();
            questionLabel.setText(ComponentUtility.getHTMLFormattedString("Are you sure you want to cancel?",
                                                            questionLabel.getFont()));
            questionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            
            panel.add(questionLabel);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

            yesButton = new JButton("Yes");
            noButton  = new JButton("No");

            yesButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            noButton.setAlignmentX(Component.LEFT_ALIGNMENT);

            buttonPanel.add(yesButton);
            buttonPanel.add(noButton);

            panel.add(buttonPanel);
            
            dialog.getContentPane().add(panel);

            setupListeners();
        }

        private void setupListeners()
        {
            yesButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    dialog.dispose();
                    confirmed = true;
                }
            });
            noButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    dialog.dispose();
                    confirmed = false;
                }
            });
        }

        public void nevermind()
        {
            // After this, Yes is disabled and the only button left sets confirmed to false. A
            // pending show() then returns false, and cancel() reports that nothing was cancelled.
            questionLabel.setText(ComponentUtility.getHTMLFormattedString(
                                    "The operation has completed before you could confirm cancellation. Import Complete.\n\nHit Continue.",
                                    questionLabel.getFont()));

            yesButton.setEnabled(false);
            noButton.setText("Continue");
        }
    }
}
