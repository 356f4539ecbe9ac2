/*
 * Adapts a foundation LogicBlock to the add-on Logic API. The read methods wrap the block's
 * microblocks, figures, labels and wires in new wrapper objects on each call. The microblock,
 * label, wire, text, image and symbol append methods first check that the control program is
 * editable. They then get an editor from the ControlProgramContext and place the new item at the
 * point from determineAppendPoint, just below the existing content. The edit order is read from,
 * and written back into, the block's own edit-order list after an EditOrderValidator accepts it.
 * Every wrapper built here shares the context and block given to the constructor.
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
import com.callazo.addonsupport.logicbuilder.impl.selection.SelectionImplFactory;
import com.callazo.addonsupport.logicbuilder.selection.Selection;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogicImpl implements Logic {
    private final ControlProgramContext cpContext;
    private final LogicBlock logicBlock;
    private final LogicImplFactoryHelper logicImplFactoryHelper;
    private final EditOrderValidatorFactory editOrderValidatorFactory;
    private SelectionImplFactory selectionImplFactory;
    private FigureWrapperFactory figureWrapperFactory;
    /**
     * Set once in the constructor from the context. It decides which microblock definitions
     * getMicroblockTypesAllowed lists and which definitions appendMicroblock(String) resolves.
     */
    private boolean logicBlockForCustomMicroblock;

    public LogicImpl(ControlProgramContext cpContext, LogicBlock logicBlock, LogicImplFactoryHelper logicImplFactoryHelper,
                     EditOrderValidatorFactory editOrderValidatorFactory, SelectionImplFactory selectionImplFactory,
                     FigureWrapperFactory figureWrapperFactory) {
        this.cpContext = cpContext;
        this.logicBlock = logicBlock;
        this.logicImplFactoryHelper = logicImplFactoryHelper;
        this.editOrderValidatorFactory = editOrderValidatorFactory;
        this.selectionImplFactory = selectionImplFactory;
        this.figureWrapperFactory = figureWrapperFactory;
        // Computed only at construction and never re-read, so this instance keeps the value the
        // block had when it was wrapped.
        logicBlockForCustomMicroblock = cpContext.isCustomLogicBlock(logicBlock);
    }

    public ControlProgramContext getContext() {
        return cpContext;
    }

    /**
     * Reflection compares every field, including the context, block and both factories, so two
     * instances are equal only when all of these are equal. hashCode below uses the same
     * reflection, which keeps the two consistent.
     */
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

    @Override
    @NotNull
    public List<Microblock> getAllMicroblocks() {
        // Each call builds new MicroblockImpl wrappers over the block's current microblocks. The
        // result is unmodifiable and is not updated when the block changes later.
        List<com.callazo.logicbuilder.foundation.microblock.Microblock> microblockList = logicBlock.getLogicList().getMicroblocks();
        List<Microblock> resultList = new ArrayList<Microblock>(microblockList.size());
        for (com.callazo.logicbuilder.foundation.microblock.Microblock mb : microblockList) {
            resultList.add(logicImplFactoryHelper.createMicroblockImpl(cpContext, mb, logicBlock));
        }
        return Collections.unmodifiableList(resultList);
    }

    @Override
    @NotNull
    public Microblock getMicroblock(@NotNull String referenceName) throws UnknownMicroblockException{
        // A missing reference name comes back as null from the logic list and is turned into the
        // checked UnknownMicroblockException, so the method never returns null.
        com.callazo.logicbuilder.foundation.microblock.Microblock mb = logicBlock.getLogicList().getMicroblock(referenceName);
        if (mb == null) {
            throw new UnknownMicroblockException("Cannot find microblock with reference name \"" + referenceName + "\"");
        }
        return logicImplFactoryHelper.createMicroblockImpl(cpContext, mb, logicBlock);
    }

    @Override
    @NotNull
    public Microblock getMicroblock(long id) throws UnknownMicroblockException {
        com.callazo.logicbuilder.foundation.microblock.Microblock mb = logicBlock.getLogicList().getMicroblock(id);
        if (mb == null) {
            throw new UnknownMicroblockException("Cannot find microblock with id \"" + id + "\"");
        }
        return logicImplFactoryHelper.createMicroblockImpl(cpContext, mb, logicBlock);
    }

    @Override
    @NotNull
    public List<Figure> getAllFigures() {
        List<com.callazo.logicbuilder.foundation.figures.Figure> figureList = logicBlock.getLogicList().getFigures();
        List<Figure> resultList = new ArrayList<Figure>();
        for (com.callazo.logicbuilder.foundation.figures.Figure fig : figureList) {
            // The figure wrapper factory chosen at construction does the wrapping, so the wrapper
            // types returned depend on that factory.
            resultList.add(figureWrapperFactory.createFigure(cpContext, fig, logicBlock));
        }
        return Collections.unmodifiableList(resultList);
    }

    @Override
    @NotNull
    public List<Label> getAllLabels() {
        // A new LabelHelper is made per call; labels and label groups are looked up from the block
        // each time, not cached.
        return new LabelHelper().getAllLabels(cpContext, logicBlock);
    }

    @Override
    @NotNull
    public LabelGroup getLabelGroup(@NotNull String name) throws UnknownLabelGroupException {
        return new LabelHelper().getLabelGroup(cpContext, logicBlock, name);
    }

    @Override
    @NotNull
    public List<Wire> getAllWires() {
        List<com.callazo.logicbuilder.foundation.links.Wire> wires = logicBlock.getLogicList().getWires();
        List<Wire> resultList = new ArrayList<Wire>(wires.size());
        for (com.callazo.logicbuilder.foundation.links.Wire wire : wires) {
            resultList.add(logicImplFactoryHelper.createWireImpl(wire, logicBlock, cpContext));
        }
        return Collections.unmodifiableList(resultList);
    }

    @Override
    @NotNull
    public List<LogicItem> getAllLogicItems() {
        // Items are concatenated in a fixed order: figures, then labels, then microblocks, then
        // wires. Each group is a fresh set of wrappers from the matching getter.
        List<LogicItem> resultList = new ArrayList<LogicItem>();
        resultList.addAll(getAllFigures());
        resultList.addAll(getAllLabels());
        resultList.addAll(getAllMicroblocks());
        resultList.addAll(getAllWires());
        return Collections.unmodifiableList(resultList);
    }

    @Override
    @NotNull
    public Symbol appendSymbol(@NotNull File symbolFile) {
        cpContext.verifyControlProgramIsEditable();
        // The symbol file is read into a separate ControlProgram, and its microblocks are recorded
        // by reference name before anything is appended. The map therefore holds the names as read
        // from the file.
        ControlProgram symbolControlProgram = cpContext.readSymbol(symbolFile);
        Map<String, com.callazo.logicbuilder.foundation.microblock.Microblock> oldRefNameMap =
                recordSymbolReferenceNames(symbolControlProgram);
        List<com.callazo.logicbuilder.foundation.figures.Figure> symbolFigures = symbolControlProgram.getLogicBlock().getLogicList().getFigures();
        // The SymbolImpl is built over the symbol's own logic block and figure list, and it is
        // built before the append into this block takes place.
        SymbolImpl symbolLogic = logicImplFactoryHelper.createSymbolImpl(cpContext, symbolControlProgram.getLogicBlock(), oldRefNameMap, symbolFigures);
        // The append point is computed at this moment, so the symbol lands below whatever the
        // block contained before this call.
        cpContext.appendSymbol(logicBlock, symbolControlProgram, determineAppendPoint());
        return symbolLogic;
    }

    @NotNull
    private Map<String, com.callazo.logicbuilder.foundation.microblock.Microblock> recordSymbolReferenceNames(ControlProgram controlProgram) {
        Map<String, com.callazo.logicbuilder.foundation.microblock.Microblock> oldRefNameMap =
                new HashMap<String, com.callazo.logicbuilder.foundation.microblock.Microblock>();
        for (com.callazo.logicbuilder.foundation.microblock.Microblock mb : controlProgram.getLogicBlock().getLogicList().getMicroblocks()) {
            // Keys are reference names, so if two microblocks share a name, the one iterated later
            // replaces the earlier one in the map.
            oldRefNameMap.put(mb.getReferenceName(), mb);
        }
        return oldRefNameMap;
    }

    @Override
    @NotNull
    public List<String> getMicroblockTypesAllowed() {
        MicroblockDefinitionToTypeTranslator translator = cpContext.getMicroblockDefinitionToTypeTranslator();
        // The definitions are filtered by the custom-microblock flag, and each definition name is
        // translated to the type string the translator uses. Unlike the other getters, the
        // returned list is a plain modifiable ArrayList.
        List<MicroblockDefinition> mbDefs = cpContext.getAllMicroblockDefinitions(logicBlockForCustomMicroblock);
        List<String> types = new ArrayList<String>();
        for (MicroblockDefinition mbDef : mbDefs) {
            types.add(translator.getTypeFromDefinition(mbDef.getDefinitionName()));
        }
        return types;
    }

    @Override
    @NotNull
    public Microblock appendMicroblock(@NotNull String type) {
        cpContext.verifyControlProgramIsEditable();
        // The same translator and custom flag are used here as in getMicroblockTypesAllowed. An
        // unknown type yields a null definition, which is reported as an IllegalArgumentException.
        MicroblockDefinition definition =
                cpContext.getMicroblockDefinitionToTypeTranslator().getDefinitionFromType(type, logicBlockForCustomMicroblock);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown or unsupported microblock type: " + type);
        }
        return appendMicroblock(definition);
    }

    @Override
    @NotNull
    public Microblock appendCustomMicroblock() {
        cpContext.verifyControlProgramIsEditable();
        // A new multiblock definition is instantiated from the program's librarian on each call. A
        // null result means no custom definition could be made.
        MicroblockDefinition definition = cpContext.getControlProgram().getLibrarian().instantiateNewMultiblockDefinition(null);
        if (definition == null) {
            throw new IllegalArgumentException("Unable to find the microblock type for a custom microblock");
        }
        return appendMicroblock(definition);
    }

    @NotNull
    private Microblock appendMicroblock(MicroblockDefinition definition) {
        // Both public append variants end here after their own editable check. A null editor or a
        // null placed microblock is turned into a RuntimeException, so the method never returns
        // null.
        AddMicroblockEditor addEditor = cpContext.createAddMicroblockEditor(definition, logicBlock);
        if (addEditor == null) {
            throw new RuntimeException("Failed to create an editor for adding a " + definition + " microblock");
        }
        Point point = determineAppendPoint();
        // The same append point is used both as the editor's way point and as the placement
        // location.
        addEditor.setWayPoint(point);
        com.callazo.logicbuilder.foundation.microblock.Microblock microblock
                = addEditor.addMicroblockAtLocation(point);
        if (microblock == null) {
            throw new RuntimeException("Failed to add new microblock at " + point);
        }
        // This builds the wrapper directly with the helper's MicroblockImplFactoryHelper, which
        // gives the same result as logicImplFactoryHelper.createMicroblockImpl.
        return new MicroblockImpl(cpContext, microblock, logicBlock, logicImplFactoryHelper.getMicroblockImplFactoryHelper());
    }

    @Override
    @NotNull
    public Label appendLabel(String name) {
        cpContext.verifyControlProgramIsEditable();
        // The "input" label definition is used whatever name is passed. The name is only applied
        // as the display name after the label has been placed.
        LabelDefinition definition = cpContext.getLabelDefinition("input");
        if (definition == null) {
            throw new IllegalArgumentException("Unknown Label type: input");
        }
        AddLabelEditor editor = cpContext.createAddLabelEditor(definition, logicBlock);
        if (editor == null) {
            throw new RuntimeException("Failed to create an editor for adding a " + definition + " label");
        }
        Point point = determineAppendPoint();
        com.callazo.logicbuilder.foundation.links.Label label = editor.setFinalLocation(point, true);
        if (label == null) {
            throw new RuntimeException("Failed to add new label at " + point);
        }
        // The display name is set on the placed label itself, after placement has succeeded.
        label.setDisplayName(name);
        return new LabelImpl(cpContext, logicBlock, label);
    }

    @Override
    @NotNull
    public Wire appendWire(ConnectionType wireType) {
        cpContext.verifyControlProgramIsEditable();
        WireDefinition definition = cpContext.getWireDefinition();
        if (definition == null) {
            throw new IllegalArgumentException("Unknown type: wire");
        }
        AddWireEditor editor = cpContext.createAddWireEditor(definition, logicBlock);
        if (editor == null) {
            throw new RuntimeException("Failed to create an editor for adding a " + definition);
        }
        Point startPoint = determineAppendPoint();
        // The wire is a horizontal segment 40 units long from the append point. For example, in an
        // empty block the start is (8,8) and the end is (48,8).
        Point endPoint = new Point(startPoint.x + 40, startPoint.y);
        // Only ConnectionType.Analog gives an analog wire. Any other value, including null, falls
        // into the binary branch.
        if (ConnectionType.Analog == wireType) {
            editor.initializeType(Type.ANALOG);
        } else {
            editor.initializeType(Type.BINARY);
        }
        // Two joints are added in order, start then end, before requestToStopEditing commits the
        // wire. A null result from that call is reported as a failure at the start point.
        editor.addJoint(startPoint, false);
        editor.addJoint(endPoint, false);
        com.callazo.logicbuilder.foundation.links.Wire wire = editor.requestToStopEditing();
        if (wire == null) {
            throw new RuntimeException("Failed to add new wire at " + startPoint);
        }
        return new WireImpl(wire, logicBlock, cpContext);
    }

    @Override
    @NotNull
    public GeometricFigure appendArc(int radius, int startAngleDeg, int endAngleDeg) {
        // The geometric figure appends each delegate to a new GeometricFigureBuilderImpl over this
        // block and context. This class makes no editable check of its own for them.
        return new GeometricFigureBuilderImpl(cpContext, logicBlock).createArc(radius, startAngleDeg, endAngleDeg);
    }                   

    @Override
    @NotNull
    public GeometricFigure appendRectangle(int width, int height) {

        return new GeometricFigureBuilderImpl(cpContext, logicBlock).createRectangle(width, height);
    }

    @Override
    @NotNull
    public GeometricFigure appendEllipse(int width, int height) {
        return new GeometricFigureBuilderImpl(cpContext, logicBlock).createEllipse(width, height);
    }

    @Override
    @NotNull
    public GeometricFigure appendLine(List<Point> points) {
        return new GeometricFigureBuilderImpl(cpContext, logicBlock).createLine(points);
    }

    @Override
    @NotNull
    public GeometricFigure appendPolygon(List<Point> points) {
        return new GeometricFigureBuilderImpl(cpContext, logicBlock).createPolygon(points);
    }

    @Override
    @NotNull
    public TextFigure appendText() {
        cpContext.verifyControlProgramIsEditable();
        // The text definition is not null-checked here. It goes straight to editor creation, and
        // only a null editor is reported.
        TextFigureDefinition definition = cpContext.getTextFigureDefinition();
        AddTextEditor editor = cpContext.createAddTextEditor(definition, logicBlock);
        if (editor == null) {
            throw new RuntimeException("Failed to create an editor for adding a " + definition + " text figure");
        }
        Point point = determineAppendPoint();
        // A null text figure means the editor could not place it, and this becomes a
        // RuntimeException carrying the attempted point.
        com.callazo.logicbuilder.foundation.figures.TextFigure textFigure = editor.createText(point, true);
        if (textFigure == null) {
            throw new RuntimeException("Failed to add new text figure at " + point);
        }
        return new TextFigureImpl(cpContext, textFigure, logicBlock);
    }

    private Point determineAppendPoint() {
        // An empty block puts new items at (8,8). Otherwise the smallest rectangle around the
        // existing content is used: the new item is left-aligned with it and sits 8 units below
        // its bottom edge. For example, a rectangle at x=20, y=10 with height 50 gives (20,68).
        // The double-to-int casts truncate.
        if (logicBlock.getLogicList().isEmpty()) {
            return new Point(8, 8);
        }
        Rectangle rectangle = logicBlock.getLogicList().calculateSmallestRectangle(false);
        return new Point((int) rectangle.getMinX(), (int) rectangle.getMaxY() + 8);
    }

    @Override
    @Nullable
    public ProtocolMapper getProtocolMapper(@NotNull String... protocolAndOption) {
        // Fewer than two arguments gives null. The first argument is compared case-sensitively,
        // only "lon" is recognised, and the second argument is passed through as the option.
        if (protocolAndOption.length < 2) {
            return null;
        }
        if (protocolAndOption[0].equals("lon")) {
            return LonControlProgramProtocolMapperImpl.createProtocolMapper(cpContext, logicImplFactoryHelper.getMicroblockImplFactoryHelper(), protocolAndOption[1]);
        }
        return null;
    }

    @NotNull
    public List<Microblock> getEditOrder() {
        // Each microblock in the block's current edit order is wrapped afresh, in the same order.
        return logicImplFactoryHelper.createMicroblockImpl(cpContext, logicBlock.getEditOrder(), logicBlock);
    }

    public void setEditOrder(@NotNull List<Microblock> microblocksInEditOrder) {
        // The block's own edit-order list is mutated in place rather than replaced. Validation
        // runs before the clear, so that list is only rewritten after validateEditOrder returns.
        @NotNull List<com.callazo.logicbuilder.foundation.microblock.Microblock> originalEditOrder = logicBlock.getEditOrder();
        @NotNull List<com.callazo.logicbuilder.foundation.microblock.Microblock> microblocks = getValidatedEditOrder(microblocksInEditOrder, originalEditOrder);
        originalEditOrder.clear();
        originalEditOrder.addAll(microblocks);
    }

    @NotNull
    private List<com.callazo.logicbuilder.foundation.microblock.Microblock> getValidatedEditOrder(@NotNull List<Microblock> microblocksInEditOrder, @NotNull List<com.callazo.logicbuilder.foundation.microblock.Microblock> originalEditOrder) {
        // Each element is cast to MicroblockImpl and unwrapped to its foundation source. Any other
        // Microblock implementation in the list causes a ClassCastException before validation
        // starts.
        List<com.callazo.logicbuilder.foundation.microblock.Microblock> newEditOrderInNativeMicroblockForm =
                microblocksInEditOrder.stream().map(microblock -> {
                    return ((MicroblockImpl) microblock).getSource();
                }).collect(Collectors.toList());
        // The validator is built from the current order, so the proposed order is checked against
        // what the block holds now.
        EditOrderValidator editOrderValidator = editOrderValidatorFactory.create(originalEditOrder);
        editOrderValidator.validateEditOrder(newEditOrderInNativeMicroblockForm);
        return newEditOrderInNativeMicroblockForm;
    }

    @Override
    @NotNull
    public Image generateImage(boolean transparentBackground) {
        // The image is rendered with the context's default value set identifier. The flag chooses
        // whether the background is transparent.
        return new LogicImageGenerator().generateImage(logicBlock, cpContext.getDefaultValueSetIdentifier(), transparentBackground);
    }

    @Override
    @NotNull
    public Selection getCurrentSelection() {
        // A new Selection wrapper is built per call from the block's selection lord, so it
        // reflects the selection as it is at that moment.
        return selectionImplFactory.create(logicBlock.getSelectionLord(), logicBlock, cpContext);
    }


    @Override
    @NotNull
    public ImageFigure appendImage(String name, InputStream inputStream) {
        cpContext.verifyControlProgramIsEditable();
        Definition definition = cpContext.getFigureDefinition("image");
        if (definition == null) {
            throw new IllegalArgumentException("Unknown Label type: image");
        }
        AddImageEditor editor = cpContext.createAddImageEditor(definition, logicBlock);
        if (editor == null) {
            throw new RuntimeException("Failed to create an editor for adding a " + definition);
        }
        Point point = determineAppendPoint();
        BufferedImage bufferedImage;
        try {
            // ImageIO.read leaves the stream open, so the caller keeps ownership of it. It returns
            // null when no registered reader can decode the data, and that case is reported with
            // the same message as an IOException.
            bufferedImage = ImageIO.read(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to read imageFile: " + name);
        }
        if (bufferedImage == null) {
            throw new RuntimeException("Failed to read imageFile: " + name);
        }
        editor.setImage(bufferedImage, name);
        com.callazo.logicbuilder.foundation.figures.ImageFigure imageFigure = editor.createImage(point, true);
        if (imageFigure == null) {
            throw new RuntimeException("Failed to add new label at " + point);
        }
        // The figure is resized to 40 by 40 after creation, whatever the pixel dimensions of the
        // decoded image.
        imageFigure.setSize(new Dimension(40, 40));
        return new ImageFigureImpl(cpContext, imageFigure, logicBlock);
    }

}
