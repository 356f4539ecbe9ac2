/*
 * Defines the OCL microblock type: it creates OclMicroblockInstance blocks, computes their
 * receptacles and paints them from each instance's own layout, and supplies the field editor for
 * them. At construction it also builds a copied set of editor pieces in which the OCL text field
 * is swapped for a read-only piece. createDisplayedFieldEditor uses that set when the edited block
 * sits in a grouping of the destination logic list. createMicroblock runs calculateReceptacles
 * right after building an instance, and OclMicroblockInstance calls it again whenever a compile
 * changes its nibs.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.NonEditablePropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OclMicroblockDefinitionInstance extends MicroblockDefinitionInstance {
    public static final String NAME = "m$ocl";
    /**
     * Holds the same path as OclMicroblockInstance.OCL_TEXT_PATH; the two must stay equal so that
     * the field made read-only is the one whose edits trigger compiling.
     */
    private static final Path OCL_PROPERTY_PATH = new PathInstance("DIR[@reference-name='logic-builder']/OCL[@reference-name='ocl-text']", "value");

    /**
     * Filled once in the constructor and used by createDisplayedFieldEditor only for blocks inside
     * a grouping.
     */
    private List<EditorDefinitionPiece> nonEditableEditorDefinitionPieces;
    public OclMicroblockDefinitionInstance(
            String definitionName, String displayNameKey, ImmutableProperty defaultProperties, List<EditorDefinitionPiece> editorDefinitionComponents, LayoutDefinition layoutDefinition, String menuImageResourceKey,
            WellKnownProperties wellKnownProperties, XData xData, CompiledDefinition compiledDefinition, List visibleProperties, MicroblockDefinitionFlags flags, List<CompiledProperty> compiledProperties,
            List<MetricProperty> metricProperties, Rectangle compiledBoundsOffsets, DefinitionVersionInfo definitionVersionInfo, boolean hasEikonEquivalent, List<GQLProperty> pathTranslations,
            List<EditOrderField> editOrderFields, String defaultReferenceName, RestrictionLevel restrictionLevel, List<EquipmentClassification> allowedEquipmentClassifications, List<EquipmentClassification> disallowedEquipmentClassifications) {
        // Several superclass arguments are fixed here rather than taken from the caller: an "OCL"
        // string, a new ComparableProperties, nulls and fresh empty lists.
        // createMicroblockDefinition depends on this, since it does not forward its own values for
        // them.
        super(definitionName, displayNameKey, "OCL", defaultProperties, editorDefinitionComponents, layoutDefinition, menuImageResourceKey, wellKnownProperties, new ComparableProperties(), null, xData,
                compiledDefinition, visibleProperties, flags, compiledProperties, metricProperties, compiledBoundsOffsets, definitionVersionInfo, hasEikonEquivalent, pathTranslations, editOrderFields, null,
                new ArrayList<>(), defaultReferenceName, restrictionLevel, new ArrayList<>(), null, allowedEquipmentClassifications, disallowedEquipmentClassifications);
        // Every inherited piece is copied with copy(true), and the search below works through the
        // copies, not the inherited list that editors outside groupings still get.
        nonEditableEditorDefinitionPieces = editorDefinitionPieces.stream().map(p->p.copy(true)).collect(Collectors.toList());
        // Only the children of each top-level piece are searched, so a matching field placed
        // directly at the top level is not replaced.
        for (EditorDefinitionPiece editorDefinitionPiece : nonEditableEditorDefinitionPieces) {
            makeOclPropertyNonEditable(editorDefinitionPiece, editorDefinitionPiece.getChildPieces());
        }
    }

    /**
     * Depth-first search for the OCL text field below parentPiece. A match is assumed to sit
     * directly in a RowPiece, because its parent is cast to one. After one swap the current level
     * stops, but callers go on with their remaining siblings, so separate rows can each have their
     * field replaced.
     */
    private void makeOclPropertyNonEditable(EditorDefinitionPiece parentPiece, List<EditorDefinitionPiece> editorDefinitionPieces) {
        for (EditorDefinitionPiece editorDefinitionPiece : editorDefinitionPieces) {
            if (editorDefinitionPiece instanceof PropertyDisplayedFieldPiece piece && OCL_PROPERTY_PATH.equals(piece.getPropertyPath())) {
                RowPiece rowPiece = (RowPiece) parentPiece;
                replacePieceWithNonEditablePiece(rowPiece, piece);
                // Leaving at once means the loop never steps again over the child list it has just
                // changed.
                return;
            }
            makeOclPropertyNonEditable(editorDefinitionPiece, editorDefinitionPiece.getChildPieces());
        }
    }

    /**
     * Keeps the field's position. With children [A, P, B] and P at index 1, the insert gives [A,
     * N, P, B] and the remove gives [A, N, B].
     */
    private void replacePieceWithNonEditablePiece(RowPiece rowPiece, PropertyDisplayedFieldPiece piece) {
        List<EditorDefinitionPiece> childPieces = rowPiece.getChildPieces();
        int index = childPieces.indexOf(piece);
        childPieces.add(index, new NonEditablePropertyDisplayedFieldPiece(piece));
        childPieces.remove(piece);
    }

    @Override
    public void calculateReceptacles(Microblock microblock, ValueSetIdentifier valueSetIdentifier) {
        // Connections are dropped first so none still refer to the receptacles that the clears
        // below discard.
        LogicListInstance logicList = new LogicListInstance(microblock);
        ConnectionAssistant.removeConnections(logicList);

        // The shape comes from the instance's own layout, which holds the receptacle definitions
        // from its last OCL compile. The cast means only OclMicroblockInstance blocks are
        // accepted.
        final ShapeInformation shapeInformation = ((OclMicroblockInstance) microblock).getLayoutDefinition().generate(new MicroblockGeneratorAssistant(microblock), valueSetIdentifier);
        ((OclMicroblockInstance) microblock).setShapeInformation(shapeInformation);
        // Clearing before addAll leaves exactly the new shape's receptacles, with none carried
        // over from the previous layout.
        microblock.getInputReceptacles().clear();
        microblock.getOutputReceptacles().clear();
        microblock.getInputReceptacles().addAll(shapeInformation.getInputReceptacles());
        microblock.getOutputReceptacles().addAll(shapeInformation.getOutputReceptacles());
    }

    /**
     * Draws from the instance's own layout, the same one calculateReceptacles reads.
     */
    @Override
    public void paint(Graphics2D graphics, Microblock microblock, ValueSetIdentifier valueSetIdentifier, Evaluator evaluator, GlyphLord glyphLord, PaintWhat paintWhat) {
        ((OclMicroblockInstance) microblock).getLayoutDefinition().paint(graphics, microblock, microblock.getShapeLayout(), valueSetIdentifier, evaluator, glyphLord, paintWhat);
    }

    @Override
    public Microblock createMicroblock(ValueSetIdentifier valueSetIdentifier) {
        // A new block's layout starts with no receptacle definitions, so its shape and receptacles
        // are set here before it is returned.
        final OclMicroblockInstance microblock = new OclMicroblockInstance(this, valueSetIdentifier);
        calculateReceptacles(microblock, valueSetIdentifier);
        return microblock;
    }

    @Override
    public String getHelpID() {
        return NAME;
    }

    /**
     * propertyAssociations, duplicatedEditorProperties, protocolMappableProperties and
     * comparableProperties are not passed on; the constructor supplies its own values in their
     * place.
     */
    @Override
    public MicroblockDefinition createMicroblockDefinition(String definitionName, String displayNameResourceKey, Property defaultProperties,
                                                           List<EditorDefinitionPiece> editorDefinitionComponents, LayoutDefinition layoutDefinition, String menuImageResourceKey, WellKnownProperties wellKnownProperties,
                                                           XData xData, CompiledDefinition compiledDefinition, List<VisibleProperty> visibleProperties, MicroblockDefinitionFlags flags,
                                                           List<CompiledProperty> compiledProperties, List<MetricProperty> metricProperties, Rectangle compiledBoundsOffsets,
                                                           DefinitionVersionInfo definitionVersionInfo, boolean hasEikonEquivalent, List<GQLProperty> pathTranslations, List<EditOrderField> editOrderFields,
                                                           List<PropertyAssociation> propertyAssociations, List<Path> duplicatedEditorProperties, String defaultReferenceName,
                                                           RestrictionLevel restrictionLevel, List<BACnetObject> protocolMappableProperties, ComparableProperties comparableProperties,
                                                           List<EquipmentClassification> allowedEquipmentClassifications, List<EquipmentClassification> disallowedEquipmentClassifications) {
        return new OclMicroblockDefinitionInstance(definitionName, displayNameResourceKey, defaultProperties, editorDefinitionComponents, layoutDefinition, menuImageResourceKey, wellKnownProperties, xData, compiledDefinition,
                visibleProperties, flags, compiledProperties, metricProperties, compiledBoundsOffsets, definitionVersionInfo, hasEikonEquivalent, pathTranslations,
                editOrderFields, defaultReferenceName, restrictionLevel, allowedEquipmentClassifications, disallowedEquipmentClassifications);
    }

    /**
     * Blocks found in the destination logic list's groupings get the copied pieces with the
     * read-only OCL text field, and all other blocks get the normal pieces. editedThing is cast to
     * Microblock, so only microblocks may be passed.
     */
    @Override
    public DisplayedFieldEditor createDisplayedFieldEditor(final DisplayedFieldEditorInfo displayedFieldEditorInfo, final LogicList destinationLogicList, final Definitionable editedThing,
                                                           final UndoList undoLord, final ServiceDirector serviceDirector, final ValueSetIdentifier valueSetId) {
        List<EditorDefinitionPiece> editorDefinitionPieces = getEditorDefinitionPieces();
        if (destinationLogicList.getGroupings().contains((Microblock)editedThing)) {
            editorDefinitionPieces = nonEditableEditorDefinitionPieces;
        }
        return new MicroblockInstanceDisplayedFieldEditor(displayedFieldEditorInfo, undoLord, (Microblock) editedThing, destinationLogicList, valueSetId, editorDefinitionPieces);
    }
}
