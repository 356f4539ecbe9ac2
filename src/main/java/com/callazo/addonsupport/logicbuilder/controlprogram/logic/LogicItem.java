/*
 * Any item on a logic sheet: placeable, with a reference name and a LogicItemType kind, and
 * deletable.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

import org.jetbrains.annotations.NotNull;

public interface LogicItem extends Placeable {
    @NotNull
    String getReferenceName();

    @NotNull
    LogicItemType getItemType();

    void delete();
}
