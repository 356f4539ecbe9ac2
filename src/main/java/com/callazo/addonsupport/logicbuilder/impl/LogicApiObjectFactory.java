/*
 * Wraps foundation-layer objects (control programs, logic blocks, microblocks, labels, figures and
 * wires) in the add-on API implementation types. The entry point is create(ControlProgram,
 * UndoListOperation). It builds a per-program ControlProgramContext from the shared Context, a new
 * security checker, the shared validator and the given undo operation. It then wraps the program's
 * logic block and assembles the ControlProgramImpl with fresh data and translation editors. The
 * other create and createX overloads take that context plus a logic block, so nested wrappers are
 * built against the context of the program they belong to. The factory holds only the final
 * collaborators set in its constructor.
 */
package com.callazo.addonsupport.logicbuilder.impl;

import com.callazo.addonsupport.logicbuilder.controlprogram.DataEditor;
import com.callazo.addonsupport.logicbuilder.controlprogram.TranslationEditor;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.Context;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramContext;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramContextImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.DataEditorImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.EditOrderValidatorFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.FigureWrapperFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.LabelImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.LogicImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.LogicImplFactoryHelper;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MetaMicroblockExtractor;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MicroblockImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MicroblockImplFactoryHelper;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ReferenceObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ResourceHandler;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.WireImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramFileServices;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.classification.EquipmentClassificationEditorFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.definition.EditOrderPropertyFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.editorder.EditOrderEditorFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors.ControlProgramValidator;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperation;
import com.callazo.addonsupport.logicbuilder.impl.selection.SelectionImplFactory;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.security.MultiblockSecurityCheckerFactory;
import com.callazo.logicbuilder.foundation.microblock.security.MultiblockSecurityCheckerForControlProgram;
import com.callazo.logicbuilder.foundation.resources.nativefiles.NativeFileEditorFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * This is our top level factory class. Use it to create {@link ControlProgramImpl} objects and nested API objects.
 *
 * @noinspection WeakerAccess
 */
public class LogicApiObjectFactory {

    /**
     * Application-wide context shared by every ControlProgramContextImpl this factory builds; it
     * is not specific to one program.
     */
    @NotNull
    private final Context context;
    @NotNull
    private final MicroblockImplFactoryHelper microblockImplFactoryHelper;
    /**
     * Passed into every LogicImpl this factory creates.
     */
    @NotNull
    private final LogicImplFactoryHelper logicImplFactoryHelper;
    @NotNull
    private final EditOrderValidatorFactory editOrderValidatorFactory;
    /**
     * One validator instance is shared by the contexts of all control programs created here.
     */
    @NotNull
    private final ControlProgramValidator controlProgramValidator;
    /**
     * Handed to each LogicImpl, so every logic wrapper uses the same selection factory.
     */
    @NotNull
    private final SelectionImplFactory selectionImplFactory;
    @NotNull
    private final NativeFileEditorFactory nativeFileEditorFactory;
    @NotNull
    private final EquipmentClassificationEditorFactory equipmentClassificationEditorFactory;
    @NotNull
    private final EditOrderEditorFactory editOrderEditorFactory;
    /**
     * Passed to every ControlProgramImpl, together with the file services and the two editor
     * factories.
     */
    @NotNull
    private final ReferenceObjectFactory referenceObjectFactory;
    @NotNull
    private final ControlProgramFileServices fileServices;
    /**
     * Used twice: once as a LogicImpl constructor argument, and once to wrap individual figures in
     * create(Figure, ...).
     */
    @NotNull
    private final FigureWrapperFactory figureWrapperFactory;


    /**
     * Only stores references and calls nothing on its arguments. This lets the factory be built
     * before helpers such as MicroblockImplFactoryHelper are given it through their initialize
     * methods.
     */
    public LogicApiObjectFactory(
            @NotNull  Context context,
            @NotNull  MicroblockImplFactoryHelper microblockImplFactoryHelper,
            @NotNull  LogicImplFactoryHelper logicImplFactoryHelper,
            @NotNull  EditOrderValidatorFactory editOrderValidatorFactory,
            @NotNull ControlProgramValidator controlProgramValidator,
            @NotNull  SelectionImplFactory selectionImplFactory,
            @NotNull  NativeFileEditorFactory nativeFileEditorFactory,
            @NotNull  EditOrderPropertyFactory editOrderPropertyFactory,
            @NotNull  MetaMicroblockExtractor metaMicroblockExtractor,
            @NotNull  EditOrderEditorFactory editOrderEditorFactory,
            @NotNull  EquipmentClassificationEditorFactory equipmentClassificationEditorFactory,
            @NotNull ReferenceObjectFactory referenceObjectFactory,
            @NotNull ControlProgramFileServices fileServices,
            @NotNull FigureWrapperFactory figureWrapperFactory) {

        this.context= context;
        this.microblockImplFactoryHelper = microblockImplFactoryHelper;
        this.logicImplFactoryHelper = logicImplFactoryHelper;
        this.editOrderValidatorFactory = editOrderValidatorFactory;
        this.controlProgramValidator = controlProgramValidator;
        this.selectionImplFactory = selectionImplFactory;
        this.nativeFileEditorFactory = nativeFileEditorFactory;
        this.equipmentClassificationEditorFactory = equipmentClassificationEditorFactory;
        this.editOrderEditorFactory = editOrderEditorFactory;
        this.referenceObjectFactory = referenceObjectFactory;
        this.fileServices = fileServices;
        this.figureWrapperFactory = figureWrapperFactory;
    }

