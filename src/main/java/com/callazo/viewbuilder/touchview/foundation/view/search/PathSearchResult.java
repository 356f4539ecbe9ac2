/*
 * Represents a search hit in a path held by a PathUser on a control. replace reads the path, edits
 * its text and validates the result with the injected Validator; only a valid result is set on the
 * same Path. displayValue shows the control title, a caller-provided label and the current path.
 * It follows the same steps as OptionalLinkSearchResult and differs only in where the Path comes
 * from.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.common.validators.ValidationResult;
import com.callazo.green.builder.common.validators.Validator;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.Arrays;
import java.util.List;

public class PathSearchResult implements TouchViewSearchResult
{
	private CustomScreen customScreen;
	private TouchViewControlAdapter touchViewControlAdapter;
	private PathUser pathUser;
	private Validator validator;
	private String displayResourceKey;
	
	public PathSearchResult(TouchViewControlAdapter touchViewControlAdapter, PathUser pathUser, CustomScreen customScreen, Validator validator, String displayResourceKey)
	{
		this.touchViewControlAdapter = touchViewControlAdapter;
		this.pathUser = pathUser;
		this.customScreen = customScreen;
		this.validator = validator;
		this.displayResourceKey = displayResourceKey;
	}
	
	@Override
	public List getControls() 
	{
		return Arrays.asList(touchViewControlAdapter);
	}

	@Override
	public boolean replace(View view, String replaceWhat, String replaceWith, boolean bCaseSensitive) 
	{
		// The Path is fetched from the PathUser when replace runs, not at construction, so the
		// edit applies to whatever path it returns now.
		Path path = pathUser.getPath();
		String pathString = path.getPath();
		String newValue = SearchUtils.replace(pathString, replaceWhat, replaceWith, bCaseSensitive);
		
    	// An invalid result returns false and leaves the path text unchanged.
    	ValidationResult validationResult = validator.validate(newValue);
        if (!validationResult.isValid()) 
        {
        	return false;
        }
        path.setPath(newValue);
        return true;
	}

	@Override
	public String displayValue(LanguageInfo hmiLanguageInfo)
	{
		// Fetches the path again, so the label reflects earlier replacements.
		String pathString = pathUser.getPath().getPath();
		return hmiLanguageInfo.getText(touchViewControlAdapter.getTitleResourceKey()) + "(" + hmiLanguageInfo.getText(displayResourceKey) + ") = " + pathString;
	}

	@Override
	public CustomScreen getCustomScreen() 
	{
		return customScreen;
	}

}
