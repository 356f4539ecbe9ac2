/*
 * Every change to the dialog's widgets, from the setters to show and close, goes through
 * onEventThread, so a worker thread can report progress while the Swing components are only
 * touched on the event dispatch thread. The canceled flag is the state shared between threads: the
 * Cancel button sets it on the event thread, and the worker polls hasCanceled and stops by itself.
 * show packs and displays the dialog, and close disposes it; the setters may be called before or
 * after show.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A modeless progress dialog over a window: a description, a progress bar and, if wanted, a
 * Cancel button. May be driven from any thread.
 */
public class ProgressDialog2
{
    private final JDialog dialog;
    private final JLabel descriptionLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton cancelButton;
    /**
     * Volatile, so a press recorded on the event thread is seen by a worker thread polling
     * hasCanceled without any locking.
     */
    private volatile boolean canceled;

    /**
     * @param cancelable whether the user can cancel
     */
    public ProgressDialog2(Window parent, LanguageInfo languageInfo, boolean cancelable)
    {
        dialog = new JDialog(parent);
        // With no language info, or no "cancel" text in it, the button falls back to the English
        // label.
        String cancelText = languageInfo == null ? null : languageInfo.getText("cancel");
        cancelButton = new JButton(cancelText == null ? "Cancel" : cancelText);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                canceled = true;
                // Disabling after the first press makes cancelling one-way; enableCancel also
                // keeps the button disabled once canceled is set.
                cancelButton.setEnabled(false);
            }
        });
        // The button is always built and wired, so enableCancel works either way; a dialog that
        // cannot be cancelled just hides it.
        cancelButton.setVisible(cancelable);
        // Draws the percentage as text on the bar.
        progressBar.setStringPainted(true);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(descriptionLabel, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // The title bar's close button does nothing, so the dialog only goes away through close.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    /**
     * On the event thread the work runs at once, so calls from there take effect immediately; from
     * any other thread it is queued and the caller returns before the change is applied.
     */
    private static void onEventThread(Runnable runnable)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public void setTitle(final String title)
    {
        onEventThread(new Runnable() { public void run() { dialog.setTitle(title); } });
    }

    public void setDescription(final String description)
    {
        // A null or empty text becomes one space, which keeps the label from collapsing to zero
        // height.
        onEventThread(new Runnable() { public void run() { descriptionLabel.setText(description == null || description.length() == 0 ? " " : description); } });
    }

    /**
     * @param percentComplete 0 to 100
     */
    public void setProgress(final int percentComplete)
    {
        // Out-of-range values are clamped: 150 shows as 100 and -5 as 0.
        onEventThread(new Runnable() { public void run() { progressBar.setValue(Math.max(0, Math.min(100, percentComplete))); } });
    }

    public void enableCancel(final boolean enabled)
    {
        // The canceled check means enableCancel(true) after a press still leaves the button
        // disabled.
        onEventThread(new Runnable() { public void run() { cancelButton.setEnabled(enabled && !canceled); } });
    }

    public boolean hasCanceled()
    {
        return canceled;
    }

    public void show()
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                dialog.pack();
                // The dialog takes its packed preferred height but is widened to at least 400
                // pixels, so a short description does not give a narrow window.
                dialog.setSize(Math.max(dialog.getWidth(), 400), dialog.getHeight());
                dialog.setLocationRelativeTo(dialog.getOwner());
                dialog.setVisible(true);
            }
        });
    }

    public void close()
    {
        // From another thread this is queued behind earlier updates, because invokeLater runs
        // tasks in the order they were posted.
        onEventThread(new Runnable() { public void run() { dialog.dispose(); } });
    }
}
