/*
 * Reads and replaces the edit order of a control program as a whole list of Microblock objects.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EditOrderEditor {
    @NotNull
    List<Microblock> getEditOrder();

    /**
     * Takes the full list; no call here moves a single block.
     */
    void setEditOrder(@NotNull List<Microblock> microblocks);
}
