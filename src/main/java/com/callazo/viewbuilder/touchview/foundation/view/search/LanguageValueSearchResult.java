/*
 * Represents a search hit in a control's language value text. replace checks the edited text with
 * the LanguageValueUser and, if it is accepted, stores it in the view under that user's language
 * value key. displayValue shows the control title, the text-type label and the matched value.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.Arrays;
import java.util.List;

public class LanguageValueSearchResult implements TouchViewSearchResult
{
	private TouchViewControlAdapter touchViewControlAdapter;
	private LanguageValueUser languageValueUser;
	private String value;
	private CustomScreen customScreen;
	
	public LanguageValueSearchResult(TouchViewControlAdapter touchViewControlAdapter, LanguageValueUser languageValueUser, String value, CustomScreen customScreen)
	{
		this.touchViewControlAdapter = touchViewControlAdapter;
		this.languageValueUser = languageValueUser;
		this.value = value;
		this.customScreen = customScreen;
	}
	
	public List getControls() 
	{
		// A fixed-size, one-element list holding the control adapter.
		return Arrays.asList(new Control[]{touchViewControlAdapter});
	}

	public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) 
	{
		// Computed from the value captured at construction, not read again from the view.
		String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
		
		// Validate
		if (!languageValueUser.validateLanguageValue(newValue))
		{
			return false;
		}
		
		// Update value
        TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
        // The new text is stored by key through the view adapter, not on the control itself. The
        // view must be a TouchViewAdapter, or the cast throws ClassCastException.
        touchViewAdapter.updateLanguageValue(languageValueUser.getLanguageValueKey(), newValue);
        return true;
	}

	public String displayValue(LanguageInfo hmiLanguageInfo)
	{
		// Yields "<title>(<text label>) = Hello", with no space before the parenthesis.
		return hmiLanguageInfo.getText(touchViewControlAdapter.getTitleResourceKey()) + "(" + hmiLanguageInfo.getText(ConditionalSearchResult.VALUE_TYPE_TEXT) + ") = " + value;
	}

	@Override
	public CustomScreen getCustomScreen() 
	{
		return customScreen;
	}

}
