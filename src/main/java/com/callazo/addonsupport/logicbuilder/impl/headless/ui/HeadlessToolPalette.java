/*
 * Describes an empty, disabled tool palette: it has no panels, every panel lookup returns null,
 * and setEnabled is ignored, so isEnabled stays false.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless.ui;

import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPalette;
import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPalettePanel;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HeadlessToolPalette implements ToolPalette
{
	public static final ToolPalette SINGLETON = new HeadlessToolPalette();

	@Override
	@NotNull
	public String getName()
	{
		return "";
	}


	@Override
	@NotNull
	public Set<ToolPalettePanel> getPanels()
	{
		// Collections.emptySet is immutable, so a caller that tries to add a panel to this set
		// gets an UnsupportedOperationException.
		return Collections.emptySet();
	}

	@Nullable
	@Override
	public ToolPalettePanel getPanel(String name)
	{
		return null;
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		//nothing
	}
}
