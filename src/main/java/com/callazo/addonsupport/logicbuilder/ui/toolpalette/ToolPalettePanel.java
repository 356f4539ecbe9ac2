package com.callazo.addonsupport.logicbuilder.ui.toolpalette;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * A <code>ToolPalettePanel</code> is a panel contained by a tool palette (see {@link ToolPalette}).
 */
public interface ToolPalettePanel
{
    /**
     * <p>
     * Gets the name of this panel. The name is shown in the panel itself and in the panel control when searching
     * for panels.
     *
     * @return the name
     */
    @NotNull
    String getName();

    /**
     * Returns whether this tool palette panel is enabled. If this returns <code>false</code> then
     * all action components in all panels are disabled. If this return <code>true</code> then
     * the action components are enabled/disabled based on their actions.
     *
     * @return whether this tool palette is enabled
     */
    boolean isEnabled();

    /**
     * Sets whether this tool palette panel should be enabled or disabled. If disabled this causes
     * all action components in tool palette panel are disabled. If enabled then the action components
     * are enabled/disabled based on their actions.
     *
     * @param enabled <code>true</code> to allow components to become enabled, <code>false</code>
     * to disable all components
     */
    void setEnabled(boolean enabled);
}
