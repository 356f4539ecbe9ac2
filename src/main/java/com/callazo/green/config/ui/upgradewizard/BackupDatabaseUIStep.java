/*
 * Builds the backup-confirmation page of the upgrade database wizard. A read-only text pane holds
 * a caution panel, a bold NOTE line and a checkbox. Ticking the checkbox pushes the choice
 * straight to the BackupDatabaseStep supplied through initialize, and button states are refreshed
 * through the wizard dialog.
 */
package com.callazo.green.config.ui.upgradewizard;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.upgradedatabase.BackupDatabaseStep;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.config.ui.HelpLinks;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Backup database UI step.
 */
public class BackupDatabaseUIStep implements SwingWizardDialog.WizardStep, BackupDatabaseStep.StepInteraction {
    private JPanel mainPanel;
    private JCheckBox confirmBackupCheckBox;
    private SwingWizardDialog wizardDialog;
    private BackupDatabaseStep backupDatabaseStep;

    public BackupDatabaseUIStep(SwingWizardDialog wizardDialog) {
        this.wizardDialog = wizardDialog;

        // The checkbox must exist before the layout code below, because it is embedded into the
        // text pane.
        intitializeConfirmBackupCheckBox();

        try {
            mainPanel = new JPanel(new BorderLayout());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            // Add explanation text and confirm box
            JTextPane helpTextPane = new JTextPane();
            helpTextPane.setEditable(false);
            // This client property makes the pane use its component font and colours instead of
            // the document defaults.
            helpTextPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
            // Matches the panel background so that the pane does not look like an input field.
            helpTextPane.setBackground(mainPanel.getBackground());
            
            SimpleAttributeSet normalText = new SimpleAttributeSet();
            // The bold set starts as a copy of the normal attributes with bold added, so the two
            // differ only in weight.
            SimpleAttributeSet boldText = new SimpleAttributeSet(normalText);
            StyleConstants.setBold(boldText, true);
            Document document = helpTextPane.getDocument();

            // Moving the caret to the end makes insertComponent place the caution panel after any
            // existing content.
            helpTextPane.select(document.getLength(), document.getLength());
            helpTextPane.insertComponent(getCautionPanel());
            document.insertString(document.getLength(), "\nNOTE  ", boldText);
            document.insertString(document.getLength(), "The database files may reside outside the system folder depending on the database platform being used.\n\n", normalText);
            // Moves the caret to the end again so that the checkbox lands after the NOTE text.
            helpTextPane.select(document.getLength(), document.getLength());
            helpTextPane.insertComponent(confirmBackupCheckBox);

            mainPanel.add(helpTextPane);
        } catch (BadLocationException e) {
            // If an insert fails, the exception skips the add, and mainPanel stays without the
            // text pane.
            e.printStackTrace();
        }
    }

    /**
     * The icon column ends in vertical glue, which keeps the icon at the top. A 10-pixel strut
     * lowers the message, and a 5-pixel strut separates the two columns.
     */
    private JPanel getCautionPanel() {
        JPanel cautionPanel = new JPanel();
        cautionPanel.setLayout(new BoxLayout(cautionPanel, BoxLayout.X_AXIS));

        JPanel cautionImagePanel = new JPanel();
        cautionImagePanel.setLayout(new BoxLayout(cautionImagePanel, BoxLayout.Y_AXIS));
        JLabel cautionImageLabel = new JLabel(ConfigIconContainer.getIcon("CAUTION", false));
        cautionImagePanel.add(cautionImageLabel);
        cautionImagePanel.add(Box.createVerticalGlue());

        JPanel cautionMessagePanel = new JPanel();
        cautionMessagePanel.setLayout(new BoxLayout(cautionMessagePanel, BoxLayout.Y_AXIS));

        String htmlMessage ="<b>CAUTION</b>&nbsp; It is important that you backup your database files. If the upgrade process is cancelled or fails to complete, it will leave the database in a transitional upgrade state and you will need to complete the upgrade later.";
        JLabel cautionMessage = new MultilineLabel(htmlMessage);
        cautionMessagePanel.add(Box.createVerticalStrut(10));
        cautionMessagePanel.add(cautionMessage);

        cautionPanel.add(cautionImagePanel);
        cautionPanel.add(Box.createHorizontalStrut(5));
        cautionPanel.add(cautionMessagePanel);

        return cautionPanel;
    }

    private void intitializeConfirmBackupCheckBox() {
        confirmBackupCheckBox = new JCheckBox("Check here when you have created a backup.", false);
        // backupDatabaseStep must already be set through initialize before the user clicks,
        // because the listener dereferences it on each action.
        confirmBackupCheckBox.addActionListener(actionEvent -> backupDatabaseStep.setUserConfirmsCreatingBackup(confirmBackupCheckBox.isSelected()));
    }

    public void initialize(BackupDatabaseStep backupDatabaseStep) {
        this.backupDatabaseStep = backupDatabaseStep;
    }

    @Override
    public String getHelpID() {
        return HelpLinks.HELP_LINK_3.toString();
    }

    public void aboutToBeDisplayed() {
        // setSelected fires no action event, so this clears only the visible box and makes no call
        // to setUserConfirmsCreatingBackup.
        confirmBackupCheckBox.setSelected(false);
    }

    public Component getComponent() {
        return mainPanel;
    }

    public WizardFoundationStep getWizardFoundationStep() {
        return backupDatabaseStep;
    }

    /**
     * Nothing to save here, because the checkbox listener already pushes the value as soon as it
     * changes.
     */
    @Override
    public void saveCurrentStepValues() {
    }

    @Override
    public void updateNextPreviousAndCancelStates() {
        wizardDialog.enableButtonsAppropriately();
    }
}
