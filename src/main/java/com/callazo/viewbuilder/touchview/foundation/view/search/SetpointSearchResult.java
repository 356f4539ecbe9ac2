/*
 * Represents a search hit in a path of a setpoint control. replace always starts from the text of
 * the given Path and validates the edited text as a GQLPath. If it is valid, pathToSetpoint
 * decides the target: the SetpointControl's path to its setpoint microblock, or the Path itself.
 * displayValue shows the control title, a path label and the Path text.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.SetpointControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.Arrays;
import java.util.List;

public class SetpointSearchResult implements TouchViewSearchResult
{
	/**
	 * Chooses the write target in replace: true sends the new text to the SetpointControl, false
	 * sets it on path.
	 */
	private boolean pathToSetpoint = false;
	private Path path;
	private TouchViewControlAdapter touchViewControlAdapter;
	private CustomScreen customScreen;
	private static String displayResourceKey = "editor.microblock.path.no.colon";
	
	public SetpointSearchResult(TouchViewControlAdapter touchViewControlAdapter, CustomScreen customScreen, Path path, boolean pathToSetpoint)
	{
		this.path = path;
		this.touchViewControlAdapter = touchViewControlAdapter;
		this.customScreen = customScreen;
		this.pathToSetpoint = pathToSetpoint;
	}
	
	@Override
	public List getControls()
	{
		return Arrays.asList(new Control[]{touchViewControlAdapter});
	}

	@Override
	public boolean replace(View view, String replaceWhat, String replaceWith, boolean bCaseSensitive)
	{
		// The starting text is always read from path, in both modes.
		String newValue = SearchUtils.replace(path.getPath(), replaceWhat, replaceWith, bCaseSensitive);
		GQLPath newPath = new GQLPath(newValue);
		if (newPath.isValidPath())
		{
			if (pathToSetpoint)
			{
			    // Only in this mode must the adapter's control be a SetpointControl; if it is not,
			    // the cast throws ClassCastException.
			    SetpointControl setpointControl = (SetpointControl)touchViewControlAdapter.getTouchViewControl();
			    setpointControl.setPathToSetpointMicroblock(newValue);				
				return true;
			}
			else 
			{
				path.setPath(newValue);
				return true;
			}
		}
		else
		{
			// An invalid path changes nothing in either mode.
			return false;
		}
	}

	@Override
	public String displayValue(LanguageInfo hmiLanguageInfo)
	{
		// Shows the current text of path.
		return hmiLanguageInfo.getText(touchViewControlAdapter.getTitleResourceKey()) + "(" + hmiLanguageInfo.getText(displayResourceKey) + ") = " + path.getPath();
	}

	@Override
	public CustomScreen getCustomScreen() 
	{
		return customScreen;
	}
}
