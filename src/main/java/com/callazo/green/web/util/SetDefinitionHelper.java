/*
 * Builds lists of SetDefinitionEntry key/value pairs for choice lists, each sorted by display
 * value with a locale-aware comparator. Two methods list the active languages keyed by language
 * extension and differ only in which locale names each language. The third pairs event field codes
 * with their looked-up text.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreLanguageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SetDefinitionHelper
{	
	//set definition of the active languages, each named in its own locale, sorted for the specified locale
	public static List getActiveLanguagesSetDefinition(Locale locale)
	{
		List activeLanguages = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
		List setDefEntries = new ArrayList();
		
		for (Iterator iterator = activeLanguages.iterator(); iterator.hasNext();)
		{
			LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo)iterator.next();			
			// Each language is named in its own locale, but the list is still ordered by the
			// caller's locale.
			setDefEntries.add(new SetDefinitionEntry(langInfo.getLangExt(), langInfo.getDisplayName(langInfo.getLangLocale())));			
		}
		
		Collections.sort(setDefEntries, new SetDefinitionEntry.SetDefinitionEntryComparator(locale));
		
		return setDefEntries;
	}
	
	//set definition of the active languages, named and sorted in the specified locale
	public static List getActiveLanguagesSetDefinitionInLocale(Locale locale)
	{
		List activeLanguages = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
		List setDefEntries = new ArrayList();
		
		for (Iterator iterator = activeLanguages.iterator(); iterator.hasNext();)
		{
			LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo)iterator.next();			
			// Every language is named in the caller's locale, the same locale used for sorting.
			setDefEntries.add(new SetDefinitionEntry(langInfo.getLangExt(), langInfo.getDisplayName(locale)));			
		}
		
		Collections.sort(setDefEntries, new SetDefinitionEntry.SetDefinitionEntryComparator(locale));
		
		return setDefEntries;
	}
	
	
	//set definition of event field codes (fields from status/control/alert/fault/webpage events)
	public static List getSortedEventFieldCodes(Set fieldCodes, PropertyResource propertyResource)
	{
		List setDefEntries = new ArrayList();
		
		for (Iterator iterator = fieldCodes.iterator(); iterator.hasNext();)
		{
			String fieldCode = (String)iterator.next();			
			// The Set's iteration order does not matter because the list is sorted afterwards,
			// using the resource's own locale rather than a caller-supplied one.
			setDefEntries.add(new SetDefinitionEntry(fieldCode, propertyResource.lookup(fieldCode)));			
		}
		
		Collections.sort(setDefEntries, new SetDefinitionEntry.SetDefinitionEntryComparator(propertyResource.getLocale()));
		
		return setDefEntries;
	}
}
