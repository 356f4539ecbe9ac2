package com.callazo.green.update.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.update.SystemUpdater;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.manifest.Manifest;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the user of a desktop tool pick an update file, shows what it is, and queues it so that it
 * is applied when the tool restarts. Built through UpdateApplyDialogFactory (bean
 * "updateApplyDialog").
 */
public class UpdateApplyDialog
{
    private static final String TITLE = "Apply Update";

    private final Window parent;
    private final LanguageInfo languageInfo;
    private final UpdateInteraction updateInteraction;

    public UpdateApplyDialog(Window parent, LanguageInfo languageInfo, @NotNull UpdateInteraction updateInteraction)
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.updateInteraction = updateInteraction;
    }

    /**
     * Same as show(true): the application restarts after the update is queued.
     */
    public boolean show()
    {
        return show(true);
    }

    /**
     * Runs the dialog on the calling (event dispatch) thread.
     *
     * @param willRestart whether the caller restarts once the update is queued; passed on to the
     *                    interaction, which may veto
     * @return true when an update was queued
     */
    public boolean show(boolean willRestart)
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(TITLE);
        chooser.setFileFilter(new FileNameExtensionFilter("Update files (*.update)", "update"));
        // The locale is applied only when both the language info and its locale are present;
        // otherwise the chooser keeps its default.
        if (languageInfo != null && languageInfo.getLocale() != null)
            chooser.setLocale(languageInfo.getLocale());
        // Cancel or closing the chooser returns false before anything is read.
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return false;
        File updateFile = chooser.getSelectedFile();

        UpdateManager manager = UpdateManagerFactory.getSingletonInstance();
        Manifest manifest;
        try
        {
            // Any failure reading the manifest, checked or not, is shown and ends the dialog with
            // false.
            manifest = manager.getTopManifestInUpdate(updateFile);
        }
        catch (Exception e)
        {
            showError("Cannot read update file '" + updateFile.getName() + "': " + e.getMessage());
            return false;
        }

        String question = "Apply update '" + manifest.getFileName() + "' (" + manifest.getType() + ")?\n\n" + manifest.getNotes()
                          + (willRestart ? "\n\nThe application will restart to apply it." : "\n\nIt is applied at the next start.");
        if (JOptionPane.showConfirmDialog(parent, question, TITLE, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return false;
        // Asked only after the user confirms and before anything is applied. A veto returns false
        // and nothing is queued.
        if (!updateInteraction.aboutToApplyUpdate(willRestart))
            return false;

        // A one-element array lets the interaction callback record the outcome. It stays false
        // unless a success report arrives.
        final boolean[] queued = {false};
        try
        {
            // Refusals come back as exceptions thrown by DialogInteraction and are shown by the
            // catch below.
            new SystemUpdater(manager, new DialogInteraction(queued)).apply(updateFile);
        }
        catch (Exception e)
        {
            showError(e.getMessage());
            return false;
        }
        return queued[0];
    }

    private void showError(String message)
    {
        JOptionPane.showMessageDialog(parent, message, TITLE, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Turns refusals into exceptions whose message the dialog shows.
     */
    private static class DialogInteraction implements SystemUpdater.UpdaterInteraction
    {
        private final boolean[] queued;

        private DialogInteraction(boolean[] queued)
        {
            this.queued = queued;
        }

        public void reportProductWillBeUpdatedAfterRestart(File updateFile)
        {
            // Queued for the next start and applied at once both count as success for the caller.
            queued[0] = true;
        }

        public void reportProductUpdatedApplied(File updateFile)
        {
            queued[0] = true;
        }

        public void reportUpdateHasAlreadyBeenApplied(File updateFile) throws Exception
        {
            throw new Exception("Update has already been applied to this product.");
        }

        public void reportUpdateCannotBeAppliedToThisProductVersion() throws Exception
        {
            throw new Exception("Update cannot be applied to this product version.");
        }

        public void reportUpdateIsForDifferentProduct() throws Exception
        {
            throw new Exception("Update is for a different product.");
        }

        public void reportFailedToReadUpdateFile(Exception e, File updateFile) throws Exception
        {
            throw new Exception("Failed to read update file " + updateFile.getName(), e);
        }

        public void reportError(Exception exception) throws Exception
        {
            // Rethrown unchanged so the dialog shows the original message.
            throw exception;
        }
    }

    /**
     * Lets the calling application prepare for (or refuse) an update.
     */
    public interface UpdateInteraction
    {
        /**
         * @return false to cancel the update
         */
        boolean aboutToApplyUpdate(boolean willRestart);
    }
}
