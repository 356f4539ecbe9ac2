/*
 * Represents one named tab of a palette. Its enabled state is not stored here; it is read and
 * written on the palette's tab at the index captured when the tab was added, so it follows
 * whatever tab sits at that position. The raw panel is kept for getPanel.
 */
package com.callazo.logicbuilder.userinterface.graphical.toolpalette;

import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPalettePanel;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class ToolPalettePanelImpl implements ToolPalettePanel {
    private final ToolPaletteImpl palette;
    private final int index;
    private final String name;
    private final JPanel panel;

    public ToolPalettePanelImpl(String name, JPanel panel, int index,  ToolPaletteImpl palette) {
        this.index = index;
        this.name = name;
        this.panel = panel;
        this.palette = palette;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return palette.isTabEnabled(index);
    }

    @Override
    public void setEnabled(boolean enabled) {
        palette.setTabEnable(index, enabled);
    }

    @NotNull
    public JPanel getPanel() {
        return panel;
    }
}
