/*
 * Runs the new-database wizard as a history of step objects around one NewDatabaseEditor.
 * startWizard stores the editor and the UI interaction, tells the UI to start, and shows the
 * system info step. Each goTo method creates its step once, appends it to the steps list, asks the
 * UI to show it, and begins it. goToPreviousStep pops the current step and the one before it, then
 * re-enters that earlier step through its goTo method, which appends it again. cancel only closes
 * the UI.
 */
package com.callazo.green.config.foundation.services.newdatabase;

import com.callazo.green.common.foundation.WizardFoundationStep;

import java.util.ArrayList;
import java.util.List;

public class NewDatabaseWizard {
	private SystemInfoStep systemInfoStep;
	private LanguageOptionsStep languageOptionsStep;
	private NewDatabaseConnectionStep newDatabaseConnectionStep;
	private CreatingDatabaseStep creatingDatabaseStep;
	private NewDatabaseWizardInteraction wizardInteraction;
	/**
	 * History of visited steps; the last element is the step currently shown.
	 */
	private List<WizardFoundationStep> steps = new ArrayList<WizardFoundationStep>();
	private NewDatabaseEditor editor;


	public void startWizard(NewDatabaseEditor editor, NewDatabaseWizardInteraction wizardInteraction) {
		this.editor = editor;
		this.wizardInteraction = wizardInteraction;
		wizardInteraction.startWizard(this);
		goToSystemInfoStep();
	}

	public NewDatabaseEditor getEditor() {
		return editor;
	}

	/**
	 * The step is created on the first visit and reused afterwards, so returning to it shows the
	 * same object.
	 */
	void goToSystemInfoStep() {
		if (systemInfoStep == null) {
			systemInfoStep = new SystemInfoStep(this);
		}
		steps.add(systemInfoStep);

		wizardInteraction.goToSystemInfoStep(systemInfoStep);
		systemInfoStep.beginStep();
	}

	void goToLanguageOptionsStep() {
		if (languageOptionsStep == null) {
			languageOptionsStep = new LanguageOptionsStep(this);
		}
		steps.add(languageOptionsStep);

		wizardInteraction.goToLanguageOptionsStep(languageOptionsStep);
		languageOptionsStep.beginStep();

	}

	void goToDatabaseConnectionsStep() {
		if (newDatabaseConnectionStep == null) {
			// Needs the editor's connection fields, so startWizard must have stored the editor
			// first.
			newDatabaseConnectionStep = new NewDatabaseConnectionStep(this, editor.getConnectionInfoEditorFields());
		}
		steps.add(newDatabaseConnectionStep);

		wizardInteraction.goToDatabaseConnectionStep(newDatabaseConnectionStep);
		newDatabaseConnectionStep.beginStep();

	}

	void goToCreatingDatabaseStep() {
		if (creatingDatabaseStep == null) {
			// The interaction for this step is fetched from the UI only once, when the step is
			// first created.
			CreatingDatabaseStep.CreatingDatabaseStepInteraction stepInteraction = wizardInteraction.getCreatingDatabaseStepInteraction();
			creatingDatabaseStep = new CreatingDatabaseStep(this, stepInteraction);
		}
		steps.add(creatingDatabaseStep);

		wizardInteraction.goToCreatingDatabaseStep(creatingDatabaseStep);
		creatingDatabaseStep.beginStep();
	}

	/**
	 * E.g. [SystemInfo, Language, Connection] loses Connection and Language, then
	 * goToLanguageOptionsStep appends Language back, giving [SystemInfo, Language]. With a single
	 * step the list is emptied and no step is shown.
	 */
	void goToPreviousStep() {
		if (steps.size() == 0) return;
		steps.remove(steps.size() - 1);  // remove current step
		if (steps.size() == 0) return;
		WizardFoundationStep previousStep = steps.remove(steps.size() - 1); // remove and go to previous step

		// Matching uses the exact class; any other class throws.
		if (previousStep.getClass() == SystemInfoStep.class) {
			goToSystemInfoStep();
		} else if (previousStep.getClass() == LanguageOptionsStep.class) {
			goToLanguageOptionsStep();
		} else if (previousStep.getClass() == NewDatabaseConnectionStep.class) {
			goToDatabaseConnectionsStep();
		} else if (previousStep.getClass() == CreatingDatabaseStep.class) {
			goToCreatingDatabaseStep();
		} else {
			throw new RuntimeException("Failed to determine previous step: " + previousStep);
		}
	}

	public SystemInfoStep getSystemInfoStep() {
		return systemInfoStep;
	}

	public LanguageOptionsStep getLanguageOptionsStep() {
		return languageOptionsStep;
	}

	public NewDatabaseConnectionStep getNewDatabaseConnectionStep() {
		return newDatabaseConnectionStep;
	}

	NewDatabaseWizardInteraction getInteraction() {
		return wizardInteraction;
	}

	/**
	 * Only closes the UI; the steps history and the cached steps are left as they are.
	 */
	void cancel() {
		wizardInteraction.close();
	}

	/**
	 * Callbacks the UI provides so the wizard can show each step, report errors and close.
	 */
	public interface NewDatabaseWizardInteraction {
		void startWizard(NewDatabaseWizard wizard);

		void reportError(String errorMessage, String title);

		void goToSystemInfoStep(SystemInfoStep systemInfoStep);

		void goToLanguageOptionsStep(LanguageOptionsStep languageOptionsStep);

		void goToDatabaseConnectionStep(NewDatabaseConnectionStep connectionStep);

		CreatingDatabaseStep.CreatingDatabaseStepInteraction getCreatingDatabaseStepInteraction();

		void goToCreatingDatabaseStep(CreatingDatabaseStep creatingDatabaseStep);

		void close();
	}
}
