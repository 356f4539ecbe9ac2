/*
 * The wizard step that actually creates the database, and it does all its work in beginStep. It
 * calls the editor's createDatabase with its interaction and closes the wizard on success. On a
 * false result or any exception, it returns the wizard to the system info step. While it runs,
 * next, previous and cancel do nothing and report themselves disabled.
 */
package com.callazo.green.config.foundation.services.newdatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;

public class CreatingDatabaseStep implements WizardFoundationStep {
    private NewDatabaseWizard wizard;
    private CreatingDatabaseStepInteraction interaction;

    public CreatingDatabaseStep(NewDatabaseWizard wizard, CreatingDatabaseStepInteraction interaction) {
        this.wizard = wizard;
        this.interaction = interaction;
    }

    /**
     * Adds nothing to the editor's create-database interaction; it names that callback for this
     * step.
     */
    public interface CreatingDatabaseStepInteraction extends NewDatabaseEditor.CreateDatabaseInteraction {
    }

    @Override
    public void beginStep() {
        try {
            boolean success = wizard.getEditor().createDatabase(interaction);
            if(success){
                wizard.getInteraction().close();
            }else{
                // A false result reports no error here and just sends the user back to the system
                // info step.
                wizard.goToSystemInfoStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message is shown with an "Unexpected Error" title, then the wizard
            // returns to the same step as a false result.
            wizard.getInteraction().reportError(e.getMessage(), "Unexpected Error");
            wizard.goToSystemInfoStep();
        }
    }

    @Override
    public void next() {
    }

    @Override
    public void previous() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isNextEnabled() {
        // All three buttons stay disabled, so the user cannot leave this step while it runs.
        return false;
    }

    @Override
    public boolean isPreviousEnabled() {
        return false;
    }

    @Override
    public boolean isCancelEnabled() {
        return false;
    }
}
