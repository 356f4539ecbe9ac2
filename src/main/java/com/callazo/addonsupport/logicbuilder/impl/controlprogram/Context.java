package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;

import java.util.Locale;

/*
    The Context holds important state components in the Logic Builder editor environment
    and gives access to them.
    The context is immutable.
 */

public class Context {
	/**
	 * All fields are final and set only in the constructor. This is what makes the context
	 * immutable.
	 */
	private final Foundation foundation;
	private final EditorInteraction editorInteraction;
	private final InternationalizationLord internationalizationLord;


	public Context(Foundation foundation, EditorInteraction editorInteraction,
				   InternationalizationLord internationalizationLord) {
		this.foundation = foundation;
		this.editorInteraction = editorInteraction;
		this.internationalizationLord = internationalizationLord;
	}

	public EditorInteraction getEditorInteraction() {
		return editorInteraction;
	}

	public Foundation getFoundation() {
		return foundation;
	}

	/**
	 * Looked up through the foundation on every call rather than stored, so it always reflects the
	 * foundation's current director.
	 */
	public ServiceDirector getServiceDirector() {
		return foundation.getServiceDirector();
	}

	// This method is used for translation on the Logic Builder platform
	public InternationalizationLord getInternationalizationLord() {
		return internationalizationLord;
	}

	// This method is used for translation on the Logic Builder platform
	public LanguageInfo getUserLanguageInfo() {
		// Returns whatever language the application uses at the moment of the call, so callers
		// should not cache it across a language change.
		return internationalizationLord.getCurrentApplicationLanguageInfo();
	}

	// This method is used for translation on the Logic Builder platform
	public LanguageInfo getEnglishLanguageInfo() {
		// English is looked up by Locale.ENGLISH, the same path as getLanguageInfo.
		return internationalizationLord.getLanguageInfo(Locale.ENGLISH);
	}

	// This method is used for translation on the Logic Builder platform
	public LanguageInfo getLanguageInfo(Locale locale) {
		return internationalizationLord.getLanguageInfo(locale);
	}
}
