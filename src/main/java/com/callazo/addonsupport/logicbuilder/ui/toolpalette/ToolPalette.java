package com.callazo.addonsupport.logicbuilder.ui.toolpalette;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * A <code>ToolPalette</code> specifies a tool palette that contains custom panels.
 */
public interface ToolPalette
{
    /**
     * Gets the name of this tool palette.
     *
     * @return the name
     */
    @NotNull
    String getName();

    /**
     * Gets that set of all panels associated with this tool palette.
     *
     * @return the panels, possibly empty but will not be <code>null</code>.
     */
    @NotNull
    Set<ToolPalettePanel> getPanels();

    /**
     * Gets a panel identified by the name.
     *
     * @param name the name of the panel to return
     * @return the panel identified by name, null is returned if no panel by that name exists.
     */
    @Nullable
    ToolPalettePanel getPanel(String name);

    /**
     * Returns whether this tool palette is enabled. If this returns <code>false</code> then
     * all action components in all panels are disabled. If this return <code>true</code> then
     * the action components are enabled/disabled based on their actions.
     *
     * @return whether this tool palette is enabled
     */
    boolean isEnabled();

    /**
     * Sets whether this tool palette should be enabled or disabled. If disabled this causes
     * all action components in all panels are disabled. If enabled then the action components
     * are enabled/disabled based on their actions.
     *
     * @param enabled <code>true</code> to allow components to become enabled, <code>false</code>
     * to disable all components
     */
    void setEnabled(boolean enabled);
}
