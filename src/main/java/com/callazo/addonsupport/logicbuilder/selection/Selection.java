package com.callazo.addonsupport.logicbuilder.selection;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Represents a selection of anything within a Control Program.
 */
public interface Selection
{
    /**
     * <p>
     * Gets the microblocks that are selected.
     *
     * @return the set of all microblocks that are selected. May be an empty
     *         list but will not be <code>null</code>.
     */
    @NotNull
    List<Microblock> getMicroblocks();

    /**
     * <p>
     * Gets the figures that are selected.
     *
     * @return the set of all figures that are selected. May be an empty
     *         list but will not be <code>null</code>.
     */
    @NotNull
    List<Figure> getFigures();

    /**
     * <p>
     * Gets the labels that are selected.
     *
     * @return the set of all labels that are selected. May be an empty
     *         list but will not be <code>null</code>.
     */
    @NotNull
    List<Label> getLabels();

    /**
     * <p>
     * Gets the wires that are selected.
     *
     * @return the set of all wires that are selected. May be an empty
     *         list but will not be <code>null</code>.
     */
    @NotNull
    List<Wire> getWires();

    /**
     * Checks if this {@link Selection} is empty, i.e. if the following conditions are all met:
     * <ol>
     *     <li>no microblocks are selected</li>
     *     <li>no figures are selected</li>
     *     <li>no labels are selected</li>
     *     <li>no wires are selected</li>
     * </ol>
     *
     * @return <code>true</code> if this {@link Selection} is empty.
     */
    boolean isEmpty();

    /**
     * <p>
     * Gets all the logic items that are selected.
     *
     * @return the set of all the logic items of any kind rendered by a logic item figure.
     *         May be an empty list but will not be <code>null</code>.
     */
    @NotNull
    List<LogicItem> getAllLogicItems();


}
