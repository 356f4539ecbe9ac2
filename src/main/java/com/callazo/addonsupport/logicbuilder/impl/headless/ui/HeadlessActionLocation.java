/*
 * Acts as both an action location and a menu-bar location while ignoring every positioning
 * request: after, before, first, last and replace all return without acting or throwing.
 * HeadlessActionAdder.toMainMenu and HeadlessLogicUIManager.toMenuBar both return SINGLETON, so
 * callers share this one stateless object.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless.ui;

import com.callazo.addonsupport.logicbuilder.ui.ActionLocation;
import com.callazo.addonsupport.logicbuilder.ui.IllegalLocationException;
import com.callazo.addonsupport.logicbuilder.ui.MenuBarLocation;

import org.jetbrains.annotations.NotNull;

public class HeadlessActionLocation implements ActionLocation, MenuBarLocation
{
	public static final HeadlessActionLocation SINGLETON = new HeadlessActionLocation();

	@Override
	public void after(@NotNull String s) throws IllegalLocationException
	{
		//nothing
	}

	@Override
	public void before(@NotNull String s) throws IllegalLocationException
	{
		//nothing
	}

	@Override
	public void first()
	{
		//nothing
	}

	@Override
	public void last()
	{
		//nothing
	}

	@Override
	public void replace(@NotNull String s) throws IllegalLocationException
	{
		//nothing
	}
}
