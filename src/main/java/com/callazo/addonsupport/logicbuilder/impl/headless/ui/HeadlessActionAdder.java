/*
 * Accepts requests to place an action but places it nowhere: toToolbar does nothing, and
 * toMainMenu ignores the menu path and returns the shared HeadlessActionLocation, whose
 * positioning calls also do nothing.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless.ui;

import com.callazo.addonsupport.logicbuilder.ui.ActionAdder;
import com.callazo.addonsupport.logicbuilder.ui.ActionLocation;
import com.callazo.addonsupport.logicbuilder.ui.IllegalLocationException;

import org.jetbrains.annotations.NotNull;

public class HeadlessActionAdder implements ActionAdder
{
	public static final HeadlessActionAdder SINGLETON = new HeadlessActionAdder();

	@Override
	public void toToolbar()
	{

	}

	@NotNull
	@Override
	public ActionLocation toMainMenu(@NotNull String s) throws IllegalLocationException
	{
		return HeadlessActionLocation.SINGLETON;
	}
}
