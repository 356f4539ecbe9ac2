/*
 * A warning-level error raised when a definition sits at a location that is not allowed. It marks
 * a 30-by-30 rectangle at the error point in the given stack. It stays correctable while it holds
 * an editor, and correcting it passes that editor to the interaction and then drops it.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.HighlightableRectangle;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;

import java.awt.Point;
import java.text.MessageFormat;
import java.util.Locale;

public class IllegalLocationError extends ErrorHolder
{
	private Definition definition;
	private String referenceName;
	private DefinitionableEditor editor;

	/**
	 * The stored editor controls both the message and whether the error can be corrected.
	 */
	public IllegalLocationError(MultiblockHeritageStack stack, Definition definition, Point locationOfError,
								String referenceName, DefinitionableEditor microblockEditor,
								LanguageInfo languageInfo, Foundation.ApplicationContext appContext)
	{
		super(ErrorLevel.WARNING);

		this.definition = definition;
		this.referenceName = referenceName;

		this.editor = microblockEditor;

		// Fills the inherited details text from a resource, with the application name as its only
		// argument.
		details = languageInfo.getText("Illegal-Location-Error-Details", new Object[]{appContext.getApplicationName()});

		// For example, an error at point (100, 40) highlights the rectangle running from (100, 40)
		// to (130, 70).
		addSource(new HighlightableRectangle(locationOfError.x, locationOfError.y, 30, 30), stack);
	}

	@Override
	public String getMessage(Locale locale)
	{
		LanguageInfo langInfo = getLanguageInfo(locale);

		// Before correction this message names the definition's display-name resource key. After
		// `correctError` clears the editor, it shows the corrected text.
		if (editor != null)
		{
			String formatMsg = langInfo.getText("Failed_to_read_in_microblock");
			String [] args = { definition.getDisplayNameResourceKey() };

			// The cast spreads the array as the format arguments, so the key fills placeholder
			// {0}.
			return MessageFormat.format(formatMsg, (Object[]) args);
		}
		else
			return langInfo.getText("Error-Corrected");
	}

	@Override
	public boolean isCorrectable()
	{
		return editor != null;
	}

	@Override
	public void correctError(ErrorCorrectionInteraction specialOperations)
	{
		// A null interaction leaves the editor set, so the error stays correctable.
		if (specialOperations != null)
		{
			specialOperations.startEditing(editor);
			// Clearing the editor makes `isCorrectable` false from now on and switches
			// `getMessage` to the corrected text.
			editor = null;
		}
	}

	public String getReferenceName()
	{
		return referenceName;
	}
}
