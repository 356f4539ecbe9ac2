/*
 * Wizard step that asks for a user name and a password. The constructor builds and lays out the
 * Swing editor fields once. initialize later binds them to the foundation step's enumeration and
 * text editor fields and stores the step and help link. When the step is about to show, focus goes
 * to the password field.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.HelpLink;
import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.common.ui.SwingWizardDialog;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.PasswordTextSwingEditorField;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BasicLoginUIStep implements SwingWizardDialog.WizardStep {
                private JPanel loginPanel;
                /**
                 * These fields are created along with the object, so setupPanel in the constructor
                 * can add their components before initialize binds them.
                 */
                protected EnumerationSwingEditorField userNameField = new EnumerationSwingEditorField("Name: ", false);
                protected PasswordTextSwingEditorField passwordField = new PasswordTextSwingEditorField("Password: ");

                private SwingWizardDialog wizardDialog;
                private WizardFoundationStep foundationStep;
    private HelpLink helpLink;

    public BasicLoginUIStep(SwingWizardDialog wizardDialog) {
        this.wizardDialog = wizardDialog;
        setupPanel();
    }


    public Component getComponent() {
        return loginPanel;
    }

    /**
     * Binds the existing Swing fields instead of creating new ones, so the components already
     * placed in loginPanel stay where they are.
     */
    public void initialize(WizardFoundationStep foundationStep,
                           EnumerationEditorField foundationUserNameField,
                           TextEditorField foundationPasswordField,
                           HelpLink helpLink) {
        this.foundationStep = foundationStep;
        this.helpLink = helpLink;

        userNameField.setEnumerationEditorField(foundationUserNameField);
        passwordField.setTextEditorField(foundationPasswordField);
    }

    public WizardFoundationStep getWizardFoundationStep() {
        return foundationStep;
    }

    public void aboutToBeDisplayed() {
        // invokeLater queues the focus request on the event dispatch thread behind events already
        // waiting. It therefore runs after the caller has finished rather than before the step is
        // on screen.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                 passwordField.requestFocus();
            }
        });
    }


    public void saveCurrentStepValues() {
    }

    public String getHelpID() {
        return helpLink == null ? null: helpLink.toString();
    }

    // *-------------------------------------------- PRIVATE METHOD(S) -------------------------------------*



    private void setupPanel(){
        loginPanel = new JPanel();
        // A vertical BoxLayout stacks the two fields inside a 10-pixel empty border, with a
        // 10-pixel strut before each field.
        loginPanel.setLayout(new BoxLayout(loginPanel, BoxLayout.Y_AXIS));
        loginPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        loginPanel.add(Box.createVerticalStrut(10));
        loginPanel.add(userNameField.getComponent());
        loginPanel.add(Box.createVerticalStrut(10));
        loginPanel.add(passwordField.getComponent());
    }


}