    /**
     * Create an instance of a {@link ControlProgramImpl}.
     *
     * @param controlProgram
     *          {@link ControlProgram} instance to be wrapped.
     * @param undoListOperation
     *          {@link UndoListOperation} instance used to edit the {@link ControlProgram}.
     *
     * @return
     *          {@link ControlProgramImpl} instance.
     */
    public ControlProgramImpl create(@NotNull ControlProgram controlProgram,
                                     @NotNull UndoListOperation undoListOperation) {
        // A new checker is made on every call, and it is scoped to this single control program by
        // the factory method it comes from.
        MultiblockSecurityCheckerForControlProgram multiblockSecurityChecker =
                new MultiblockSecurityCheckerFactory().createSecurityCheckerForSingleControlProgram(controlProgram);
        // Every wrapper created below for this program receives this context, so they all share
        // one checker and one undo operation.
        ControlProgramContext cpContext =
                new ControlProgramContextImpl(context, controlProgram, multiblockSecurityChecker, controlProgramValidator, undoListOperation);
        // The logic wrapper is built first because createControlProgram takes it as an argument.
        LogicImpl logic = createLogic(cpContext, controlProgram.getLogicBlock());
        return createControlProgram(controlProgram, logic);
    }

    @NotNull
    private ControlProgramImpl createControlProgram(@NotNull ControlProgram controlProgram,
                                             @NotNull LogicImpl logic) {
        // Each program gets its own DataEditorImpl backed by a new ResourceHandler; nothing here
        // is shared between programs.
        DataEditor dataEditor = createDataManager(controlProgram);
        // The translation editor comes from the shared NativeFileEditorFactory but is created
        // separately for each control program.
        TranslationEditor translationEditor = nativeFileEditorFactory.create(controlProgram);
        // Shared collaborators go in beside the per-program logic and editors. Only the program,
        // logic, data editor and translation editor differ between calls.
        return new ControlProgramImpl(controlProgram,
                logic,
                dataEditor,
                translationEditor,
                fileServices, editOrderEditorFactory,
                equipmentClassificationEditorFactory,
                referenceObjectFactory);
    }

    @NotNull
    private DataEditor createDataManager(@NotNull ControlProgram controlProgram) {
        // A new handler per data editor, so resource handling is never shared across control
        // programs.
        ResourceHandler resourceHandler = new ResourceHandler();
        return new DataEditorImpl(controlProgram, resourceHandler);
    }

    /**
     * Reuses an existing program's context. The new logic wrapper therefore shares that program's
     * checker, validator and undo operation instead of getting a new context.
     */
    public LogicImpl createLogic(ControlProgramImpl controlProgram, LogicBlock logicBlock) {
        return createLogic(controlProgram.getContext(), logicBlock);
    }

    /**
     * Builds the logic wrapper with the helper, validator factory, selection factory and figure
     * factory that this factory holds.
     */
    public LogicImpl createLogic(ControlProgramContext cpContext, LogicBlock logicBlock) {
        return new LogicImpl(cpContext, logicBlock, logicImplFactoryHelper, editOrderValidatorFactory, selectionImplFactory, figureWrapperFactory);
    }

    /**
     * Maps each foundation microblock through the single-item overload and keeps list order; an
     * empty list gives an empty list. The result uses the API Microblock type, written out in full
     * because the foundation Microblock is the one imported.
     */
    public List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock> createMicroblocks(List<Microblock> microblocks, LogicBlock logicBlock, ControlProgramContext controlProgramContext) {
        return microblocks.stream().map(microblock -> create(microblock, logicBlock, controlProgramContext)).collect(Collectors.toList());
    }

    /**
     * Creates a new wrapper on every call, so wrapping the same microblock twice gives two
     * distinct objects.
     */
    public com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock create(Microblock microblock, LogicBlock logicBlock, ControlProgramContext controlProgramContext) {
        return new MicroblockImpl(controlProgramContext, microblock, logicBlock, microblockImplFactoryHelper);
    }

    /**
     * Converts labels one by one through the single-label overload, keeping input order.
     */
    public List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label> createLabels(List<Label> labels, LogicBlock logicBlock, ControlProgramContext controlProgramContext) {
        return labels.stream().map( label -> create(label, logicBlock, controlProgramContext)).collect(Collectors.toList());
    }

    /**
     * Unlike MicroblockImpl, LabelImpl takes no factory helper, and its arguments run context,
     * logic block, then label.
     */
    public com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label create(Label label, LogicBlock logicBlock, ControlProgramContext controlProgramContext) {
        return new LabelImpl(controlProgramContext, logicBlock, label);
    }

    /**
     * Converts figures one by one through the single-figure overload, keeping input order.
     */
    public List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure> createFigures(List<Figure> figures, LogicBlock logicBlock, ControlProgramContext controlProgramContext) {
        return figures.stream().map(figure -> create(figure, logicBlock, controlProgramContext)).collect(Collectors.toList());
    }

    /**
     * Figures are not constructed directly; the FigureWrapperFactory picks and builds the wrapper.
     */
    public com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure create(Figure figure, LogicBlock logicBlock, ControlProgramContext controlProgramContext) {
        return figureWrapperFactory.createFigure(controlProgramContext, figure, logicBlock);
    }

    /**
     * WireImpl takes the wire first and the context last, the reverse of the label and microblock
     * wrappers.
     */
    public Wire create(com.callazo.logicbuilder.foundation.links.Wire wire, LogicBlock logicBlock, ControlProgramContext controlProgramContext) {
        return new WireImpl(wire, logicBlock, controlProgramContext);
    }

    /**
     * The lambda resolves to the single-wire overload above because its first argument is a
     * foundation Wire.
     */
    public List<Wire> createWires(List<com.callazo.logicbuilder.foundation.links.Wire> wires, LogicBlock logicBlock, ControlProgramContext controlProgramContext) {
        return wires.stream().map(wire -> create(wire, logicBlock, controlProgramContext)).collect(Collectors.toList());
    }
}
