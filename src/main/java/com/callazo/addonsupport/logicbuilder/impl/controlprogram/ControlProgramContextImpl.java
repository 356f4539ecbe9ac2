/*
 * Connects one control program and its editing context to the add-on layer. Most operations get a
 * service from the context's service director and a generated undo list. They pass these, together
 * with the program's resource director, graphic info and default value set, to the matching
 * service or definition. Selection changes go through the selection service and the logic block's
 * own selection lord. Deletion and symbol merges end by asking the editor interaction to repaint
 * the rectangle they touched. Microblock definitions offered for placement come from the palette,
 * filtered by a palette filter strategy and by per-definition checks.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors.ControlProgramValidator;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperation;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.security.MultiblockSecurityCheckerForControlProgram;
import com.callazo.logicbuilder.foundation.palette.MicroblockDefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.services.AddTextEditor;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.LabelService;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.services.MoveEditor;
import com.callazo.logicbuilder.foundation.services.MoveService;
import com.callazo.logicbuilder.foundation.services.ReroutingMoveEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.WireEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.MicroblockFilterStrategy;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.MicroblockFilterStrategyFactory;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no mutable state of its own: all fields are final and set once in the constructor, so each
 * call works on the same program, validator, security checker and undo source.
 */
public class ControlProgramContextImpl implements ControlProgramContext {

    @NotNull private final Context context;
    @NotNull private final ControlProgram controlProgram;
    /**
     * Built from this instance rather than injected, so the translator and the context it was made
     * for are always paired one to one.
     */
    @NotNull private final MicroblockDefinitionToTypeTranslator microblockDefinitionToTypeTranslator;
    @NotNull private final MultiblockSecurityCheckerForControlProgram multiblockSecurityChecker;
    @NotNull private final ControlProgramValidator controlProgramValidator;
    /**
     * Asked for an undo list on each editing call, and that list is handed to the service or
     * editor so the change can be undone as part of the program's history.
     */
    @NotNull private final UndoListOperation undoListOperation;

    public ControlProgramContextImpl(@NotNull Context context,
                                     @NotNull ControlProgram controlProgram,
                                     @NotNull MultiblockSecurityCheckerForControlProgram multiblockSecurityChecker,
                                     @NotNull ControlProgramValidator controlProgramValidator,
                                     @NotNull UndoListOperation undoListOperation) {
        this.context = context;
        this.controlProgram = controlProgram;
        this.multiblockSecurityChecker = multiblockSecurityChecker;
        this.controlProgramValidator = controlProgramValidator;
        this.undoListOperation = undoListOperation;
        // Assigned last, so every other field is already set when the translator receives this
        // partly built instance.
        microblockDefinitionToTypeTranslator = new MicroblockDefinitionToTypeTranslator(this);
    }

    @Override
    public Context getContext() {
        return context;
    }
        
    @Override
    public ControlProgram getControlProgram() {
        return controlProgram;
    }

    /**
     * Walks the librarian's palette sections in order and keeps only sections that the filter
     * strategy allows and that are not restricted for the requested mode. Within each kept section
     * it keeps only microblock-definition items that the filter allows and that pass
     * isDefinitionAllowedInLogic. The result follows palette order, and nothing removes a
     * definition that appears in more than one section. An empty palette gives an empty list.
     */
    @Override
    public List<MicroblockDefinition> getAllMicroblockDefinitions(boolean forCustomMicroblock) {
        List<MicroblockDefinition> definitions = new ArrayList<MicroblockDefinition>();
        // One strategy is fetched per call and applies to both the section-level and the
        // item-level checks below.
        MicroblockFilterStrategy filterStrategy = MicroblockFilterStrategyFactory.getPaletteFilterStrategy(getControlProgram());
        List<PaletteSectionDefinition> paletteSectionDefinitionList = controlProgram.getLibrarian().getPaletteSectionDefinitions();
        for (PaletteSectionDefinition paletteSectionDefinition : paletteSectionDefinitionList) {
            boolean allowed = !filterStrategy.isPaletteSectionRestricted(paletteSectionDefinition);
            if (allowed && !paletteSectionDefinition.isRestrictedMultiblock(forCustomMicroblock)) {
                for (PaletteItemDescriptor paletteItemDescriptor : paletteSectionDefinition.getItems()) {
                    if (paletteItemDescriptor instanceof MicroblockDefinitionPaletteItemDescriptor){
                        MicroblockDefinitionPaletteItemDescriptor mbPaletteItemDescriptor = (MicroblockDefinitionPaletteItemDescriptor)paletteItemDescriptor;
                        MicroblockDefinition mbDefinition = mbPaletteItemDescriptor.getDefinition();
                        // Reuses the section flag as the per-item flag. Once this line runs,
                        // allowed describes only the current item, and the section test has
                        // already been passed.
                        allowed = !filterStrategy.isPaletteItemRestricted(mbPaletteItemDescriptor);
                        if (allowed){
                            if (isDefinitionAllowedInLogic(mbDefinition, forCustomMicroblock)) {
                                definitions.add(mbDefinition);
                            }
                        }
                    }
                }
            }
        }
        return definitions;
    }

