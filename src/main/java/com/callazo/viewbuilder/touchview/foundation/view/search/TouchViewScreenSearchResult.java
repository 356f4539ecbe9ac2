/*
 * Holds one search hit on a custom screen's title text and can rewrite that title. replace applies
 * the text substitution to the matched value, validates the result against the screen, and only
 * then stores it through the TouchViewAdapter under the screen's language key. The affected
 * control is the screen header's title control.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.Arrays;
import java.util.List;

public class TouchViewScreenSearchResult implements TouchViewSearchResult {
	private String value;
	private CustomScreen customScreen;

	public TouchViewScreenSearchResult(String value, 
			CustomScreen customScreen) {
		this.value = value;
		this.customScreen = customScreen;
	}
	
	@Override
	public List getControls() {		
		// A one-element list with the header's title control adapter.
		return Arrays.asList(new Control[]{customScreen.getHeader().getScreenTitleControlAdapter()});
	}

	@Override
	public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
		// The substitution is applied to the value captured at search time, not to any newer title
		// text.
		String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
		boolean replaceSuccessful = false;
		
		// Invalid text is discarded and false is returned. The view argument must be a
		// TouchViewAdapter for the cast that follows.
		if (customScreen.validateLanguageValue(newValue)) {
			TouchViewAdapter touchViewAdapter = (TouchViewAdapter)view;
			
			touchViewAdapter.updateLanguageValue(customScreen.getLanguageValueKey(), newValue);
			replaceSuccessful = true;
		}
		
		return replaceSuccessful;
	}

	@Override
	public String displayValue(LanguageInfo languageInfo) {
		return languageInfo.getText("screen") + "(" + languageInfo.getText("screen-title")  + ") = " + value;
	}

	@Override
	public CustomScreen getCustomScreen() {
		return customScreen;
	}

}
