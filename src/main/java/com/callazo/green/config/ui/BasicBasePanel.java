/*
 * Base for settings panels that check themselves. A subclass records a failure with
 * setValidationMessage and setComponentInError. broadcastValidationMessage then moves focus to the
 * failing component, shows the message in a blocking error dialog and resets the state. Subclasses
 * supply the layout, the apply action, the help id and the validity check.
 */
package com.callazo.green.config.ui;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

abstract public class BasicBasePanel extends JPanel {

    public enum ValidationSeverity {
        ERROR,
        WARNING
    }

    private JComponent componentInError = null;

    protected JComponent getComponentInError() {
        return componentInError;
    }

    protected void setComponentInError(JComponent component){
        componentInError = component;
    }

    private String validationMessage = "";
    private ValidationSeverity validationSeverity;

    protected String getValidationMessage(){
        return validationMessage;
    }

    protected void setValidationMessage(String message, ValidationSeverity severity){
        validationMessage = message;
        validationSeverity = severity;
    }

    public abstract void setupUI();
    public abstract String toString();
    public abstract void onApply();
    public abstract String getUIHelpID();
    public abstract boolean isValidPanel();

    /**
     * Does nothing visible when the message is null or empty. componentInError is cleared only
     * after a message was shown, while the message is reset to empty on every call.
     */
    public final void broadcastValidationMessage() {
        if (validationMessage != null && !validationMessage.equals("")) {
            if (componentInError != null){
                componentInError.requestFocus();
            }
            postValidationMessage();
            componentInError = null;
        }
        validationMessage = "";
    }

    private void postValidationMessage(){
        // JOptionPane.createDialog returns a modal dialog, so setVisible blocks until the user
        // closes it.
        final JOptionPane pane = new JOptionPane(validationMessage, JOptionPane.ERROR_MESSAGE);
        final JDialog dialog = pane.createDialog(this, "ERROR");
        dialog.setVisible(true);
    }
}
