/*
 * A logic item that is a figure, reporting its kind through a non-null FigureType.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;

import org.jetbrains.annotations.NotNull;

public interface Figure extends LogicItem
{
    @NotNull FigureType getType();
}