    /**
     * Because && binds tighter than ||, the first clause reads "has permission, or (allowed in
     * multiblocks and building a custom microblock)". Example: no permission, allowed in
     * multiblocks, forCustomMicroblock true, not meta, not Debug, not in progress gives true. The
     * same definition with forCustomMicroblock false gives false. A permitted definition that is
     * not allowed in multiblocks fails the last clause whenever forCustomMicroblock is true.
     */
    private boolean isDefinitionAllowedInLogic(MicroblockDefinition mbDefinition, boolean forCustomMicroblock) {
        boolean isAllowedForCustom = mbDefinition.getMicroblockDefinitionFlags().isAllowedInMultiblocks();
        // we include the definition if 
        // 1. the user has permission
        // or 2. it is allowed in multiblocks and we want to create a multiblock
        return (mbDefinition.hasPermissionToUse(context.getFoundation().getApplicationContext()) || isAllowedForCustom && forCustomMicroblock)
                // and it is not a metamicroblock,
                && !mbDefinition.isMetaMicroblock()
                // and it is not a debug microblock
                && mbDefinition.getMicroblockDefinitionFlags().getMicroblockCategory() != MicroblockCategory.Debug
                // and it is not in progress
                && !mbDefinition.getMicroblockDefinitionFlags().isInProgress()
                // and if it's for a multiblock, it's allowed in multiblocks.
                && (!forCustomMicroblock || isAllowedForCustom);
    }

    @Override
    public MicroblockDefinitionToTypeTranslator getMicroblockDefinitionToTypeTranslator() {
        return microblockDefinitionToTypeTranslator;
    }

