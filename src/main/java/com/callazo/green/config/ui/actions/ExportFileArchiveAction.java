/*
 * Saves a zip archive built by the archive file helper to a file the user chooses. The chooser is
 * created on first use and kept, along with the folder of the last approved file, so later exports
 * suggest the helper's first available archive name inside that folder. An existing file is
 * overwritten only after the user answers yes. If writing fails, the partial zip is deleted and
 * the error is shown.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.SimpleFileFilter;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;

public class ExportFileArchiveAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {
    private ConfigMainFrame configMainFrame;
    /**
     * Built only once by initializeFileChooser, so its filter, mode and title are set a single
     * time and survive between exports.
     */
    JFileChooser chooser;
    File lastAccessed;

    public ExportFileArchiveAction(ConfigMainFrame configMainFrame)
    {
        super("Export...");
        this.configMainFrame = configMainFrame;
    }

    private void initializeFileChooser() {
        if (chooser != null) return;
        chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setApproveButtonText("Save");
        chooser.addChoosableFileFilter(new SimpleFileFilter("zip", "Zip Archive"));
        chooser.setDialogTitle("Export Files");
    }

    public void actionPerformed(ActionEvent e)
    {
        initializeFileChooser();

        // The first file the archive helper reports as available supplies the suggested name; only
        // its name is kept when a remembered folder is used.
        File archive = CJFileType.archive.getHelper().findAvailable().iterator().next();
        // A remembered folder that has since been deleted falls back to the helper's full
        // suggested path.
        if (lastAccessed != null && lastAccessed.exists()) {
            chooser.setSelectedFile(new File(lastAccessed, archive.getName()));
        } else {
            chooser.setSelectedFile(archive);
        }

        int returnVal = chooser.showOpenDialog(configMainFrame.getWindow());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            lastAccessed = chooser.getSelectedFile().getParentFile();
            if (confirmOverwrite(chooser.getSelectedFile())) createArchive(chooser.getSelectedFile());
        }
    }

    private boolean confirmOverwrite(File file) {
        // Answering No or closing the dialog returns false, so nothing is written.
        if (file.exists()) return JOptionPane.showConfirmDialog(configMainFrame.getWindow(), "This file already exists, overwrite?", "File Exists", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        else return true;
    }

    /**
     * Any failure is reported to the user, and the partly written zip is removed.
     */
    private void createArchive(File archiveFile) {
        ZipOutputStream ostream = null;
        try {
            ostream = new ZipOutputStream(new FileOutputStream(archiveFile));

            CJFileHelper.Archive archive = (CJFileHelper.Archive) CJFileType.archive.getHelper();
            archive.createArchive(ostream);
        } catch (Exception e) { //if anything happens, this operation failed completely
            // The stream is closed before the delete so the file is released; a null stream means
            // opening failed, and then the file is left untouched.
            IOUtils.closeQuietly(ostream);
            if (ostream != null) archiveFile.delete();
            JOptionPane.showMessageDialog(configMainFrame.getWindow(), "The export failed: " + e.getMessage(), "Export Failed", JOptionPane.ERROR_MESSAGE);
        } finally {
            // On success this close finishes the zip; after the catch it is a second, harmless
            // close.
            IOUtils.closeQuietly(ostream);
        }
    }
}
