package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * A small window over a blocking parent that shows what a long operation is doing, its progress
 * (indeterminate until a percentage is set) and a Cancel button. The parent is blocked while the
 * dialog is shown.
 */
public class ProgressDialog
{
    private final BlockingParent blockingParent;
    private final LanguageInfo languageInfo;
    private final JDialog dialog;
    /**
     * A single space rather than "" keeps the label's height, so the layout does not jump when
     * text arrives.
     */
    private final JLabel descriptionLabel = new JLabel(" ");
    private final JLabel statusLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton cancelButton = new JButton();
    /**
     * Volatile because the Cancel button sets it on the event thread while the operation's thread
     * polls hasCanceled.
     */
    private volatile boolean canceled;

    public ProgressDialog(BlockingParent blockingParent, LanguageInfo languageInfo)
    {
        this.blockingParent = blockingParent;
        this.languageInfo = languageInfo;
        dialog = new JDialog(blockingParent == null ? null : blockingParent.getWindow());
        // Closing the window does nothing; only the Cancel button cancels.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        progressBar.setIndeterminate(true);
        // Falls back to "Cancel" when there is no language or it has no text for the key.
        String cancelText = languageInfo == null ? null : languageInfo.getText("cancelButtonText");
        cancelButton.setText(cancelText != null ? cancelText : "Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                canceled = true;
                // Cancel is pressed at most once; it stays disabled after that.
                cancelButton.setEnabled(false);
            }
        });
        if (languageInfo != null)
        {
            descriptionLabel.setFont(languageInfo.getFont());
            statusLabel.setFont(languageInfo.getFont());
        }
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(descriptionLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(statusLabel, BorderLayout.CENTER);
        bottom.add(cancelButton, BorderLayout.EAST);
        panel.add(bottom, BorderLayout.SOUTH);
        dialog.getContentPane().add(panel);
        dialog.setMinimumSize(new Dimension(360, 120));
        dialog.pack();
    }

    /**
     * @param title a resource key, or the title itself when the language has no such key
     */
    public void setTitle(String title)
    {
        // The title is first looked up as a key; with no language, or no such key, it is used as
        // given.
        String text = languageInfo == null || title == null ? null : languageInfo.getText(title);
        dialog.setTitle(text != null ? text : title);
    }

    public void setDescription(String description)
    {
        descriptionLabel.setText(description == null || description.length() == 0 ? " " : description);
    }

    public void setStatus(String status)
    {
        statusLabel.setText(status == null || status.length() == 0 ? " " : status);
    }

    /**
     * @param percentComplete 0 to 100; the bar stops being indeterminate
     */
    public void setProgress(int percentComplete)
    {
        progressBar.setIndeterminate(false);
        // Clamped, so for example 150 shows 100 and -5 shows 0.
        progressBar.setValue(Math.max(0, Math.min(100, percentComplete)));
    }

    /**
     * @return whether the user pressed Cancel
     */
    public boolean hasCanceled()
    {
        return canceled;
    }

    /**
     * Shows the bar full and disables Cancel.
     */
    public void operationComplete()
    {
        setProgress(100);
        cancelButton.setEnabled(false);
    }

    /**
     * Blocks the parent and shows the dialog centred over it.
     */
    public void show()
    {
        if (blockingParent != null)
        {
            // The parent is blocked before showing. The dialog is modeless, so setVisible returns
            // at once.
            blockingParent.block(true);
        }
        // Without a blocking parent the owner is null and the dialog is centred on the screen.
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    /**
     * Hides the dialog and unblocks the parent.
     */
    public void close()
    {
        dialog.setVisible(false);
        dialog.dispose();
        // Unblocks only after the dialog is gone, the reverse order of show.
        if (blockingParent != null)
        {
            blockingParent.block(false);
        }
    }
}
