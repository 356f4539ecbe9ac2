/*
 * Runs the first page of the new-database wizard. It exposes the system, administrator,
 * database-type and starting-number fields held by the wizard's editor, registers them with one
 * error observer, and decides whether the user may move on. The constructor reads the editor from
 * the wizard, so the wizard must already hold its editor when this step is built. next() advances
 * only when isNextEnabled() finds no field error. It then branches to the database-connection step
 * or the language-options step, depending on whether the editor says a connect string and driver
 * are required. Going back is disabled, and cancel is handed to the wizard.
 */
package com.callazo.green.config.foundation.services.newdatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.properties.fields.EditorFieldErrorObserverLord;
import com.callazo.green.config.foundation.services.newdatabase.fields.AdministratorConfirmPasswordEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.AdministratorPasswordEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.AdministratorUserNameEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.DatabaseTypeEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.ServerBACnetDeviceInstanceNumberEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.StartingBaseDeviceInstanceNumberEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.StartingBaseNetworkNumberEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.SystemDirectoryEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.SystemNameEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.SystemPathEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;

public class SystemInfoStep implements WizardFoundationStep {


    /**
     * Gathers the fields of this page so one observer can watch their error state; fields are
     * added only in the constructor.
     */
    private EditorFieldErrorObserverLord errorObserverLord = new EditorFieldErrorObserverLord();
    private NewDatabaseWizard wizard;
    private NewDatabaseEditor editor;

    /**
     * Fields are registered in the order of the calls below. The three starting-number fields are
     * registered only when the editor allows them to be edited, so with editing off their errors
     * are neither observed nor checked by isNextEnabled().
     */
    public SystemInfoStep(NewDatabaseWizard wizard) {
        this.wizard = wizard;
        this.editor = wizard.getEditor();

        errorObserverLord.addEditorField(getSystemNameField());
        errorObserverLord.addEditorField(getSystemPathField());
        errorObserverLord.addEditorField(getSystemDirectoryField());
        errorObserverLord.addEditorField(getAdministratorPasswordEditorField());
        errorObserverLord.addEditorField(getAdministratorConfirmPasswordEditorField());
        errorObserverLord.addEditorField(getAdministratorUserNameEditorField());
        errorObserverLord.addEditorField(getDatabaseTypeEditorField());
        errorObserverLord.addEditorField(getMakeDefaultSystemEditorField());

        if (editor.canEditStartingNumbers()) {
            errorObserverLord.addEditorField(getStartingBaseDeviceInstanceNumberEditorField());
            errorObserverLord.addEditorField(getServerBACnetDeviceInstanceNumberEditorField());
            errorObserverLord.addEditorField(getStartingBaseNetworkNumberEditorField());
        }
    }

    public EditorFieldErrorObserverLord getErrorObserverLord() {
        return errorObserverLord;
    }

    @Override
    public void beginStep() {

    }

    public SystemNameEditorField getSystemNameField() {
        return editor.getSystemNameField();
    }

    public SystemDirectoryEditorField getSystemDirectoryField() {
        return editor.getSystemDirectoryField();
    }

    public SystemPathEditorField getSystemPathField() {
        return editor.getSystemPathField();
    }

    public AdministratorPasswordEditorField getAdministratorPasswordEditorField() {
        return editor.getAdministratorPasswordEditorField();
    }

    public AdministratorConfirmPasswordEditorField getAdministratorConfirmPasswordEditorField() {
        return editor.getAdministratorConfirmPasswordEditorField();
    }

    public AdministratorUserNameEditorField getAdministratorUserNameEditorField() {
        return editor.getAdministratorUserNameEditorField();
    }

    public DatabaseTypeEditorField getDatabaseTypeEditorField(){
        return editor.getDatabaseTypeEditorField();
    }

    public BooleanEditorField getMakeDefaultSystemEditorField() {
        return editor.getMakeDefaultSystemEditorField();
    }

    public StartingBaseDeviceInstanceNumberEditorField getStartingBaseDeviceInstanceNumberEditorField() {
        return editor.getStartingBaseDeviceInstanceNumberEditorField();
    }

    public ServerBACnetDeviceInstanceNumberEditorField getServerBACnetDeviceInstanceNumberEditorField() {
        return editor.getServerBACnetDeviceInstanceNumberEditorField();
    }

    public StartingBaseNetworkNumberEditorField getStartingBaseNetworkNumberEditorField() {
        return editor.getStartingBaseNetworkNumberEditorField();
    }

    /**
     * Repeats the enabled check here, so a caller that ignores the enabled state still cannot
     * advance while a field has an error.
     */
    @Override
    public void next() {
        if (!isNextEnabled()) {
            return;
        }
        // The editor's answer decides the route: when a connect string and driver are required the
        // connection step comes first, otherwise the wizard goes straight to language options.
        if (editor.doesRequireConnectStringAndDriver()) {
            wizard.goToDatabaseConnectionsStep();
        } else {
            wizard.goToLanguageOptionsStep();
        }
    }

    /**
     * This is the first step, so there is nowhere to go back to; isPreviousEnabled() reports false
     * to match.
     */
    @Override
    public void previous() {

    }

    @Override
    public void cancel() {
        wizard.cancel();
    }

    @Override
    public boolean isPreviousEnabled() {
        return false;
    }

    @Override
    public boolean isCancelEnabled() {
        return true;
    }

    /**
     * Returns false on the first field whose getError() is non-null, and true only after every
     * consulted field passes. Name, directory, path, both password fields and, when editable, the
     * three starting numbers are consulted; the user-name, database-type and make-default fields
     * are registered with the observer but not read here.
     */
    public boolean isNextEnabled() {
        if (editor.getSystemNameField().getError() != null) {
            return false;
        }

        if (editor.getSystemDirectoryField().getError() != null) {
            return false;
        }

        if (editor.getSystemPathField().getError() != null) {
            return false;
        }

        if (editor.getAdministratorPasswordEditorField().getError() != null) {
            return false;
        }
        if (editor.getAdministratorConfirmPasswordEditorField().getError() != null) {
            return false;
        }
        // Uses the same condition as the constructor, so the starting-number fields are checked
        // exactly when they were registered.
        if (canEditStartingNumbers()) {
            if (editor.getStartingBaseNetworkNumberEditorField().getError() != null) {
                return false;
            }

            if (editor.getStartingBaseDeviceInstanceNumberEditorField().getError() != null) {
                return false;
            }

            if (editor.getServerBACnetDeviceInstanceNumberEditorField().getError() != null) {
                return false;
            }
        }
        return true;
    }

    public boolean canEditStartingNumbers() {
        return editor.canEditStartingNumbers();
    }
}