    @Override
    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        // Delegates to the program's value-set lord. The add and edit editors below pass this same
        // identifier so new and edited items start in the program's default value set.
        return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
    }

    /**
     * Edits a displayed field through the edited thing's own definition. The editor gets a fresh
     * undo list, the service director and the default value set, so the field editor records its
     * changes like any other edit.
     */
    @Override
    public DisplayedFieldEditor createDisplayedFieldEditor(Definitionable editedThing, LogicList logicList) {
        DisplayedFieldEditorInfo displayedFieldEditorInfo = DisplayedFieldEditorInfo.create(context.getEditorInteraction(), controlProgram, true, null);
        return editedThing.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, editedThing, undoListOperation.generateUndoList(controlProgram),
                context.getServiceDirector(), getDefaultValueSetIdentifier());
    }

    /**
     * Order matters: the items are deleted first under an undo list, then removed from the
     * selection, and finally the area they covered is repainted. The selection steps use
     * deleteFrom's own selection lord, not the top-level one, so deleting inside a nested block
     * updates that block's selection.
     */
    @Override
    public void delete(LogicList toDelete, LogicBlock deleteFrom){
        //Delete 
        DeleteService deleteService = getContext().getServiceDirector().getService(DeleteService.class);
        deleteService.delete(undoListOperation.generateUndoList(controlProgram), deleteFrom, toDelete, controlProgram, getContext().getEditorInteraction(), controlProgram
                .getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram);

        //Deselect 
        SelectionService selectionService = getContext().getServiceDirector().getService(SelectionService.class);

        // This is the selection lord of deleteFrom, which may be a custom (nested) block.
        SelectionLord ssl = deleteFrom.getSelectionLord();
        // clear focused object explicitly
        if (toDelete.contains(ssl.getFocusedObject())) {
            ssl.setFocusedObject(null);
        }
        // The rectangle returned by deselect is the only dirty region requested, so the repaint
        // covers what the selection service reports, not the bounds of the deleted items
        // themselves.
        Rectangle rect = selectionService.deselect(deleteFrom.getLogicList(), ssl, toDelete, this);
        // Drops the deleted items from the selection lord after deselecting, so the lord keeps no
        // references to items that are no longer in the logic list.
        ssl.removeAll(toDelete);

        //Request a repaint
        getContext().getEditorInteraction().needsRepainting(new RectangularDirtyRegion(rect));

    }

    /**
     * Always clears the block's current selection first. A null list therefore leaves nothing
     * selected, and a non-null list replaces the old selection instead of adding to it.
     */
    @Override
    public void setSelection(@Nullable LogicList list, @NotNull LogicBlock logicBlock) {
        SelectionService selection = context.getServiceDirector().getService(SelectionService.class);
        selection.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
        if (list != null) {
            selection.selectLogicList(list, logicBlock.getSelectionLord(), context.getEditorInteraction(), this);
        }
    }

    /**
     * The rerouting move editor is given the selection lord rather than the items, so the items
     * are made the current selection first; any earlier selection in that block is cleared by
     * setSelection.
     */
    @Override public MoveEditor createSelectionMoveEditor(LogicList selectMe, LogicBlock logicBlock) {
        MoveService moveService = getContext().getServiceDirector().getService(MoveService.class);
        setSelection(selectMe, logicBlock);
        return new ReroutingMoveEditor(moveService, logicBlock.getLogicList(), undoListOperation.generateUndoList(controlProgram), logicBlock.getSelectionLord(), context.getEditorInteraction(),
                controlProgram);
    }

    /**
     * Unlike createSelectionMoveEditor, this passes the items to move directly and leaves the
     * selection untouched.
     */
    @Override
    public MoveEditor createMoveEditor(LogicList moveMe, LogicList logicList) {
        MoveService moveService = getContext().getServiceDirector().getService(MoveService.class);
        return new DirectMoveEditor(moveService, logicList, undoListOperation.generateUndoList(controlProgram), moveMe, context.getEditorInteraction(), controlProgram);
    }

    /**
     * Every create...Editor method that uses createAddEditor passes the same argument set and
     * casts the result. A definition whose add editor is of another type makes the cast throw
     * ClassCastException at the caller.
     */
    @Override
    public AddMicroblockEditor createAddMicroblockEditor(MicroblockDefinition definition, LogicBlock logicBlock) {
        return (AddMicroblockEditor) definition.createAddEditor(context.getServiceDirector(), false, undoListOperation.generateUndoList(controlProgram), logicBlock, context.getEditorInteraction(), 
                controlProgram, getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), context.getFoundation().getApplicationContext(),
                controlProgram, controlProgram);
    }

    @Override
    public AddLabelEditor createAddLabelEditor(LabelDefinition definition, LogicBlock logicBlock) {
        return (AddLabelEditor) definition.createAddEditor(context.getServiceDirector(), false, undoListOperation.generateUndoList(controlProgram), logicBlock, context.getEditorInteraction(),
                controlProgram, getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), context.getFoundation().getApplicationContext(),
                controlProgram, controlProgram);
    }

    @Override
    public AddTextEditor createAddTextEditor(TextFigureDefinition definition, LogicBlock logicBlock) {
        return (AddTextEditor) definition.createAddEditor(context.getServiceDirector(), false, undoListOperation.generateUndoList(controlProgram), logicBlock, context.getEditorInteraction(),
                controlProgram, getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), context.getFoundation().getApplicationContext(),
                controlProgram, controlProgram);
    }

    @Override
    public LabelDefinition getLabelDefinition(String type) {
        return (LabelDefinition) controlProgram.getLibrarian().getDefinition("input-label");
    }

    @Override
    public WireDefinition getWireDefinition(){
        return (WireDefinition)(controlProgram.getLibrarian().getDefinition("wire"));
    }

    /**
     * Scans the figure definitions linearly and compares names with String.equals, so the match is
     * exact and case-sensitive. On a match it returns the librarian's definition under that name,
     * not the iterated object. Example: asking for "oval" when no figure has that name throws
     * IllegalArgumentException with the message "Figure named oval unknown.".
     */
    @Override
    public Definition getFigureDefinition(String type) throws IllegalArgumentException {
        Iterator it = controlProgram.getLibrarian().figureDefinitionIterator();
        while (it.hasNext()) {
            Definition definition = (Definition) it.next();
            if (definition.getDefinitionName().equals(type)) {
                return controlProgram.getLibrarian().getDefinition(definition.getDefinitionName());
            }
        }
        throw new IllegalArgumentException("Figure named " + type + " unknown.");
    }

    @Override
    public AddRectangleEditor createAddRectangleEditor(Definition definition, LogicBlock logicBlock) {
        return (AddRectangleEditor) definition.createAddEditor(context.getServiceDirector(), false, undoListOperation.generateUndoList(controlProgram), logicBlock, context.getEditorInteraction(),
                controlProgram, getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), context.getFoundation().getApplicationContext(),
                controlProgram, controlProgram);
    }

    @Override
    public AddArcEditor createArcFigureEditor(Definition definition, LogicBlock logicBlock) {
        return (AddArcEditor) definition.createAddEditor(context.getServiceDirector(), false, undoListOperation.generateUndoList(controlProgram), logicBlock, context.getEditorInteraction(),
                controlProgram, getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), context.getFoundation().getApplicationContext(),
                controlProgram, controlProgram);
    }

    @Override
    public AddEllipseEditor createEllipseFigureEditor(Definition definition, LogicBlock logicBlock) {
        return (AddEllipseEditor) definition.createAddEditor(context.getServiceDirector(), false, undoListOperation.generateUndoList(controlProgram), logicBlock, context.getEditorInteraction(),
                controlProgram, getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), context.getFoundation().getApplicationContext(),
                controlProgram, controlProgram);
    }

    @Override
    public AddLineEditor createLineFigureEditor(Definition definition, LogicBlock logicBlock) {
        return (AddLineEditor) definition.createAddEditor(context.getServiceDirector(), false, undoListOperation.generateUndoList(controlProgram), logicBlock, context.getEditorInteraction(),
                controlProgram, getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), context.getFoundation().getApplicationContext(),
                controlProgram, controlProgram);
    }

    @Override public TextFigureDefinition getTextFigureDefinition() {
        return (TextFigureDefinition) controlProgram.getLibrarian().getDefinition("text-figure");
    }

    /**
     * Reads a symbol file with the symbol serializer from the foundation's format lord and returns
     * the control program built from it. The interaction object is built with the user's language
     * info, and the read runs in the end-user serialization context.
     */
    @Override public ControlProgram readSymbol(File symbolFile) {
        SymbolSerializer symbolSerializer = context.getFoundation().getFormatLord().getSerializer(SymbolSerializer.class);
        NativeSerializer.NativeInSerializerInteraction serializeInteraction = new NativeInSerializerInteraction(
                context.getUserLanguageInfo());
        return symbolSerializer.serializeInSpecificFile(
                symbolFile, false, serializeInteraction /*serializer interaction*/, context.getInternationalizationLord(), SerializationContext.EndUser);
    }

    /**
     * Merges a symbol program into the destination block through the merge service, using the
     * no-op MergeInteraction below. It records the merge under a fresh undo list and then
     * positions the merged content.
     */
    @Override public void appendSymbol(LogicBlock destinationLogicBlock, ControlProgram symbolControlProgram, Point endingPoint) {
        MergeService mergeService = context.getServiceDirector().getService(MergeService.class);
        MergeEditor editor = mergeService.beginMerge(new MergeInteraction(), symbolControlProgram, controlProgram,
                symbolControlProgram.getLogicBlock(), symbolControlProgram.getValueSetLord(), destinationLogicBlock,
                controlProgram.getValueSetLord(), undoListOperation.generateUndoList(controlProgram), controlProgram, context.getEditorInteraction(), true, null,
                context.getUserLanguageInfo());
        // A null editor means the merge did not begin, so the method returns before positioning
        // anything or requesting a repaint.
        if(editor == null){
            return;
        }
        // Starting at the origin means the displacement given to the editor equals endingPoint
        // itself. For example, an ending point of (120, 40) is a shift of (120, 40) from (0, 0).
        editor.setStartingLocation(new Point(0,0));
        editor.setFinalLocation(endingPoint, false);

        LogicList symbolLogicList = symbolControlProgram.getLogicBlock().getLogicList();
        final boolean includeUnconnectedLabels = false;
        // Bounds are taken from the symbol's own logic list, leaving out unconnected labels, and
        // this rectangle is the only repaint region requested.
        Rectangle bounds = symbolLogicList.calculateSmallestRectangle(includeUnconnectedLabels);
        //redraw symbol
        context.getEditorInteraction().needsRepainting(new RectangularDirtyRegion(bounds));   
    }

    /**
     * Renames every label in the block's logic list that matches oldName, under one undo list. The
     * label service is fetched from the foundation's service director, not the context's.
     */
    @Override
    public void renameLabels(LogicBlock logicBlock, String oldName, String newName) {
        LabelService labelService = context.getFoundation().getServiceDirector().getService(LabelService.class);
        labelService.renameMatchingLabels(logicBlock.getLogicList(), oldName, newName,
                                          undoListOperation.generateUndoList(controlProgram), controlProgram, context.getEditorInteraction());
    }

    /**
     * Renames only the given label within the list, under its own undo list, through the same
     * label service lookup as renameLabels.
     */
    @Override
    public void renameSingleLabel(LogicList logicList, Label label, String newName) {
        LabelService labelService = context.getFoundation().getServiceDirector().getService(LabelService.class);
        labelService.renameSingleLabel(logicList, label, newName,
                                          undoListOperation.generateUndoList(controlProgram), controlProgram, context.getEditorInteraction());
    }

    /**
     * No-op implementation for merge service.
     */
    private class MergeInteraction implements MergeService.MergeInteraction {
        @Override
        public void mergeStarted() {
        }

        @Override
        public void mergeNotAllowed() {
        }

        @Override
        public void conflictingReferenceNameFound(Microblock microblock, LogicList microblockLogicList) {
        }

        @Override 
        public boolean promptToEnableValueSets(ValueSetIdentifierLord destinationValueSetIdentifierLord,
                                               List<MergeService.MergingValueSetIdentifier> newValueSetIdentifiers) {
            // Answers yes without asking the user, so any value sets the merged symbol needs are
            // accepted.
            return true;
        }

        @Override public void mergeComplete() {
        }
    }

    /**
     * Error reporting comes from the inherited basic interaction, built with the user's language
     * info.
     */
    private class NativeInSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeInSerializerInteraction {

        public NativeInSerializerInteraction(LanguageInfo languageInfo) { super(languageInfo); }

        /**
         * The import-warning hook does nothing, so symbol reads through readSymbol show no such
         * warning.
         */
        @Override public void showEiwImportWarning() {

        }
    }

    @Override
    public boolean canEditContents(Multiblock multiblock) {
        // Editing rights for a multiblock's contents come only from the security checker given to
        // the constructor.
        return multiblockSecurityChecker.canEdit(multiblock);
    }

    @Override
    public void verifyControlProgramIsEditable() {
        // Returns normally for an unlocked program and throws UnsupportedOperationException for a
        // locked one, so calling it before an edit stops the edit when the user may not change the
        // program.
        if (controlProgram.isLockedFromUser()) throw new UnsupportedOperationException("Control Program is locked and cannot be edited");
    }

    /**
     * Validates the program passed in, which shadows the field of the same name. The injected
     * validator does the work, and fatalErrorsOnly is passed through unchanged.
     */
    @Override
    public List<com.callazo.addonsupport.logicbuilder.controlprogram.Error> validate(ControlProgramImpl controlProgram, boolean fatalErrorsOnly) {
        return controlProgramValidator.validate(controlProgram, fatalErrorsOnly);
    }

    /**
     * Undoes the last operation on the program's undo lord with no way to redo it. The selection
     * of the top-level logic block is then cleared; selections in nested blocks are not touched
     * here.
     */
    @Override
    public void undoLastOperationPermanently() {
        UndoService undo = getContext().getServiceDirector().getService(UndoService.class);
        EditorInteraction editorInteraction = getContext().getEditorInteraction();
        undo.undoPermanently(controlProgram.getUndoLord(),controlProgram,editorInteraction);
        setSelection(null, controlProgram.getLogicBlock());
    }

    @Override
    public AddImageEditor createAddImageEditor(Definition definition, LogicBlock logicBlock) {
        return (AddImageEditor) definition.createAddEditor(context.getServiceDirector(), false, undoListOperation.generateUndoList(controlProgram), logicBlock, context.getEditorInteraction(),
                controlProgram, getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), context.getFoundation().getApplicationContext(),
                controlProgram, controlProgram);
    }

    @Override
    public AddWireEditor createAddWireEditor(Definition definition, LogicBlock logicBlock) {
        return (AddWireEditor) definition.createAddEditor(context.getServiceDirector(), false, undoListOperation.generateUndoList(controlProgram), logicBlock, context.getEditorInteraction(),
                controlProgram, getDefaultValueSetIdentifier(), controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), context.getFoundation().getApplicationContext(),
                controlProgram, controlProgram);
    }


    /**
     * Edits an existing wire through its definition's createEditor, not createAddEditor, and casts
     * the result to WireEditor.
     */
    @Override
    public WireEditor createWireEditor(Wire wire, LogicList logicList) {
        Definition def = wire.getDefinition();
        return (WireEditor) def.createEditor(logicList, wire, undoListOperation.generateUndoList(controlProgram), context.getEditorInteraction(), controlProgram, getDefaultValueSetIdentifier());
    }


    /**
     * Any block that is not equal to the program's top-level logic block counts as custom, using
     * the block's own equals.
     */
    @Override
    public boolean isCustomLogicBlock(LogicBlock logicBlock) {
        return !getControlProgram().getLogicBlock().equals(logicBlock);
    }

    /**
     * Compares all fields by reflection, so two contexts are equal only when every collaborator
     * compares equal.
     */
    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        // Hashes the same reflected fields that equals compares, which keeps the two consistent.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        // Prints every field's value in the simple style, without field names.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
