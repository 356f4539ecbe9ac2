package com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock;

import java.awt.Image;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Type and palette image are never null.
 */
public interface MicroblockDefinition
{
    @NotNull
    MicroblockType getType();

    boolean isCustom();

    @NotNull
    Image getPaletteImage();

    /**
     * Gets the properties that appear in the Edit Order dialog for the microblock.
     *
     * @return A list of properties in the edit order dialog corresponding to this microblock.
     */
    @NotNull
    List<EditOrderProperty> getEditOrderProperties();

    /**
     * Tells whether microblocks of this definition appear on the property page.
     */
    boolean showsUpOnPropertyPage();
}
