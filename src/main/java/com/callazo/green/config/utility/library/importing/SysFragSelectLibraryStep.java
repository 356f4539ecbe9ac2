/*
 * Wizard step that lets the user pick an exported clipping file and imports it into the shared
 * LibraryInfo. The Browse button fills a read-only path field from a file chooser, and Next is
 * enabled only while that path exists on disk. finish() blocks the parent, starts an
 * ImportClippingWorker and returns false so the wizard stays on this step. The worker sets
 * importSuccessful and outOfMemory, and its done() unblocks the parent and calls
 * goNextAppropriately() to advance or report the error. start() clears the success flag so each
 * pass through the step imports again.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.controller.proxy.LibraryUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Select the clipping file to import from, then import it when Finish/Next is pressed.
 */
public class SysFragSelectLibraryStep implements StepInterface {

    /**
     * Blocked for the length of an import and released in the worker's done().
     */
    private BlockingParent blockingParent;
    protected StepManager stepManager;
    /**
     * Target that LibraryUtility.addZipToInfo adds the imported clipping to.
     */
    private LibraryInfo libraryContainer;
    /**
     * Read-only, so its text is always a path chosen in the file chooser;
     * enableNextAppropriately() and finish() read it back.
     */
    protected JTextField fileTextField;
    /**
     * Created on the first Browse click and reused afterwards, so it keeps the last folder and the
     * filter.
     */
    private JFileChooser sysFragBrowser;
    private JPanel mainPanel;
    /**
     * Set on the worker thread and read in done() and finish(); while true, finish() completes
     * without importing again.
     */
    private boolean importSuccessful = false;

    /**
     * True only when the last import ran out of memory; the worker resets it at the start of each
     * import.
     */
    private boolean outOfMemory = false;


    public SysFragSelectLibraryStep(BlockingParent blockingParent, StepManager stepManager, LibraryInfo libraryContainer) {
        this.blockingParent = blockingParent;
        this.stepManager = stepManager;
        this.libraryContainer = libraryContainer;
    }

    public JPanel getPanel() {
        // Built once; later calls return the same panel and the same text field.
        if (mainPanel == null) {
            mainPanel = new JPanel(new BorderLayout());

            JPanel browsePanel = new JPanel();
            browsePanel.setLayout(new BoxLayout(browsePanel, BoxLayout.Y_AXIS));
            browsePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            browsePanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

            // First the file selection panel
            fileTextField = new JTextField();
            fileTextField.setEditable(false);
            JButton browseButton = new JButton("Browse...");
            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (sysFragBrowser == null) {
                        sysFragBrowser = new JFileChooser(CJProductDirectories.getSystemsDir());
                        FileFilter ff = new FileFilter() {

                            public boolean accept(File f) {
                                // Directories are accepted so the user can navigate into them; the
                                // extension check ignores case, so X.CLIPPING also matches.
                                return f.getName().toLowerCase().endsWith(".clipping") || f.isDirectory();
                            }

                            public String getDescription() {
                                return "Exported Clippings";
                            }
                        };
                        sysFragBrowser.addChoosableFileFilter(ff);
                        sysFragBrowser.setFileFilter(ff);
                    }
                    // Only an approved choice updates the path; cancelling leaves the previous
                    // text and Next state unchanged.
                    if (sysFragBrowser.showDialog(stepManager.getWizardDialog(), "Select") == JFileChooser.APPROVE_OPTION) {
                        File selectedFile = sysFragBrowser.getSelectedFile();
                        fileTextField.setText(selectedFile.getAbsolutePath());
                        enableNextAppropriately();
                    }
                }
            });
            browsePanel.add(Box.createVerticalStrut(30));
            browsePanel.add(ComponentUtility.getSideBySideComponentsWithHeaderPanel("Clipping:", fileTextField, browseButton));

            mainPanel.add(browsePanel, BorderLayout.NORTH);

        }
        return mainPanel;
    }

    private void enableNextAppropriately() {
        File path = new File(fileTextField.getText());
        // Next tracks whether the chosen path exists right now, so a file deleted after it was
        // picked disables Next again.
        stepManager.enableNextButton(path.exists());
    }

    public boolean start() {
        importSuccessful = false;
        return true;
    }

    public boolean displayed() {
        // Re-checks the path each time the step is shown, since the file may have changed while
        // the step was hidden.
        enableNextAppropriately();
        return true;
    }

    /**
     * Called from the worker's done(). When the import returned an error text, both flags are
     * false and nothing happens here, because the worker has already shown that message.
     */
    protected void goNextAppropriately() {
        if (!importSuccessful && outOfMemory) {
            JOptionPane.showMessageDialog(stepManager.getWizardDialog(), "Not Enough Memory. Please reconfigure memory settings.",
                    "Clipping Import Error", JOptionPane.ERROR_MESSAGE);
        }
        else if (importSuccessful) {
            stepManager.goNext();
        }
    }


    public boolean finish() {
        // After a successful import, finish completes at once. Otherwise the import runs in the
        // background, and false keeps the wizard on this step until done() calls goNext().
        if (importSuccessful) return true;
            blockingParent.block(true);
            File path = new File(fileTextField.getText());
            ImportClippingWorker icw = new ImportClippingWorker(path);
            icw.execute();
            return false;
    }

    private class ImportClippingWorker extends javax.swing.SwingWorker {
        private File path;
        
        private ImportClippingWorker(File path) {
            this.path = path;
        }

        protected Object doInBackground() throws Exception {
            String result = null;
            // Cleared before each attempt so that an earlier out-of-memory failure is not reported
            // again.
            outOfMemory = false;
            try{
                result = LibraryUtility.addZipToInfo(path, libraryContainer);
                importSuccessful = true;
            }
            catch(OutOfMemoryError error){
                // The memory error is turned into flags for done() instead of ending the worker
                // with an exception.
                System.gc();
                importSuccessful = false;
                outOfMemory = true;
            }
                
            // A non-null result is an error text from the import; it overrides the success flag
            // set just above. The message is shown on the event thread, and the worker waits for it.
            if (result != null){
                importSuccessful = false;
                final String errorText = result;
                SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(stepManager.getWizardDialog(), errorText,
                        "Clipping Import Error", JOptionPane.ERROR_MESSAGE));
            }

            return null;
        }

        protected void done() {
            super.done();
            // Runs on the event thread after doInBackground finishes; the parent is unblocked
            // before any dialog or page change.
            blockingParent.block(false);
            goNextAppropriately();
        }
    }

    public SwingWorker getWorker() {
        return null;
    }

    public String getHelpID() {
        return HelpLinks.HELP_LINK_5.toString();
    }

    public boolean isCancelable() {
        return false;
    }

    public boolean cancel() {
        return true;
    }
}
