/*
 * Tracks whether any of a group of editor fields has an error and tells registered observers when
 * that answer flips. Each added field gets this object attached as its UI, and updateState rescans
 * all fields, so observers hear only about transitions between error and no error, not every
 * update.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.ArrayList;
import java.util.List;

public class EditorFieldErrorObserverLord implements EditorField.EditorFieldUI
{
	private List<EditorField> editorFields = new ArrayList<EditorField>();
	private ObserverLord<ErrorObserver> observerLord = new ObserverLord<ErrorObserver>();

	private boolean hasErrors = false;

	public void addEditorField( EditorField editorField )
	{

		// Null fields are ignored.
		if (editorField == null)
		{
			return;
		}

		editorFields.add(editorField);

		editorField.addEditorFieldUI(this);

		boolean hasNewError = (editorField.getError() != null);
		// Adding a field with an error raises the flag without notifying observers; adding never
		// clears it.
		if (hasNewError)
		{
			hasErrors = true;
		}
	}

	public void addErrorObserver(ErrorObserver observer, boolean inEventQueue)
	{
		observerLord.addObserver(observer, inEventQueue);
	}

	public void removeErrorObserver(ErrorObserver observer)
	{
		observerLord.removeObserver(observer);
	}

	public void updateState()
	{
		//if hasErrors changed, notify observers
		boolean previouslyHadErrors = hasErrors;
		// Rescans every field, so an error cleared on any of them is picked up here.
		hasErrors = hasErrors();

		if (hasErrors != previouslyHadErrors)
		{
			observerLord
				.notifyObservers(new ObserverLord.ObserverNotification<ErrorObserver>()
				{
					public void notify(ErrorObserver observer)
					{
						observer.errorStateChanged();
					}
				});
		}
	}

	private boolean hasErrors()
	{
		for (EditorField editorField : editorFields)
		{
			if (editorField.getError() != null)
			{
				return true;
			}
		}
		return false;
	}

	public interface ErrorObserver
	{
		public void errorStateChanged();
	}
}
