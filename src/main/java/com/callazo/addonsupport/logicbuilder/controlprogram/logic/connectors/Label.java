package com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Receptacle;

import java.awt.Point;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

/**
 * A label is a logic item that connects to a receptacle or an open point and reads values from it
 * or writes values to it.
 */
public interface Label extends LogicItem
{
    @NotNull
    String getLabelName();

    /**
     * Returns the label, so calls to the setters can be chained.
     */
    @NotNull
    Label setLabelName(@NotNull String newName);

    /**
     * True makes the label read from the connected receptacle; false makes it write to it,
     * matching isInput.
     */
    @NotNull
    Label setInput(boolean isInput);

    /**
     *
     * @return <code>true</code> if this label is used for inputting values from the connected receptacle;
     * <code>false</code> if the label is used for outputting values to the connected receptacle.
     */
    boolean isInput();

    /**
     * Narrows the inherited bounds to never be null.
     */
    @Override
    @NotNull
    Rectangle getBounds();

    /**
     * Connects the label to an open point -- typically an open point on a wire, label, lap or input.
     *
     * @param atPoint the point to which this label should be connected
     * @return this label
     */
    @NotNull
    Label connect(@NotNull final Point atPoint);

    /**
     * Connects the label to an open receptacle -- typically an open input or output. 
     *
     * @param toReceptacle the receptacle to which this label should be connected
     * @return this label
     */
    @NotNull
    Label connect(@NotNull final Receptacle toReceptacle);
}
