/*
 * The connection-settings step of the new-database wizard; the connection fields and their
 * validation come from AbstractDatabaseConnectionStep. Next leads to language options, previous
 * leads to system info, and cancel ends the wizard.
 */
package com.callazo.green.config.foundation.services.newdatabase;

import com.callazo.green.config.foundation.services.AbstractDatabaseConnectionStep;
import com.callazo.green.config.foundation.services.newdatabase.fields.ConnectionInfoEditorFields;

public class NewDatabaseConnectionStep extends AbstractDatabaseConnectionStep {
    private NewDatabaseWizard wizard;

    public NewDatabaseConnectionStep(NewDatabaseWizard wizard, ConnectionInfoEditorFields connectionInfoEditorFields) {
        super(connectionInfoEditorFields);
        this.wizard = wizard;
        // Run once here, so field synchronization is in place before the step is ever shown.
        connectionInfoEditorFields.setupSynchronization();
    }


    @Override
    public void next() {
        // No check is made in this method before moving to the language options step.
        wizard.goToLanguageOptionsStep();
    }

    @Override
    public void previous() {
        // Goes back to the system info step by name, not through goToPreviousStep.
        wizard.goToSystemInfoStep();
    }
    @Override
    public void cancel() {
        wizard.cancel();
    }
}
