package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

import java.awt.Image;

import org.jetbrains.annotations.NotNull;

/**
 * A placeable collection of logic items.
 */
public interface Symbol extends LogicItemCollection, Placeable {

    /**
     * Generates an image of this symbol instance.
     *
     * @param monochrome `true` to generate the image in monochrome (only black/white).
     * @return the symbol's image
     */
    @NotNull
    Image generateImage(boolean monochrome);
}
