/*
 * Represents a search hit in the device id path of a control's optional link. replace edits that
 * path text, checks it with the supplied Validator and writes it back into the same Path object
 * only when it is valid. displayValue shows the control title, a label chosen by the caller and
 * the current device id path. The control list and screen come straight from construction.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.common.validators.ValidationResult;
import com.callazo.green.builder.common.validators.Validator;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.Arrays;
import java.util.List;

public class OptionalLinkSearchResult implements TouchViewSearchResult
{
	private CustomScreen customScreen;
	private TouchViewControlAdapter touchViewControlAdapter;
	private OptionalLink optionalLink;
	private Validator validator;
	/**
	 * Supplied by the caller, unlike the fixed path key used by the GQLPath-based results.
	 */
	private String displayResourceKey;
	
	public OptionalLinkSearchResult(TouchViewControlAdapter touchViewControlAdapter,OptionalLink optionalLink,
			CustomScreen customScreen, Validator validator, String displayResourceKey)
	{
		this.touchViewControlAdapter = touchViewControlAdapter;
		this.optionalLink = optionalLink;
		this.customScreen = customScreen;
		this.validator = validator;
		this.displayResourceKey = displayResourceKey;
	}
	
	@Override
	public List getControls() 
	{
		// Fixed-size list containing the single control adapter.
		return Arrays.asList(touchViewControlAdapter);
	}

	@Override
	public boolean replace(View view, String replaceWhat, String replaceWith, boolean bCaseSensitive)
	{
		// The Path is fetched from the link once and changed in place, so the new text lands on
		// the object getDeviceIdPath returned.
		Path deviceIdPath = optionalLink.getDeviceIdPath();
		String pathString = deviceIdPath.getPath();
		String newValue = SearchUtils.replace(pathString, replaceWhat, replaceWith, bCaseSensitive);
		
    	// Validity depends on which Validator the creator passed in, not on GQLPath. An invalid
    	// result returns false with no change.
    	ValidationResult validationResult = validator.validate(newValue);
        if (!validationResult.isValid()) 
        {
        	return false;
        }
        deviceIdPath.setPath(newValue);
        return true;
	}

	@Override
	public String displayValue(LanguageInfo hmiLanguageInfo)
	{
		// Read on each call, so the value shown follows any earlier replace.
		String pathString = optionalLink.getDeviceIdPath().getPath();
		return hmiLanguageInfo.getText(touchViewControlAdapter.getTitleResourceKey()) + "(" + hmiLanguageInfo.getText(displayResourceKey) + ") = " + pathString;
	}

	@Override
	public CustomScreen getCustomScreen() 
	{
		return customScreen;
	}

}
