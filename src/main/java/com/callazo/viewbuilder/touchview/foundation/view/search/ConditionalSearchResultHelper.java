/*
 * Collects, for one conditional search hit, the controls, the screen the hit is on and the set of
 * other screens that use the conditional; ConditionalSearchResult reads all three.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConditionalSearchResultHelper 
{
	/**
	 * A HashSet, so adding the same screen twice keeps one entry, and the order in which names are
	 * shown is unspecified.
	 */
	private Set<CustomScreen> screensUsingConditional = new HashSet<>();
	private CustomScreen screen;
	private List<TouchViewControlAdapter> controls = new ArrayList<>();
	
	public ConditionalSearchResultHelper() 
	{
	}
	
	public Set<CustomScreen> getScreens() {
		return screensUsingConditional;
	}
	
	public CustomScreen getScreen() {
		return screen;
	}
	
	public void setScreen(CustomScreen screen) 
	{
		this.screen = screen;
		
		// Removing the own screen keeps it out of the other-screens list, but only if it was
		// already added. A later addScreen with the same screen puts it back.
		if (screensUsingConditional.contains(screen))
			screensUsingConditional.remove(screen);
	}
	
	public List<TouchViewControlAdapter> getControls() {
		return controls;
	}
	
	public void setControls(List<TouchViewControlAdapter> controls) {
		this.controls = controls;
	}

	public void addScreen(CustomScreen screen) 
	{
		screensUsingConditional.add(screen);
	}
}
