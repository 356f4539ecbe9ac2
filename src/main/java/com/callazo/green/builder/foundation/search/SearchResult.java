package com.callazo.green.builder.foundation.search;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.List;

/**
 * replace edits the matched text inside the given view and returns whether anything changed.
 */
public interface SearchResult
{
	public List getControls();
	public boolean replace(View view, String replaceWhat, String replaceWith, boolean matchCase);
	
	/**
	 * provides the value as the SearchResult is intended to be presented/described to the end-user  
	 * 
	 * @param activeLanguage the user's current language for text fields.
	 * @return the fine-tailored value
	 */
	public String displayValue(LanguageInfo activeLanguage);
}
