/*
 * A document-modal progress dialog that a long operation drives through the interaction interface.
 * The operation adds steps, advances the bar once per step, polls hasCancelled, and finishes
 * through endingOperation or operationComplete. Cancel only sets a flag and changes the label;
 * Close disposes the dialog, and it is enabled only once the operation has completed or been
 * canceled.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.config.ui.utility.ComponentUtility;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class SimpleProgressDialog implements LongOperationInteractionInterface
{
    private Window   parent;
    private JDialog  dialog;
    private JButton  cancelButton;
    private JButton  closeButton;
    private JLabel   progressLabel;
    private JProgressBar progressBar;

    /**
     * Set only by cancel and never cleared, so one instance serves a single operation.
     */
    private boolean hasCanceled;
    /**
     * When true, endingOperation does nothing, and the completed state appears only if
     * operationComplete is called directly.
     */
    private boolean ignoreFeedbackComplete;

    public SimpleProgressDialog(Window parent, String title, boolean ignoreFeedbackComplete)
    {
        this.parent = parent;
        this.ignoreFeedbackComplete = ignoreFeedbackComplete;
        setupUI(title);
    }

    public void show()
    {
        cancelButton.setEnabled(true);
        closeButton.setEnabled(false);

        // The dialog is modal, so this call blocks its caller until the dialog is disposed.
        dialog.setVisible(true);
    }

    private void setupUI(String title)
    {
        dialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setTitle(title);
        dialog.setSize(300,175);
        dialog.setLocationRelativeTo(parent);
        dialog.getContentPane().add(getProgressPanel());
    }

    private JPanel getProgressPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getProgressTextPanel(), BorderLayout.CENTER);
        panel.add(getBottomButtonPanel(), BorderLayout.SOUTH);

        panel.setBorder(ComponentUtility.createStandardEmptyBorder(true,true,true,true));
        return panel;
    }

    private JPanel getProgressTextPanel()
    {
        progressLabel = new JLabel();
        
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(Box.createHorizontalGlue());
        labelPanel.add(progressLabel);
        labelPanel.add(Box.createHorizontalGlue());

        // The range starts at 0..0 until addSteps raises the maximum.
        progressBar = new JProgressBar(0,0);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(progressBar);
        panel.add(Box.createVerticalStrut(15));
        panel.add(labelPanel);
        return panel;
    }

    private JPanel getBottomButtonPanel()
    {
        JPanel panel = new JPanel();
        closeButton = new JButton(new AbstractAction("Close")
        {
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });

        cancelButton = new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });

        panel.add(cancelButton);
        panel.add(closeButton);

        return panel;
    }

    public void cancel()
    {
        // Stopping the work is left to the operation, which must poll hasCancelled.
        hasCanceled = true;

        cancelButton.setEnabled(false);
        progressLabel.setText("Canceling...");
    }

    public void operationComplete()
    {
        // A cancel followed by completion shows the canceled state, not "Operation Complete".
        if (hasCanceled)
            operationHasBeenCanceled();
        else
        {
            closeButton.setEnabled(true);
            cancelButton.setEnabled(false);

            // The bar is filled to the end even if fewer steps were reported.
            progressBar.setValue(progressBar.getMaximum());
            progressLabel.setText("Operation Complete");
        }
    }

    public void close()
    {
        // Disposing ends the modal show call.
        dialog.dispose();
    }

    /**
     * Add steps to the progress bar.
     * @param numberOfSteps number of steps to add to the maximum
     */
    public void addSteps(int numberOfSteps)
    {
        progressBar.setMinimum(0);
        // Steps add to the existing maximum; for example, a maximum of 3 plus 4 steps gives 7. A
        // total of 0 becomes 1, so the bar's range is never empty.
        numberOfSteps+=progressBar.getMaximum();
        if (0==numberOfSteps)
            numberOfSteps=1;
        progressBar.setMaximum(numberOfSteps);
    }

    /**
     * Advance the progress bar by one step.
     */
    public void stepComplete()
    {
        // The range model clamps the value, so extra steps past the maximum leave the bar full.
        progressBar.setValue(progressBar.getValue() + 1);
    }

    public void endingOperation()
    {
        if (!ignoreFeedbackComplete)
            operationComplete();
    }

    public boolean hasCancelled()
    {
        return hasCanceled;
    }

    public void operationHasBeenCanceled()
    {
        closeButton.setEnabled(true);
        cancelButton.setEnabled(false);
        // The bar is greyed out to show the operation stopped early.
        progressBar.setEnabled(false);
        progressLabel.setText("Operation Canceled");
    }
}
