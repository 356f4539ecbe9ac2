/*
 * Provides a wizard step that updates database drivers using a ReloadDriversEditor supplied by the
 * caller. Next stays disabled until initialize() stores the update callback and initializes the
 * editor. next() opens the database through the subclass, updates drivers unless opening failed,
 * and then always moves to the database-opening step. Previous and cancel are disabled and do
 * nothing.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;

public abstract class  AbstractUpdateDriversStep implements WizardFoundationStep
{
	private ReloadDriversEditor reloadDriversEditor;
	private ReloadDriversEditor.UpdateDriverInteraction updateInteraction;
	/**
	 * Stays false until initialize runs, so Next cannot be pressed before the editor is ready.
	 */
	private boolean isNextAllowed = false;

	public AbstractUpdateDriversStep(ReloadDriversEditor reloadDriversEditor)
	{
		this.reloadDriversEditor = reloadDriversEditor;
	}

	public void initialize(ReloadDriversEditor.ReloadDriversEditorInteraction reloadDriversEditorInteraction,
	                       ReloadDriversEditor.UpdateDriverInteraction updateInteraction)
	{
		this.updateInteraction = updateInteraction;
		reloadDriversEditor.initialize(reloadDriversEditorInteraction);
		isNextAllowed = true;
	}

	public void beginStep()
	{
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WizardPanel buttons
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void next()
	{
		// Cleared while the work runs so Next reports disabled during the open and the update.
		isNextAllowed = false;
		// First we need to open the database.
		OpenDatabaseEditor.OpenResults openResults = openDatabase();
		// Any result other than Failure counts as success and lets the drivers update.
		if(openResults != OpenDatabaseEditor.OpenResults.Failure)
		{
			reloadDriversEditor.updateDrivers(updateInteraction);
		}
		// Runs whether or not the database opened, so a failed open still leads to the opening
		// step.
		goToOpeningDatabaseStep();

		// Restored so Next can be pressed again after returning to this step.
		isNextAllowed = true;
	}
	protected abstract OpenDatabaseEditor.OpenResults openDatabase();
	/**
	 * Go to the step that opens a database.
	 */
	protected abstract void goToOpeningDatabaseStep();
	public void previous()
	{
	}
	public void cancel()
	{
	}
	public boolean isNextEnabled()
	{
		return isNextAllowed;
	}
	public boolean isPreviousEnabled()
	{
		return false;
	}
	public boolean isCancelEnabled()
	{
		return false;
	}

	public ReloadDriversEditor getReloadDriversEditor()
	{
		return reloadDriversEditor;
	}

}
