/*
 * The wizard step that holds the enabled-languages and system-language fields. Both fields belong
 * to the wizard's editor, and this step registers them with its own EditorFieldErrorObserverLord
 * when it is constructed. Moving forward needs both fields free of errors, and then leads to the
 * creating-database step. Previous and cancel go straight to the wizard.
 */
package com.callazo.green.config.foundation.services.newdatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.properties.fields.EditorFieldErrorObserverLord;
import com.callazo.green.config.foundation.services.newdatabase.fields.EnabledLanguagesEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.SystemLanguageEditorField;

public class LanguageOptionsStep implements WizardFoundationStep {
    private NewDatabaseWizard wizard;
    /**
     * Gathers both language fields' errors in one place, so observers such as a page can track
     * them together.
     */
    private EditorFieldErrorObserverLord errorObserverLord = new EditorFieldErrorObserverLord();

    public LanguageOptionsStep(NewDatabaseWizard wizard) {
        this.wizard = wizard;
        // The getters read through wizard.getEditor(), so the wizard's editor must already exist
        // when this step is constructed.
        errorObserverLord.addEditorField(getEnabledLanguagesEditorField());
        errorObserverLord.addEditorField(getSystemLanguageEditorField());
    }

    public EditorFieldErrorObserverLord getErrorObserverLord() {
        return errorObserverLord;
    }

    @Override
    public void beginStep() {
        // no action needed
    }

    public EnabledLanguagesEditorField getEnabledLanguagesEditorField() {
        return wizard.getEditor().getEnabledLanguagesEditorField();
    }

    public SystemLanguageEditorField getSystemLanguageEditorField() {
        return wizard.getEditor().getSystemLanguageEditorField();
    }

    @Override
    public void next() {
        // Checked again here, so a call to next while either field has an error does nothing.
        if (!isValid()) return;
        wizard.goToCreatingDatabaseStep();
    }

    @Override
    public void previous() {
        // Goes to whatever step came before, not to a fixed step.
        wizard.goToPreviousStep();
    }

    @Override
    public void cancel() {
        wizard.cancel();
    }

    @Override
    public boolean isNextEnabled() {
        // Same condition as isValid, so the button state and the check in next always agree.
        return getEnabledLanguagesEditorField().getError() == null  &&
               getSystemLanguageEditorField().getError() == null;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public boolean isCancelEnabled() {
        return true;
    }

    private boolean isValid() {
        return getEnabledLanguagesEditorField().getError() == null &&
               getSystemLanguageEditorField().getError() == null;
    }
}
