/*
 * Runs a database/system upgrade on a background worker and shows its live progress as a wizard
 * page. initialize builds the panel once and creates the worker. aboutToBeDisplayed locks the
 * wizard's navigation and starts the worker, whose construct hands a reporter to
 * UpgradeProgressStep.beginUpgrade. The reporter moves each status, section and progress update
 * onto the Swing event thread with invokeLater. When the upgrade ends, upgradeDone sets the final
 * text and re-enables the buttons. The Cancel Upgrade button only raises a flag that the reporter
 * returns from hasCancelled, and Save Status writes the collected status tree to a text file.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.IndeterminateProgressIndicator;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.opendatabase.UpgradeProgressStep;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.UpgradeStatusTree;
import com.callazo.green.config.utility.SimpleFileFilter;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class UpgradeProgressUIStep implements SwingWizardDialog.WizardStep{

    private JPanel mainPanel;
    private JLabel progressText;
    private IndeterminateProgressIndicator progressIcon;

    private JProgressBar progressBar;
    private UpgradeStatusTree statusTree;
    /**
     * Static, so the button made by the most recent createButtonPanel call is the one that
     * aboutToBeDisplayed and upgradeDone enable and disable.
     */
    private static JButton saveStatusButton;

    private UpgradeProgressStep upgradeProgressStep;
    private SwingWizardDialog wizardDialog;
    /**
     * Holds the last fixed state text set by reportStateChange for states 0 to 4; a state-5 call
     * with a null message shows it again.
     */
    private String systemMsg = "";
    private JButton cancelUpgradeButton;

    private UpgradeWorker upgradeWorker;
    /**
     * Set on the event thread by the Cancel Upgrade button and read through the reporter's
     * hasCancelled; reset each time the page is shown.
     */
    private boolean hasCanceled = false;

    public UpgradeProgressUIStep(SwingWizardDialog wizardDialog) {
        this.wizardDialog = wizardDialog;
    }

    /**
     * Passes false to setupUI, so the page gets the spinning icon and an indeterminate bar. The
     * worker is only created here; aboutToBeDisplayed starts it, so initialize must run first.
     */
    public void initialize(UpgradeProgressStep upgradeProgressStep) {
        this.upgradeProgressStep = upgradeProgressStep;
        setupUI(false);
        upgradeWorker = new UpgradeWorker();
    }

    /**
     * Turns off every wizard navigation button so the user cannot leave mid-upgrade, leaving
     * Cancel Upgrade as the only control; upgradeDone turns wizard Cancel back on, and Next only
     * after a successful upgrade.
     */
    public void aboutToBeDisplayed() {
        wizardDialog.enablePreviousButton(false);
        wizardDialog.enableCancelButton(false);
        wizardDialog.enableNextButton(false);
        saveStatusButton.setEnabled(false);
        cancelUpgradeButton.setEnabled(true);


        if (progressIcon != null) {
            progressIcon.start();
        }
        // The flag is cleared before the worker starts, so a cancel left over from an earlier
        // showing cannot stop the new run.
        hasCanceled = false;
        upgradeWorker.start();
    }

    /**
     * The mainPanel check makes repeat calls do nothing. With isInteropUpgrade true, the icon and
     * the 8-pixel spacer are left out and the bar stays determinate.
     */
    private void setupUI(boolean isInteropUpgrade) {
        if (mainPanel != null) {
            return;
        }
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel progressTextPanel = new JPanel();
        progressTextPanel.setLayout(new BoxLayout(progressTextPanel, BoxLayout.X_AXIS));
        progressText = new JLabel();
        progressTextPanel.add(Box.createHorizontalGlue());
        progressTextPanel.add(progressText);
        progressTextPanel.add(Box.createHorizontalGlue());

        if (!isInteropUpgrade){
            progressIcon = new IndeterminateProgressIndicator(1000, 30);
            progressTextPanel.add(progressIcon);

        }
        JPanel progressBarPanel = new JPanel();
        progressBarPanel = new JPanel();
        progressBarPanel.setLayout(new BoxLayout(progressBarPanel, BoxLayout.X_AXIS));
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        // An indeterminate bar with empty text shows motion without a percentage until addSteps
        // supplies a step count.
        if (!isInteropUpgrade)
        {progressBar.setIndeterminate(true);
        progressBar.setString("");
        }
        progressBarPanel.add(progressBar);

        statusTree = new UpgradeStatusTree();

        mainPanel.add(progressTextPanel);
        if (!isInteropUpgrade)
            mainPanel.add(Box.createRigidArea(new Dimension(0,8)));
        mainPanel.add(progressBarPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0,10)));
        mainPanel.add(statusTree);
        mainPanel.add(Box.createRigidArea(new Dimension(0,5)));
        mainPanel.add(createButtonPanel());
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        saveStatusButton = new JButton("Save Status...");

        saveStatusButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        saveStatusButton.setEnabled(false);

        saveStatusButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onSaveStatusButton();
            }
        });

        cancelUpgradeButton = new JButton(new AbstractAction("Cancel Upgrade") {
            public void actionPerformed(ActionEvent e) {
                cancelUpgrade();
            }
        });

        buttonPanel.add(saveStatusButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(cancelUpgradeButton);
        return buttonPanel;
    }

    /**
     * Only records the request; the upgrade stops only where the upgrade code consults
     * hasCancelled. Disabling the button blocks repeat clicks.
     */
    private void cancelUpgrade() {
        cancelUpgradeButton.setEnabled(false);
        hasCanceled = true;
    }


    /**
     * Called from the worker's finished and from the reporter's operationHasBeenCanceled. Its
     * steps only set state, so a second call gives the same result.
     */
    private void upgradeDone() {
        statusTree.setEnabled(false);
        if (progressIcon != null) {
            progressIcon.stop();
        }
        // Fills the bar and turns off indeterminate mode before hiding it, so the bar is not left
        // in a half or animated state.
        progressBar.setValue(progressBar.getMaximum());
        progressBar.setIndeterminate(false);
        progressBar.setVisible(false);
        cancelUpgradeButton.setEnabled(false);
        saveStatusButton.setEnabled(true);
        wizardDialog.enableCancelButton(true);
        // Cancellation is checked first, so a cancelled run reads "Upgrade cancelled" whatever
        // wasUpgradeSuccessful returns. Only the success branch enables Next.
        if (hasCanceled) {
            progressText.setText("Upgrade cancelled");
        }
        else
        if (upgradeProgressStep.wasUpgradeSuccessful()) {
            progressText.setText("Upgrade complete");
            wizardDialog.enableNextButton(true);
        }
        else {
            progressText.setText("Upgrade failed");
        }
    }

    /**
     * Uses an open dialog relabelled "Save", starting in the root directory of the system being
     * upgraded. The .txt check ignores case, so "log" becomes "log.txt" and "LOG.TXT" is kept as
     * is.
     */
    private void onSaveStatusButton() {
        JFileChooser chooser = new JFileChooser();

        chooser.addChoosableFileFilter(new SimpleFileFilter("txt", "Text Files"));
        chooser.setApproveButtonText("Save");

        chooser.setCurrentDirectory(DatabaseProperties.getSystemRootDir(upgradeProgressStep.getSystemBeingUpgraded()));

        if (chooser.showOpenDialog(wizardDialog.getDialog()) == JFileChooser.APPROVE_OPTION) {
            String fileName = chooser.getSelectedFile().getPath();
            if (!fileName.toLowerCase().endsWith(".txt")) {
                fileName += ".txt";
            }
            PrintWriter outWriter = getPrintWriter(fileName);
            // The file could not be opened for writing
            if (outWriter == null) {
                return;
            }
            // The finally block closes the writer, flushing it, even if writeTree throws.
            try {
                statusTree.writeTree(outWriter);
            } finally {
                outWriter.close();
            }
        }
    }

    /**
     * Opening a FileOutputStream replaces any existing file. If the file cannot be created,
     * FileNotFoundException, an IOException, is caught and null comes back.
     */
    private static PrintWriter getPrintWriter(String filePathAndName) {
        File outFile = new File(filePathAndName);
        try {
            return new PrintWriter(new FileOutputStream(outFile));
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * construct runs the whole upgrade synchronously inside the worker; finished then hands
     * control to upgradeDone.
     */
    private class UpgradeWorker extends SwingWorker {
        public Object construct() {
            upgradeProgressStep.beginUpgrade(new MyUpgradeProgressReporter());
            return null;
        }
        public void finished() {
            upgradeDone();
        }
    }

    /**
     * Receives callbacks from the upgrade run. Every change to the tree, label or bar is wrapped
     * in invokeLater, so those Swing components are touched only on the event thread.
     */
    private class MyUpgradeProgressReporter implements UpgradeProgressReporter {
        /**
         * Target version of the open section; repeat calls for the same target reuse that section
         * instead of starting a new one.
         */
        private String lastToVersion = "";

        public void beginUpgrade(String fromVersion, String toVersion) {

        }

        public void endUpgrade() {
            closeCurrentVersionSection();
        }

        /**
         * A minor step with no target adds a section without closing the current one. Otherwise a
         * new section opens only when the target changes. For example, "5.0 to 6.0 database"
         * followed by "5.0 to 6.0 system" yields one section, labelled database.
         */
        public synchronized void beginVersionUpgrade(boolean forDb, boolean isMinor, String fromVersion, String toVersion) {
            if (isMinor && toVersion == null) {
                addVersionSection("Processing minor " + (forDb ? "database" : "system") + " tasks");
            } else if (!lastToVersion.equals(toVersion)) {
                closeCurrentVersionSection();
                addVersionSection("Processing " + fromVersion + " to " + toVersion + (forDb ? " database" : " system") + " tasks");
                lastToVersion = toVersion;
            }
        }

        public void endVersionUpgrade() {
        }

        /**
         * Opens a section that endImportData closes, so import messages are grouped apart from
         * version sections.
         */
        public synchronized void beginImportData() {
            addVersionSection("Importing upgrade data");
        }

        public synchronized void endImportData() {
            closeCurrentVersionSection();
        }

            private synchronized void addVersionSection(final String desc) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        statusTree.addVersionSection(desc);
                    }
                });
            }

            private synchronized void closeCurrentVersionSection() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        statusTree.closeCurrentVersionSection();
                    }
                });
            }

            public synchronized void reportMessage(final String msg) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {

                        statusTree.addMessageToCurrentVersionSection(msg);
                    }
                });
            }

            /**
             * Coloured messages go to the tree root instead of the current section.
             */
            public synchronized void reportMessage(final String msg, final Color color) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        statusTree.addMessageToRoot(msg, color);
                    }
                });
            }

            /**
             * The empty string is replaced for states 0 to 4. For state 5 it stays empty, because
             * only null falls back to systemMsg.
             */
            public synchronized void reportStateChange(int state) {
                reportStateChange(state, "");
            }

        /**
         * Uses state 5. A null msg reshows the last fixed text: after state 2, a null message
         * shows "Importing data...".
         */
        public synchronized void reportStateChange(String msg){
            reportStateChange(5, msg);
        }

        /**
         * States 0 to 4 map to fixed texts that are also saved in systemMsg. Any other value
         * except 5 clears the label.
         */
        private void reportStateChange(int state, String stateMsg) {
            switch (state) {
                case 0:
                    stateMsg = "Copying files...";
                    systemMsg = stateMsg;
                    break;
                case 1:
                    stateMsg = "Creating database...";
                    systemMsg = stateMsg;
                    break;
                case 2:
                    stateMsg = "Importing data...";
                    systemMsg = stateMsg;
                    break;
                case 3:
                    stateMsg = "Upgrading data...";
                    systemMsg = stateMsg;
                    break;
                case 4:
                    stateMsg = "Saving changes to database...";
                    systemMsg = stateMsg;
                    break;
                case 5:
                    // Custom message; falls back to the last system message
                    if (stateMsg == null)
                        stateMsg = systemMsg;
                    break;
                default:
                    stateMsg = "";
                    break;
            }
            // The anonymous Runnable needs a final copy, because stateMsg is reassigned in the
            // switch.
            final String finalMsg = stateMsg;

            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    progressText.setText(finalMsg);
                }
            });
        }

        /**
         * Calls progressIcon.tickle without switching threads; it is reached from the upgrade
         * thread and, through addSteps, from the event thread.
         */
        public void reportProgress() {
            if (progressIcon != null)
                progressIcon.tickle();
        }

        public boolean hasCancelled() {
            return hasCanceled;
        }

        public void operationHasBeenCanceled() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    upgradeDone();
                }
            });
        }

        /**
         * Switches the bar to determinate with numSteps as maximum; setString(null) restores the
         * default percentage text. With numSteps 4, each stepComplete adds 25 percent. The current
         * value is not reset.
         */
        public void addSteps(final int numSteps) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {progressBar.setIndeterminate(false);
                        progressBar.setString(null);
                        progressBar.setMaximum(numSteps);
                        reportProgress();
                    }
                });

        }

        /**
         * Adds one per finished step; the bar's model clamps the value at its maximum, so extra
         * calls leave it full.
         */
        public void stepComplete() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    progressBar.setValue(progressBar.getValue() + 1);
                }
            });
        }

        public void endingOperation() {

        }
    }

    public String getHelpID() {
        return HelpLinks.HELP_LINK_3.toString();
    }

    /**
     * Null until initialize has built the panel.
     */
    public Component getComponent() {
        return mainPanel;
    }

    public WizardFoundationStep getWizardFoundationStep() { return upgradeProgressStep; }

    public void saveCurrentStepValues() {}
}
