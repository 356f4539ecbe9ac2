/*
 * Builds and shows nothing: each setter ignores its argument and returns this so chained calls
 * still work, and each display method shows no dialog and returns a fixed value.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless.ui;

import com.callazo.addonsupport.logicbuilder.ui.DialogBuilder;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowListener;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class HeadlessDialogBuilder implements DialogBuilder
{
	/**
	 * Shared instance handed out by HeadlessLogicUIManager.createDialogBuilder; it keeps no
	 * settings between uses.
	 */
	public static DialogBuilder SINGLETON = new HeadlessDialogBuilder();


	@Override
	@NotNull
	public DialogBuilder setContent(@NotNull String content)
	{
		return this;
	}

	@Override
	@NotNull
	public DialogBuilder setContent(@NotNull JPanel panel)
	{
		return this;
	}

	@Override
	@NotNull
	public DialogBuilder setTitle(@NotNull String title)
	{
		return this;
	}

	@Override
	@NotNull
	public DialogBuilder setIcon(@NotNull Image icon)
	{
		return this;
	}

	@Override
	@NotNull
	public DialogBuilder setParent(@NotNull Window parent)
	{
		return this;
	}

	@Override
	@NotNull
	public DialogBuilder setSize(int width, int height)
	{
		return this;
	}

	@Override
	@NotNull
	public DialogBuilder setLocation(int x, int y)
	{
		return this;
	}

	@Override
	@NotNull
	public DialogBuilder setWindowListener(@NotNull WindowListener windowListener)
	{
		return this;
	}

	@Override
	@NotNull
	public DialogBuilder isModeless()
	{
		return this;
	}

	@Override
	public void displayAsOkDialog()
	{
		//nothing
	}

	/**
	 * Returns false whatever was set on the builder, so a caller branching on the result always
	 * takes its false path.
	 */
	@Override
	public boolean displayAsOkCancelDialog()
	{
		return false;
	}

	/**
	 * Ignores both arguments and returns 0; a call with default index 2 and three button names
	 * still yields 0.
	 */
	@Override
	public int displayWithCustomButtonsDialog(int defaultButtonIndex, String... buttonNames)
	{
		return 0;
	}

	@Override
	public void displayAsCustomDialog()
	{
		//nothing
	}
}
