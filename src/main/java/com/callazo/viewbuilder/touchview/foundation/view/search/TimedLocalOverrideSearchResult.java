/*
 * Represents a search hit in the time clock microblock path of a timed local override control.
 * replace edits the text of the Path given at construction and checks it with GQLPath. If it is
 * valid, the text goes to the control through setPathToTimeClockMicroblock. displayValue shows the
 * control title, a path label and the Path text.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLTimeLocalOverrideControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.Arrays;
import java.util.List;

public class TimedLocalOverrideSearchResult implements TouchViewSearchResult
{
	private TouchViewControlAdapter touchViewControlAdapter;
	private CustomScreen customScreen;
	private Path path;
	private static String displayResourceKey = "editor.microblock.path.no.colon";
	
	public TimedLocalOverrideSearchResult(TouchViewControlAdapter touchViewControlAdapter,CustomScreen customScreen, Path path)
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
		String newValue = SearchUtils.replace(path.getPath(), replaceWhat, replaceWith, bCaseSensitive);
		// The edited text must form a valid GQLPath; otherwise false is returned and nothing is
		// set.
		GQLPath newPath = new GQLPath(newValue);
		if (newPath.isValidPath())
		{
		    // The adapter's control must be a GQLTimeLocalOverrideControl, or this cast throws
		    // ClassCastException.
		    GQLTimeLocalOverrideControl control = (GQLTimeLocalOverrideControl) touchViewControlAdapter.getTouchViewControl();
		    
		    // The text written is read back from the validated GQLPath object rather than taken
		    // from the raw newValue.
		    control.setPathToTimeClockMicroblock(newPath.getPath());
		    return true;
		}
		return false;
	}

	@Override
	public String displayValue(LanguageInfo hmiLanguageInfo)
	{
		// The value shown is read from path each time this is called.
		return hmiLanguageInfo.getText(touchViewControlAdapter.getTitleResourceKey()) + "(" + hmiLanguageInfo.getText(displayResourceKey) + ") = " + path.getPath();
	}

}
