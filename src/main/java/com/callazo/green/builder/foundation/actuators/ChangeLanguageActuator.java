/*
 * Switches a view's language-font relation and then tells the view director the view changed. It
 * then notifies observers for every control in the view, with a hint marking style as changed. No
 * undo snapshot is taken for this change.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;

public class ChangeLanguageActuator extends ActuatorAbstract {

	private ViewDirector viewDirector;
	private ModificationObservable modificationObservable;
	private EntityModificationHint hint;

	public ChangeLanguageActuator(final ViewDirector viewDirector, final ModificationObservable modificationObservable){
		this.viewDirector = viewDirector;
		this.modificationObservable = modificationObservable;
		// Built once and reused; it carries ViewNotModified alongside StyleChanged.
		hint = new EntityModificationHint(Hint.StyleChanged, Hint.ViewNotModified);
	}

	public void changeLanguage(final View view, final LanguageFontRelation language, final Object caller){
		view.setLanguageFontRelation(language);

		viewDirector.notifyViewModified(view);

		modificationObservable.notifyChange(view.getControls(), view, caller, hint);
	}
}
