/*
 * Accepts every tool palette configuration call, ignores its arguments and returns this so the
 * calls can be chained. create then returns the shared HeadlessToolPalette instead of a palette
 * built from those settings.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless.ui;

import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPalette;
import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPaletteBuilder;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class HeadlessToolPaletteBuilder implements ToolPaletteBuilder
{
	public static final ToolPaletteBuilder SINGLETON = new HeadlessToolPaletteBuilder();

	@Override
	public ToolPaletteBuilder left()
	{
		return this;
	}

	@Override
	public ToolPaletteBuilder bottom()
	{
		return this;
	}

	@Override
	public ToolPaletteBuilder floating()
	{
		return this;
	}

	@Override
	public ToolPaletteBuilder attached()
	{
		return this;
	}

	@Override
	public ToolPaletteBuilder icon(@NotNull Icon icon)
	{
		return this;
	}

	@Override
	public ToolPaletteBuilder addPanel(@NotNull String s, @NotNull JPanel jPanel)
	{
		// The panel is not kept, so the created palette still reports no panels, and getPanel with
		// this name returns null.
		return this;
	}

	@Override
	public ToolPaletteBuilder setSize(int i, int i1)
	{
		return this;
	}

	@Override
	public ToolPalette create()
	{
		return HeadlessToolPalette.SINGLETON;
	}
}
