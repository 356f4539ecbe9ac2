/*
 * Builds one tool palette. The constructor rejects a name already used by a palette in the left,
 * right or bottom panel, and the chained setters then configure the new palette object directly.
 * create registers that same object with the tool-palette UI and returns it, so setters called
 * after create still act on the registered palette.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui;

import com.callazo.addonsupport.logicbuilder.ui.toolpalette.DuplicateToolNameException;
import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPalette;
import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPaletteBuilder;
import com.callazo.logicbuilder.userinterface.graphical.toolpalette.ToolPaletteImpl;
import com.callazo.logicbuilder.userinterface.graphical.toolpalette.ToolPalettePlacement;
import com.callazo.logicbuilder.userinterface.graphical.toolpalette.ToolPaletteUILord;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class ToolPaletteBuilderImpl implements ToolPaletteBuilder {

    ToolPaletteUILord toolLord;
    ToolPaletteImpl tool;

    public ToolPaletteBuilderImpl(@NotNull String name, @NotNull ToolPaletteUILord toolLord) {
        this.toolLord = toolLord;
        // Checked before the palette object exists, so a duplicate name throws and no palette is
        // created.
        searchForNameConflict(name);
        tool = new ToolPaletteImpl(name);
    }


    @Override
    public ToolPaletteBuilder left() {
        // Placement and floating settings are overwritten by later calls, and the last call wins.
        tool.setPlacement(ToolPalettePlacement.LEFT);
        return this;
    }

    @Override
    public ToolPaletteBuilder bottom() {
        tool.setPlacement(ToolPalettePlacement.BOTTOM);
        return this;
    }

    @Override
    public ToolPaletteBuilder floating() {
        tool.setFloating(true);
        return this;
    }

    @Override
    public ToolPaletteBuilder attached() {
        tool.setFloating(false);
        return this;
    }

    @Override
    public ToolPaletteBuilder icon(@NotNull Icon icon) {

        // only ImageIcons are supported; the image is scaled to 16x16
        Image image = ((ImageIcon) icon).getImage().getScaledInstance( 16 , 16,  Image.SCALE_SMOOTH ) ;
        // The scaled image goes into a new icon; the caller's icon object is left unchanged.
        icon = new ImageIcon( image ) ;

        tool.setIcon(icon);
        return this;
    }

    @Override
    public ToolPaletteBuilder addPanel(@NotNull String name, @NotNull JPanel panel) {
        tool.addPanel(name, panel);
        return this;
    }

    @Override
    public ToolPaletteBuilder setSize(int width, int height) {
        tool.setSize(new Dimension(width, height));
        return this;
    }

    @Override
    public ToolPalette create() {
        // Registration happens only here, so a builder that never reaches create adds nothing to
        // the UI.
        toolLord.addToolBarPanel(tool);

        return tool;
    }

    private void searchForNameConflict(String name) {

        // All three panels are searched, so a name must be unique across every placement.
        searchForNameConflict(name, toolLord.getLeftToolPanel().getTools());
        searchForNameConflict(name, toolLord.getRightToolPanel().getTools());
        searchForNameConflict(name, toolLord.getBottomToolPanel().getTools());

    }

    private void searchForNameConflict(String name, Set<ToolPaletteImpl> tools) {
        for(ToolPaletteImpl tool: tools) {
            // The comparison is exact and case-sensitive, so "Tools" and "tools" do not conflict.
            if (tool.getName().equals(name))
                throw new DuplicateToolNameException("An active add-on already has a tool named \"" + name + "\"");
        }

    }
}
