package com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo;

import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import org.jetbrains.annotations.NotNull;

/**
 * Compound memento for the changes an add-on action makes to one control program. It joins the
 * program's undo lord when its first change is added, and is described by the text the add-on
 * gave for the action (the same in every language).
 */
public class AddonCompoundMemento extends CompoundMemento
{
	public AddonCompoundMemento(@NotNull UndoLord undoLord, @NotNull final String undoDescription)
	{
		// The description ignores the language info and always returns the add-on's text, so undo
		// shows it untranslated in every language.
		super(undoLord, languageInfo -> undoDescription);
	}
}
