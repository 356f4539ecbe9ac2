package com.callazo.logicbuilder.userinterface.graphical.palette.generic;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * A popup menu that displays a set of palettes that can be viewed through a popup menu.
 */

public class PalettePopupMenu implements InternationalizationObserver {
    /**
     * The Java popup menu object that is being used for this implementation.
     */
    private JPopupMenu popup = null;
    /**
     * The listing of available sections that can be visible. This is just a listing of everything
     * that is available, regardless of the current visibility status.
     */
    private List<PaletteSection> availableSections = new ArrayList< >();
    /**
     * The largest sized section in the array.
     */
    private Dimension largestSizedSection = new Dimension();
    /**
     * The interface through which palette section selection interaction is handled.
     *
     * @see PaletteSectionSelectionInteraction
     */
    private PaletteSectionSelectionInteraction paletteSectionSelectionInteraction;
    /**
     * The palette item selection interface. Used by this class to pass on selection interaction
     * from the palette item implementations.
     */
    private Palette.ItemSelectionInteraction itemSelectionInteraction;
    /**
     * The application language information.
     */
    private LanguageInfo applicationLanguageInfo;
    /**
     * The size of the separator between a section item.
     */
    public static final int SECTION_SEPARATOR_SIZE = 3;

    /**
     * Constructor.
     *
     * @param paletteSectionSelectionInteraction The section selection interaction.
     * @param itemSelectionInteraction           The item selection interaction.
     * @param applicationLanguageInfo            The internationalization information.
     */
    public PalettePopupMenu(PaletteSectionSelectionInteraction paletteSectionSelectionInteraction, Palette.ItemSelectionInteraction itemSelectionInteraction, LanguageInfo applicationLanguageInfo) {
        this.paletteSectionSelectionInteraction = paletteSectionSelectionInteraction;
        this.itemSelectionInteraction = itemSelectionInteraction;
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    /**
     * Adds a new palette section that is initialized and ready to use.
     *
     * @param paletteSection The palette section to add in.
     */
    public void addInitializedSection(PaletteSection paletteSection) {
        availableSections.add(paletteSection);
        // The size is recomputed on every add, so largestSizedSection always covers every section
        // added so far, visible or not.
        calculateSize();
    }

    /**
     * Based on the given available sections, calculate the size of a single palette as the
     * largest width and height of all sections.
     */
    private void calculateSize() {
        int width = 0;
        int height = 0;

        // Walk through all of the palette sections and find the largest size.
        for (PaletteSection section : availableSections) {
            Dimension sectionSize = section.getSize();
            // Width and height are maxed independently, so the result can be wider than one
            // section and taller than another; a 40x10 and a 20x30 section give 40x30.
            width = Math.max(sectionSize.width, width);
            height = Math.max(sectionSize.height, height);
        }

        // Set this size.
        largestSizedSection.setSize(width, height);
    }

    /**
     * Displays this popup relative to the given component.
     *
     * @param parent             The component the popup is shown on.
     * @param currentPaletteItem The currently selected palette item.
     */
    public void displayPopup(JComponent parent, PaletteItem currentPaletteItem) {
        // The popup is built lazily on first display; until then rebuild calls do nothing, and the
        // first build picks up the current sections and language.
        if (popup == null) {
            buildPopup();
        }

        // Calculate an appropriate display position that centers this on the button displayed.
        int halfWidth = largestSizedSection.width * (availableSections.size() / 2);
        popup.show(parent, - halfWidth, 0);
    }

    /**
     * Does the initial building of the popup.
     */
    private void buildPopup() {
        popup = new JPopupMenu();
        // A heavyweight popup is requested here, rather than Swing's lightweight default.
        popup.setLightWeightPopupEnabled(false);
        // Sections are laid out side by side horizontally.
        popup.setLayout(new BoxLayout(popup, BoxLayout.X_AXIS));
        popup.setBackground(Color.black);
        rebuildSectionMenuItems();
    }

    /**
     * Rebuilds the section menu items that are used by this popup menu
     */
    private void rebuildSectionMenuItems()
    {
        if (popup == null) {
            return;
        }

        // Everything is cleared first so repeated rebuilds do not duplicate items.
        popup.removeAll();
        // A leading spacer plus one after each visible item puts a gap on both outer edges and
        // between every pair of sections.
        popup.add(Box.createRigidArea(new Dimension(SECTION_SEPARATOR_SIZE, SECTION_SEPARATOR_SIZE)));

        for (PaletteSection section : availableSections) {
            // Hidden sections get no menu item, but they still count toward the size and the
            // display offset.
            if (section.isVisible()) {
                PalettePopupMenuItem menuItem = new PalettePopupMenuItem(section, paletteSectionSelectionInteraction, itemSelectionInteraction);
                // Every item gets the same largest size, so all sections appear equally wide and
                // tall.
                menuItem.setSize(largestSizedSection);
                menuItem.setFont(applicationLanguageInfo.getFont());
                popup.add(menuItem.getMenuItem());
                popup.add(Box.createRigidArea(new Dimension(SECTION_SEPARATOR_SIZE, SECTION_SEPARATOR_SIZE)));
            }
        }
    }

    /**
     * Rebuilds the menu items according to the current visibility of the sections.
     */
    public void resetVisibleSections() {
        // Callers should invoke this after changing a section's visibility; it has no effect
        // before the popup has first been shown.
        rebuildSectionMenuItems();
    }

    /**
     * Updates the InternationalizationObserver implementation with the new language info.
     *
     * @param languageInfo the new language info
     */
    @Override
    public void languageInfoChanged(LanguageInfo languageInfo) {
        applicationLanguageInfo = languageInfo;
        // Items are recreated so the new font reaches every palette.
        rebuildSectionMenuItems();
    }
}
