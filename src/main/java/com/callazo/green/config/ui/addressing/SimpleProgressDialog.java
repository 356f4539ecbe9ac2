/*
 * Shows a small modal dialog with an animated progress bar above a centred label, which starts
 * empty. The constructor builds the whole UI at once, so the bar and label getters return the live
 * components, and callers update them while the dialog is open. show makes the dialog visible and
 * close disposes of it.
 */
package com.callazo.green.config.ui.addressing;

import com.callazo.green.config.ui.utility.ComponentUtility;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class SimpleProgressDialog
{
    private JDialog dialog;
    private JLabel progressLabel;
    private JProgressBar progressBar;

    public SimpleProgressDialog(Window parent, String title)
    {
        setupUI(parent, title);
    }


    /**
     * The dialog is modal, so this call blocks its caller until the dialog is disposed, although
     * events are still dispatched meanwhile; close therefore has to be triggered from another
     * event or thread.
     */
    public void show()
    {
        dialog.setVisible(true);
    }


    private void setupUI(Window parent, String title)
    {
        // DOCUMENT_MODAL blocks input only to windows under the same top-level owner as the
        // parent, not to every window in the application.
        dialog = new JDialog(parent, title, Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setSize(300, 100);
        dialog.setLocationRelativeTo(parent);

        dialog.getContentPane().add(getProgressPanel());
    }



    private JPanel getProgressPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(getProgressTextPanel(), BorderLayout.CENTER);
        panel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        return panel;
    }


    private JPanel getProgressTextPanel()
    {
        //return vertical panel with progress label and progress bar.

        progressLabel = new JLabel();
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(Box.createHorizontalGlue());
        labelPanel.add(progressLabel);
        labelPanel.add(Box.createHorizontalGlue());


        // With a 0 to 0 range and indeterminate mode the bar shows no step count; a caller must
        // reconfigure it through getProgressBar before values mean anything.
        progressBar = new JProgressBar(0, 0);
        progressBar.setIndeterminate(true);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(progressBar);
         panel.add(Box.createVerticalStrut(15));
        panel.add(labelPanel);
        return panel;
    }


    public JProgressBar getProgressBar()
    {
        return progressBar;
    }

    public JLabel getProgressLabel()
    {
        return progressLabel;
    }


    public void close()
    {
        dialog.dispose();
    }


    public void stepComplete()
    {
        // Adds one to the current value, but the bar's model keeps the value inside its minimum
        // and maximum.
        progressBar.setValue(progressBar.getValue() + 1);
    }
}
