/*
 * Lists the available locales by asking the common LanguageManager for its languages and
 * converting each LangInfo to its Locale.
 */
package com.callazo.addonsupport.logicbuilder.impl.language;

import com.callazo.addonsupport.logicbuilder.language.LanguageManager;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link LanguageManager}.
 *
 */
public class LanguageManagerImpl implements LanguageManager
{

	/**
	 * Construct an implementation of {@link LanguageManager}
	 */
	public LanguageManagerImpl()
	{
		//nothing
	}

	@Override
	@NotNull
	public List<Locale> getAvailableLocales()
	{
		com.callazo.green.common.LanguageManager languageManager = com.callazo.green.common.LanguageManager.getLanguageManager();

		List<com.callazo.green.common.LanguageManager.LangInfo> languages = languageManager.getAvailableLanguages();
		// Keeps the order and any repeats of the source list; an empty language list gives an
		// empty result, and each call collects into a new list.
		return languages.stream().map(com.callazo.green.common.LanguageManager.LangInfo::getLangLocale).collect(Collectors.toList());
	}
}
