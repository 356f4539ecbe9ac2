package com.callazo.logicbuilder.userinterface.graphical.palette.generic;

/**
 * Defines the interface for when another section was selected.
 */
public interface PaletteSectionSelectionInteraction {
    /**
     * The new current palette section was selected.
     * @param currentPaletteSection The new current palette section.
     */
	void setCurrentPaletteSection(PaletteSection currentPaletteSection);
}
