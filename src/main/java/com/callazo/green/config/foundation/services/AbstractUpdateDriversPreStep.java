/*
 * Provides a wizard step that runs without user input to prepare a ReloadDriversEditor.
 * initialize() must be called before beginStep(), because it builds the editor from the subclass's
 * session, and beginStep() would fail on a null editor otherwise. beginStep() pre-initializes the
 * editor and passes it to stepComplete. All buttons are disabled and do nothing, so the wizard
 * moves on only through stepComplete.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.ConfigUserSession;

public abstract class AbstractUpdateDriversPreStep implements WizardFoundationStep
{
	private ReloadDriversEditor reloadDriversEditor;

	public AbstractUpdateDriversPreStep()
	{
	}

	public void initialize()
	{
		// The editor is created with a null second argument.
		reloadDriversEditor = new ReloadDriversEditor(getUserSession(), null);
	}

	public ReloadDriversEditor getReloadDriversEditor()
	{
		return reloadDriversEditor;
	}

	protected abstract ConfigUserSession getUserSession();

	protected abstract void stepComplete(ReloadDriversEditor reloadDriversEditor);

	public void beginStep()
	{
		// Pre-initialization finishes before stepComplete receives the editor.
		reloadDriversEditor.preInitialize();
		stepComplete(reloadDriversEditor);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WizardPanel buttons
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void next()
	{
	}
	public void previous()
	{
	}
	public void cancel()
	{
	}
	/**
	 * With every button disabled, the user cannot act on this step.
	 */
	public boolean isNextEnabled()
	{
		return false;
	}
	public boolean isPreviousEnabled()
	{
		return false;
	}
	public boolean isCancelEnabled()
	{
		return false;
	}
}
