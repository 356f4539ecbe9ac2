/*
 * Decorates the Logic of a custom microblock's inner block. Every method forwards to the delegate
 * and returns its result unchanged. appendSymbol, appendMicroblock and appendCustomMicroblock are
 * the only methods that then ask the shape service to recompute the outer multiblock's
 * receptacles, so its inputs and outputs follow its contents. Labels, figures, text, images and
 * wires are appended with no refresh, and queries never refresh. All five fields are final and set
 * once in the constructor.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.ProtocolMapper;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Symbol;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.ConnectionType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.LabelGroup;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.UnknownLabelGroupException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.GeometricFigure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.ImageFigure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.TextFigure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.UnknownMicroblockException;
import com.callazo.addonsupport.logicbuilder.selection.Selection;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Delegates to the inner logic and refreshes the multiblock's receptacles when blocks are added
public class MultiblockLogic implements Logic {
    /**
     * Receives every read and edit; this class holds no contents of its own.
     */
    private final Logic delegateLogic;
    private final Multiblock multiblock;
    private final MultiblockShapeService multiblockShapeService;
    /**
     * Passed to each refresh; the factory helper supplies the control program here.
     */
    private final Modifiable modifiable;

    /**
     * Value set used when recomputing receptacles, fixed at construction.
     */
    private final ValueSetIdentifier valueSetIdentifier;

    public MultiblockLogic(Multiblock multiblock, Logic delegateLogic, MultiblockShapeService multiblockShapeService, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
        this.multiblock = multiblock;
        this.delegateLogic = delegateLogic;
        this.multiblockShapeService = multiblockShapeService;
        this.modifiable = modifiable;
        this.valueSetIdentifier = valueSetIdentifier;
    }

    @NotNull
    @Override
    public List<String> getMicroblockTypesAllowed() {
        return delegateLogic.getMicroblockTypesAllowed();
    }

    @NotNull
    @Override
    public Symbol appendSymbol(@NotNull File file) {
        // The refresh runs after the delegate returns, so it sees the new symbol; if the delegate
        // throws, no refresh happens.
        Symbol symbol = delegateLogic.appendSymbol(file);
        updateReceptacles();
        return symbol;
    }

    @NotNull
    @Override
    public Label appendLabel(String s) {
        // Labels do not change the receptacles here, so no refresh follows.
        return delegateLogic.appendLabel(s);
    }

    @NotNull
    @Override
    public GeometricFigure appendArc(int radius, int startAngleDeg, int endAngleDeg) {
        // Figures are drawing-only at this level and skip the refresh, as do the other shape
        // appends below.
        return delegateLogic.appendArc(radius, startAngleDeg, endAngleDeg);
    }

    @NotNull
    @Override
    public GeometricFigure appendRectangle(int width, int height) {
        return delegateLogic.appendRectangle(width, height);
    }

    @NotNull
    @Override
    public GeometricFigure appendEllipse(int width, int height) {
        return delegateLogic.appendEllipse(width, height);
    }

    @NotNull
    @Override
    public GeometricFigure appendLine(List<Point> points) {
        return delegateLogic.appendLine(points);
    }

    @NotNull
    @Override
    public GeometricFigure appendPolygon(List<Point> points) {
        return delegateLogic.appendPolygon(points);
    }

    @NotNull
    @Override
    public Microblock appendMicroblock(@NotNull String type) {
        // Same append-then-refresh order as appendSymbol; the type string is passed through
        // unchanged.
        Microblock microblock = delegateLogic.appendMicroblock(type);
        updateReceptacles();
        return microblock;
    }

    @NotNull
    @Override
    public com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock appendCustomMicroblock() {
        // A nested custom block also triggers a refresh of this outer multiblock.
        com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock microblock = delegateLogic.appendCustomMicroblock();
        updateReceptacles();
        return microblock;
    }

    @NotNull
    @Override
    public TextFigure appendText() {
        return delegateLogic.appendText();
    }

    @NotNull
    @Override
    public ImageFigure appendImage(String name, InputStream inputStream) {
        return delegateLogic.appendImage(name, inputStream);
    }

    @NotNull
    @Override
    public Wire appendWire(ConnectionType connectionType) {
        // Wires are appended without a refresh; refreshCustomMicroblock on the outer
        // MicroblockImpl runs the same recomputation on demand.
        return delegateLogic.appendWire(connectionType);
    }

    @Override
    public @Nullable ProtocolMapper getProtocolMapper(@NotNull String... protocolAndOption) {
        // The mapper comes from the inner logic, not from the outer multiblock.
        return delegateLogic.getProtocolMapper(protocolAndOption);
    }

    @Override
    public @NotNull Selection getCurrentSelection() {
        return delegateLogic.getCurrentSelection();
    }

    @Override
    public @NotNull Image generateImage(boolean transparentBackground) {
        return delegateLogic.generateImage(transparentBackground);
    }

    @Override
    public @NotNull List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock> getAllMicroblocks() {
        // Queries pass straight through and never trigger a refresh.
        return delegateLogic.getAllMicroblocks();
    }

    @Override
    public @NotNull com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock getMicroblock(@NotNull String referenceName) throws UnknownMicroblockException {
        return delegateLogic.getMicroblock(referenceName);
    }

    @Override
    public @NotNull com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock getMicroblock(long id) throws UnknownMicroblockException {
        return delegateLogic.getMicroblock(id);
    }

    @Override
    public @NotNull List<Figure> getAllFigures() {
        return delegateLogic.getAllFigures();
    }

    @Override
    public @NotNull List<Label> getAllLabels() {
        return delegateLogic.getAllLabels();
    }

    @Override
    public @NotNull LabelGroup getLabelGroup(@NotNull String name) throws UnknownLabelGroupException {
        return delegateLogic.getLabelGroup(name);
    }

    @Override
    public @NotNull List<Wire> getAllWires() {
        return delegateLogic.getAllWires();
    }

    @Override
    public @NotNull List<LogicItem> getAllLogicItems() {
        return delegateLogic.getAllLogicItems();
    }



    private void updateReceptacles() {
        // Recomputes from the multiblock's current inner logic list; it matches the call made by
        // MicroblockImplFactoryHelper.updateMultiblockReceptacles.
        multiblockShapeService.refreshReceptacles(multiblock, multiblock.getLogicBlock().getLogicList(), modifiable, valueSetIdentifier);
    }



    // toString, hashCode, and equals methods

    @Override
    public boolean equals(Object that) {
        // Reflection compares all five fields, including the delegate and the service.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        // Reflection hashing over the same five fields keeps this consistent with equals.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
