/*
 * Read access to the items of a logic sheet or symbol: whole lists by kind or of everything, and
 * single lookups for microblocks and label groups. The single lookups are marked non-null and
 * declare checked exceptions for the case where nothing matches.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.LabelGroup;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.UnknownLabelGroupException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.UnknownMicroblockException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface LogicItemCollection {
    @NotNull
    List<Microblock> getAllMicroblocks();

    /**
     * Microblocks can be looked up two ways, by string identifier or by numeric id; both declare
     * UnknownMicroblockException.
     */
    @NotNull
    Microblock getMicroblock(@NotNull String identifier) throws UnknownMicroblockException;

    @NotNull
    Microblock getMicroblock(long id) throws UnknownMicroblockException;

    @NotNull
    List<Figure> getAllFigures();

    @NotNull
    List<Label> getAllLabels();

    /**
     * Label groups are found by name; a name with no group declares UnknownLabelGroupException.
     */
    @NotNull
    LabelGroup getLabelGroup(@NotNull String name) throws UnknownLabelGroupException;

    @NotNull
    List<Wire> getAllWires();

    /**
     * Returns items of every kind as the common LogicItem type; use getItemType to tell them
     * apart.
     */
    @NotNull
    List<LogicItem> getAllLogicItems();
}
