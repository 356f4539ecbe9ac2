package com.callazo.logicbuilder.userinterface.graphical.palette.generic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JToolTip;

/**
 * A popup menu item that displays a single section implementation.
 *
 * @see PalettePopupMenu
 */

public class PalettePopupMenuItem implements Palette.ComponentInteraction {
    /**
     * The menu item.
     */
    private MenuItem menuItem;
    /**
     * The palette display object that is used for this implementation.
     */
    private Palette palette;
    /**
     * The interface through which palette section selection interaction is handled.
     * @see PaletteSectionSelectionInteraction
     */
    private PaletteSectionSelectionInteraction paletteSectionSelectionInteraction;
    /**
     * The palette item selection interface. Used by this class to pass on selection interaction
     * from the palette item implementations.
     */
    private Palette.ItemSelectionInteraction paletteItemSelectionInteraction;

    /**
     * Called by components (such as the palette object) to request a change to the current palette section.
     *
     * @param currentPaletteSection The new current palette section.
     */
    @Override
    public void setCurrentPaletteSection(PaletteSection currentPaletteSection) {
        // The request is forwarded unchanged to the shared section selection handler.
        paletteSectionSelectionInteraction.setCurrentPaletteSection(currentPaletteSection);
    }

    /**
     * Returns the menu item component.
     *
     * @return The menu item.
     */
    @Override
    public JComponent getJComponent() {
        return menuItem;
    }

    /**
     * Constructor.
     *
     * @param paletteSection          The section this menu will display.
     * @param paletteSectionSelectionInteraction The selection interaction.
     * @param paletteItemSelectionInteraction The item selection interaction.
     */
    public PalettePopupMenuItem(PaletteSection paletteSection, PaletteSectionSelectionInteraction paletteSectionSelectionInteraction, Palette.ItemSelectionInteraction paletteItemSelectionInteraction) {
        this.paletteSectionSelectionInteraction = paletteSectionSelectionInteraction;
        this.paletteItemSelectionInteraction = paletteItemSelectionInteraction;
        setupUI(paletteSection);
    }

    /**
     * Sets up the popup menu item.
     *
     * @param paletteSection The section that is being used to set up the UI.
     */
    private void setupUI(PaletteSection paletteSection) {
        menuItem = new MenuItem();
        // The palette receives this object as its component interaction, so its selection and
        // component callbacks come back here.
        palette = new Palette(this, paletteItemSelectionInteraction);
        palette.setSection(paletteSection);
    }

    /**
     * There was a selection attempt on the menu item. This makes the section of this
     * item the current palette section.
     */
    @Override
    public void selectionAttempted() {
        paletteSectionSelectionInteraction.setCurrentPaletteSection(palette.getSection());
    }

    /**
     * Sets the size of this item.
     *
     * @param size The size to set.
     */
    public void setSize(Dimension size) {
        // The size is copied into the item's own Dimension rather than keeping the caller's
        // instance, so later changes to the argument are not seen.
        menuItem.size.setSize(size);
    }

    /**
     * Returns the underlying menu item that is being used to display this.
     * @return The menu item.
     */
    public MenuItem getMenuItem() {
        return menuItem;
    }

    /**
     * The actual item drawn on the menu.
     */
    private class MenuItem extends JMenuItem {
        /**
         * The size of this item.
         */
        private Dimension size = new Dimension(0, 0);

        /**
         * Constructor.
         */
        public MenuItem() {
            // With no border the palette drawing fills the whole item area.
            setBorder(null);
        }

        /**
         * Overrides the base size method.
         */
        @Override
        public Dimension getSize() {
            return size;
        }

        /**
         * Returns the preferred size.
         */
        @Override
        public Dimension getPreferredSize() {
            return size;
        }

        /**
         * Returns the minimum size.
         */
        @Override
        public Dimension getMinimumSize() {
            return size;
        }

        /**
         * Returns the maximum size this object desires.
         */
        @Override
        public Dimension getMaximumSize() {
            return size;
        }

        /**
         * Paints the item.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D graphics = (Graphics2D) g;
            // This uses the fixed size from the overrides, not the bounds the layout assigned.
            Dimension size = getSize();
            g.setColor(Color.black);
            g.fillRect(0, 0, size.width, size.height);
            palette.paint(graphics);
        }

        /**
         * Creates a tool tip for this item.
         */
        @Override
        public JToolTip createToolTip()
        {
            // Tool tips come from the palette, so they can describe the part under the cursor.
            return palette.createToolTip();
        }
    }

    /**
     * Sets the font to use for the text of each palette item.
     *
     * @param font The new font to use.
     */
    public void setFont(Font font) {
        palette.setFont(font);
    }
}
