/*
 * Shows the page that asks the user to back up before an upgrade, and enables Next only once they
 * confirm. A read-only text pane holds the step's message, a caution panel, a bold note and a
 * checkbox, all inline. The checkbox's listener sets Next to match its state. aboutToBeDisplayed
 * unchecks the box each time the page appears.
 */
package com.callazo.green.config.ui.openwizard2;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.config.foundation.services.opendatabase.UpgradeRequiredStep;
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

public class UpgradeRequiredUIStep implements SwingWizardDialog.WizardStep,UpgradeRequiredStep.StepInteraction {

    private JPanel mainPanel;

    private JCheckBox confirmBackupCheckBox;

    private SwingWizardDialog wizardDialog;
    private UpgradeRequiredStep upgradeRequiredStep;


    public UpgradeRequiredUIStep(SwingWizardDialog wizardDialog) {
        this.wizardDialog = wizardDialog;
    }

    public void initialize(UpgradeRequiredStep upgradeRequiredStep) {
        this.upgradeRequiredStep = upgradeRequiredStep;
        setupUI(upgradeRequiredStep.getMessage());
    }

    /**
     * The checkbox field is replaced partway through, so the box embedded in the pane is the one
     * that aboutToBeDisplayed resets.
     */
    private void setupUI(String message) {
        intitializeConfirmBackupCheckBox();

        try {
            mainPanel = new JPanel(new BorderLayout());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            JTextPane helpTextPane = new JTextPane();
            helpTextPane.setEditable(false);
            // Makes the pane use the component's own font and colours; with the background matched
            // to the panel, it reads like a label.
            helpTextPane.putClientProperty("JEditorPane.honorDisplayProperties",true);
            helpTextPane.setBackground(mainPanel.getBackground());
            SimpleAttributeSet normalText = new SimpleAttributeSet();
            SimpleAttributeSet boldText = new SimpleAttributeSet(normalText);
            StyleConstants.setBold(boldText, true);
            Document document = helpTextPane.getDocument();
            document.insertString(0, message + "\n", normalText);
            // insertComponent places its component at the selection, so the caret is moved to the
            // end first to keep the caution panel after the message.
            helpTextPane.select(document.getLength(), document.getLength());
            helpTextPane.insertComponent(getCautionPanel());
            document.insertString(document.getLength(), "\nNOTE  ", boldText);
            document.insertString(document.getLength(), "The database files may reside outside the system folder depending on the database platform being used.\n\n", normalText);

            confirmBackupCheckBox = new JCheckBox("Check here when you have created a backup.",false);

            // Next mirrors the box: checking it enables Next and unchecking it disables Next.
            confirmBackupCheckBox.addActionListener(actionEvent ->
                    wizardDialog.enableNextButton(confirmBackupCheckBox.isSelected()));
            // The caret is moved to the end again, so the checkbox lands after the note.
            helpTextPane.select(document.getLength(), document.getLength());
            helpTextPane.insertComponent(confirmBackupCheckBox);

            mainPanel.add(helpTextPane);

        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Vertical glue keeps the icon at the top beside the text, and the 10-pixel strut moves the
     * message down to line up with the icon.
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
        JLabel cautionMessage = new MultilineLabel( "<b>CAUTION</b>&nbsp; It is important that you backup your database files. If the upgrade process is cancelled or fails to complete, it will leave the database in a transitional upgrade state and you will need to complete the upgrade later.");

        cautionMessagePanel.add(Box.createVerticalStrut(10));
        cautionMessagePanel.add(cautionMessage);
        cautionPanel.add(cautionImagePanel);

        cautionPanel.add(Box.createHorizontalStrut(5));
        cautionPanel.add(cautionMessagePanel);
        return cautionPanel;
    }

    private void intitializeConfirmBackupCheckBox() {
        confirmBackupCheckBox = new JCheckBox("Check here when you have created a backup.",false);
        confirmBackupCheckBox.addActionListener(actionEvent ->
                wizardDialog.enableNextButton(confirmBackupCheckBox.isSelected()));
    }

    /**
     * setSelected fires no ActionEvent, so the listener that drives Next does not run on this
     * call.
     */
    public void aboutToBeDisplayed() {
        confirmBackupCheckBox.setSelected(false);
    }

    public String getHelpID() {
        return HelpLinks.HELP_LINK_3.toString();
    }

    public Component getComponent() {
        return mainPanel;
    }

    public WizardFoundationStep getWizardFoundationStep() {
        return upgradeRequiredStep;
    }

    public void saveCurrentStepValues() {

    }

    /**
     * Takes the Next state from the foundation step rather than from the checkbox.
     */
    public void enableNextButtonAppropriately() {
        wizardDialog.enableNextButton(upgradeRequiredStep.isNextEnabled());
    }
}
