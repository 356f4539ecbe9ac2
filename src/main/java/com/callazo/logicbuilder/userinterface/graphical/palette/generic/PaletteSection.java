package com.callazo.logicbuilder.userinterface.graphical.palette.generic;

import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;

/**
 * Defines the interface for a section of the palette.
 */
public interface PaletteSection {
    /**
     * Returns an image that can represent this source that can be displayed directly.
     *
     * @return The image.
     */
    Image getMenuImage();

    /**
     * Returns a disabled form of the menu image that can be displayed.
     *
     * @return The menu image.
     */
    Image getDisabledMenuImage();

    /**
     * Returns the bounds of this section.
     *
     * @return The bounds.
     */
    Rectangle getBounds();

    /**
     * Returns the size of the bounds of this section.
     *
     * @return The size.
     */
    Dimension getSize();

    /**
     * Sets the size of this section.
     *
     * @param width  The width of the size.
     * @param height The height of the size.
     */
    void setSize(int width, int height);

    /**
     * Returns a list of the items in this palette section.
     *
     * @return The items.
     * @see PaletteItem
     */
    List<PaletteItem> getItems();

    /**
     * Returns the resource key for this section.
     *
     * @return The resource key.
     */
    String getResourceKey();

    /**
     * Returns the mnemonic key for this section.
     *
     * @return The mnemonic key.
     */
    String getMnemonicKey();

    /**
     * Returns the visibility state of this section.
     *
     * @return The visibility state.
     */
    boolean isVisible();

    /**
     * Returns a palette section definition for this object.
     *
     * @return The palette section definition.
     */
    PaletteSectionDefinition getDefinition();

    /**
     * Resets the palette items of this section.
     */
    void resetPaletteItems();
}
