/*
 * Represents a search hit in a control's path and rewrites that path in place when the edited text
 * forms a valid GQLPath. The Path object passed in is changed directly through setPath, and that
 * call is the whole update. displayValue shows the control title, a path label and the current
 * path text.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.Arrays;
import java.util.List;

public class OnOffAutoSearchResult implements TouchViewSearchResult
{
	private TouchViewControlAdapter touchViewControlAdapter;
	private CustomScreen customScreen;
	private Path path;
	/**
	 * Resource key for the path label in displayValue; SetpointSearchResult and
	 * TimedLocalOverrideSearchResult use the same key.
	 */
	private static String displayResourceKey = "editor.microblock.path.no.colon";
	
	public OnOffAutoSearchResult(TouchViewControlAdapter touchViewControlAdapter, CustomScreen customScreen, Path path)
	{
		this.touchViewControlAdapter = touchViewControlAdapter;
		this.customScreen = customScreen;
		this.path = path;
	}
		
	@Override
	public CustomScreen getCustomScreen()
	{
		return customScreen;
	}

	@Override
	public List getControls()
	{
		return Arrays.asList(new Control[]{touchViewControlAdapter});
	}

	@Override
	public boolean replace(View view, String replaceWhat, String replaceWith, boolean bCaseSensitive)
	{
		// Read from the Path on each call, so a second replace works on the text left by the
		// first.
		String newValue = SearchUtils.replace(path.getPath(), replaceWhat, replaceWith, bCaseSensitive);
		// The candidate is only checked through a separate GQLPath. The stored Path changes only
		// when the check passes, so an invalid edit leaves it as it was.
		GQLPath newPath = new GQLPath(newValue);
		if (newPath.isValidPath())
		{
			path.setPath(newValue);
			return true;
		}
		//Return false if incorrect path.
		else
		{
			return false;
		}
	}

	@Override
	public String displayValue(LanguageInfo hmiLanguageInfo)
	{
		// Reads the path on each call, so after a successful replace the new text is shown.
		return hmiLanguageInfo.getText(touchViewControlAdapter.getTitleResourceKey()) + "(" + hmiLanguageInfo.getText(displayResourceKey) + ") = " + path.getPath();
	}
}
