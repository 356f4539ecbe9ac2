/*
 * Presents a foundation LogicBlock as an add-on Symbol, building add-on wrappers for its
 * microblocks, figures, labels and wires each time they are asked for. Microblocks are found by
 * reference name in oldRefNameMap or by id in the block's logic list, and figures come from the
 * symbolFigures list through the FigureWrapperFactory. Position and bounds come from the smallest
 * rectangle around the block's logic list, and a move goes through a MoveEditor that the
 * ControlProgramContext creates. The microblock, figure, wire and combined item lists are new
 * unmodifiable lists, so callers cannot add to or remove from them.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Symbol;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.LabelGroup;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.UnknownLabelGroupException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.UnknownMicroblockException;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.MoveEditor;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the Symbol type.
 */
public class SymbolImpl implements Symbol {
    private final ControlProgramContext cpContext;
    private final LogicBlock logicBlock;
    /**
     * Maps each reference name to its foundation microblock. getAllMicroblocks and
     * getMicroblock(String) read only this map, while getMicroblock(long) searches the logic list
     * instead.
     */
    private final Map<String, Microblock> oldRefNameMap;
    /**
     * Figures that belong to this symbol; getAllFigures wraps each one.
     */
    private final List<Figure> symbolFigures;
    private MicroblockImplFactoryHelper microblockImplFactoryHelper;
    private FigureWrapperFactory figureCreationHelper;

    public SymbolImpl(ControlProgramContext cpContext,
                      LogicBlock logicBlock,
                      Map<String, Microblock> oldRefNameMap,
                      List<Figure> symbolFigures,
                      MicroblockImplFactoryHelper microblockImplFactoryHelper,
                      FigureWrapperFactory figureCreationHelper) {
        this.cpContext = cpContext;
        this.logicBlock = logicBlock;
        this.oldRefNameMap = oldRefNameMap;
        this.symbolFigures = symbolFigures;
        this.microblockImplFactoryHelper = microblockImplFactoryHelper;
        this.figureCreationHelper = figureCreationHelper;
    }

    @Override
    @NotNull
    public List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock> getAllMicroblocks() {
        // values() is a view of the map, so the result follows the map's iteration order and holds
        // one wrapper per entry.
        Collection<Microblock> microblockList = oldRefNameMap.values();
        List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock> resultList = new ArrayList<>(microblockList.size());
        for (Microblock mb : microblockList) {
            // A new MicroblockImpl is built on every call, so two calls return different wrapper
            // objects over the same foundation microblocks.
            resultList.add(new MicroblockImpl(cpContext,  mb, logicBlock, this.microblockImplFactoryHelper));
        }
        return Collections.unmodifiableList(resultList);
    }


    @Override
    @NotNull
    public com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock getMicroblock(@NotNull String referenceName) throws UnknownMicroblockException {
        // A missing name gives null here and is turned into UnknownMicroblockException, so this
        // method never returns null.
        Microblock mb = oldRefNameMap.get(referenceName);
        if (mb == null) {
            throw new UnknownMicroblockException("Cannot find microblock with reference name \"" + referenceName + "\"");
        }
        return new MicroblockImpl(cpContext, mb, logicBlock, this.microblockImplFactoryHelper);
    }

    @Override
    @NotNull
    public com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock getMicroblock(long id) throws UnknownMicroblockException {
        // Looks the id up in the whole logic list of this block, not only among the names held in
        // oldRefNameMap.
        Microblock mb = logicBlock.getLogicList().getMicroblock(id);
        if (mb == null) {
            throw new UnknownMicroblockException("Cannot find microblock with id \"" + id + "\"");
        }
        return new MicroblockImpl(cpContext, mb, logicBlock, this.microblockImplFactoryHelper);
    }

    @Override
    @NotNull
    public List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure> getAllFigures() {
        List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure> resultList = new ArrayList<>();
        for (Figure fig : symbolFigures) {
            // The factory picks the wrapper type for each foundation figure, so the list can hold
            // different Figure implementations.
            resultList.add(figureCreationHelper.createFigure(cpContext, fig, logicBlock));
        }
        return Collections.unmodifiableList(resultList);
    }


    @Override
    @NotNull
    public List<Label> getAllLabels() {
        // A new LabelHelper is made per call and handed the context and block, so no label state
        // is kept here.
        return new LabelHelper().getAllLabels(cpContext, logicBlock);
    }

    @Override
    @Nullable
    public LabelGroup getLabelGroup(@NotNull String name) throws UnknownLabelGroupException {
        // Unlike the other getters this may return null, as the @Nullable annotation allows.
        return new LabelHelper().getLabelGroup(cpContext, logicBlock, name);
    }

    @Override
    @NotNull
    public List<Wire> getAllWires() {
        List<com.callazo.logicbuilder.foundation.links.Wire> wires = logicBlock.getLogicList().getWires();
        List<Wire> resultList = new ArrayList<>(wires.size());
        for (com.callazo.logicbuilder.foundation.links.Wire wire : wires) {
            resultList.add(new WireImpl(wire, logicBlock, cpContext));
        }
        return Collections.unmodifiableList(resultList);
    }

    @Override
    @NotNull
    public Image generateImage(boolean transparentBackground) {
        // The image is drawn with the control program's default value set identifier.
        return new LogicImageGenerator().generateImage(logicBlock, cpContext.getDefaultValueSetIdentifier(), transparentBackground);
    }

    @Override
    @NotNull
    public List<LogicItem> getAllLogicItems() {
        // Items are added in a fixed order: figures, then labels, microblocks and wires. Each
        // getter builds new wrappers, so this call rebuilds all of them.
        List<LogicItem> resultList = new ArrayList<>();
        resultList.addAll(getAllFigures());
        resultList.addAll(getAllLabels());
        resultList.addAll(getAllMicroblocks());
        resultList.addAll(getAllWires());

        return Collections.unmodifiableList(resultList);
    }

    @Override
    public boolean setCoordinates(Point coords) {
        // The current top-left corner of the bounding rectangle is the move's start point. The
        // editor works on a list instance that wraps this block's logic list, checked against the
        // control program's own top-level logic list, and the boolean from setFinalLocation is
        // passed back to the caller.
        Point startLocation = getCoordinates();
        MoveEditor moveEditor = cpContext.createMoveEditor(new LogicListInstance(logicBlock.getLogicList()), cpContext.getControlProgram().getLogicBlock().getLogicList());
        moveEditor.setStartingLocation(startLocation);
        return moveEditor.setFinalLocation(coords, true);
    }

    @Override
    public Point getCoordinates() {
        // Same rectangle as getBounds with the same false argument, reduced to its top-left
        // corner.
        return logicBlock.getLogicList().calculateSmallestRectangle(false).getLocation();
    }

    @Override
    public Rectangle getBounds() {
        return logicBlock.getLogicList().calculateSmallestRectangle(false);
    }

    @Override
    public boolean equals(Object that) {
        // Reflection equality compares every field, including the map, the figure list and the
        // helper objects.
        return EqualsBuilder.reflectionEquals(this, that);
    }
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
