/*
 * Defines microblocks tied to a meta context and creates instances of them. The constructor
 * forwards most settings to the superclass, using the context's name for both of the first two
 * arguments and the literal "META" for the third, with a new empty list and a null in two later
 * slots. Each createMicroblock call builds a MetaMicroblockInstance, names it from a counter
 * shared by every definition in the process, draws a unique ID from an IDCounter built on this
 * definition, and records that ID for getLastIDUsed. createMicroblockDefinition builds a sibling
 * definition whose context is looked up by the new name.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.IDCounter;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class MetaMicroblockDefinitionInstance extends MicroblockDefinitionInstance implements IDCounter.Identifiable
{
    /**
     * Handed to every instance this definition creates; MetaMicroblockInstance.equals compares it
     * by identity.
     */
    private MetaContextID metaContextID;
    /**
     * Static, so the sequence is shared by all definitions: the first block created anywhere is
     * named meta0 and the next meta1, whichever definition creates it. Nothing here resets it.
     */
    private static int suffix = 0;
    /**
     * Zero until the first block is created, then the ID of the most recently created one.
     */
    private long lastUniqueIdentifier;

    public MetaMicroblockDefinitionInstance(MetaContextID metaContextID, ImmutableProperty defaultProperties, List<EditorDefinitionPiece> editorDefinitionComponents,
                                            LayoutDefinition layoutDefinition, String menuImageResourceKey, WellKnownProperties wellKnownProperties,
                                            ComparableProperties comparableProperties, List<BACnetObject> protocolMappableProperties, XData xData,
                                            CompiledDefinition compiledDefinition, List<VisibleProperty> visibleProperties, MicroblockDefinitionFlags flags,
                                            List<CompiledProperty> compiledProperties, List<MetricProperty> metricProperties, Rectangle compiledBoundsOffsets,
                                            DefinitionVersionInfo definitionVersionInfo, boolean hasESpecEquivalent, List<GQLProperty> pathTranslations,
                                            List<EditOrderField> editOrderFields, List<PropertyAssociation> propertyAssociations,
                                            List<Path> duplicatedEditorProperties, String defaultReferenceName, RestrictionLevel restrictionLevel,
                                            List<EquipmentClassification> allowedEquipmentClassifications, List<EquipmentClassification> disallowedEquipmentClassifications)
    {
        super(metaContextID.getName(), metaContextID.getName(), "META", defaultProperties, editorDefinitionComponents, layoutDefinition,
                menuImageResourceKey, wellKnownProperties, comparableProperties, protocolMappableProperties, xData, compiledDefinition,
                visibleProperties, flags, compiledProperties, metricProperties, compiledBoundsOffsets, definitionVersionInfo, hasESpecEquivalent,
                pathTranslations, editOrderFields, propertyAssociations, duplicatedEditorProperties, defaultReferenceName, restrictionLevel,
                new ArrayList<>(), null, allowedEquipmentClassifications, disallowedEquipmentClassifications);

        this.metaContextID = metaContextID;
    }

    @Override
    public Microblock createMicroblock(ValueSetIdentifier defaultValueSetIdentifier)
    {
        return createMetaMicroblock(defaultValueSetIdentifier);
    }

    private Microblock createMetaMicroblock(ValueSetIdentifier defaultValueSetIdentifier)
    {
        // The reference name is fixed before the unique ID is assigned.
        Microblock newMicroblock = new MetaMicroblockInstance(metaContextID, this, defaultValueSetIdentifier, generateReferenceName());
        // A fresh counter is built on each call and given this definition as its Identifiable.
        IDCounter idCounter = new IDCounter(this);
        long nextID = idCounter.getNextID();
        newMicroblock.setUniqueID(nextID);
        // Stored after the ID is set on the block, so getLastIDUsed matches the newest block.
        lastUniqueIdentifier = nextID;

        return newMicroblock;
    }

    private String generateReferenceName()
    {
        // Post-increment returns the current number and then advances it: with suffix at 2 the
        // result is "meta2" and suffix becomes 3.
        return "meta" + (suffix++);
    }

    public MicroblockDefinition createMicroblockDefinition(String newDefinitionName, String displayNameResourceKey, Property defaultProperties,
                                                           List<EditorDefinitionPiece> editorDefinitionComponents,
                                                           LayoutDefinition newBitmap, String menuImageResourceKey, WellKnownProperties wellKnownProperties,
                                                           XData xData, CompiledDefinition compiledDefinition, List<VisibleProperty> visibleProperties,
                                                           MicroblockDefinitionFlags flags, List<CompiledProperty> compiledProperties, List<MetricProperty> metricProperties,
                                                           Rectangle compiledBoundsOffsets, DefinitionVersionInfo definitionVersionInfo, boolean hasESpecEquivalent,
                                                           List<GQLProperty> pathTranslations, List<EditOrderField> editOrderFields,
                                                           List<PropertyAssociation> propertyAssociations, List<Path> duplicatedEditorProperties,
                                                           String defaultReferenceName, RestrictionLevel restrictionLevel,
                                                           List<BACnetObject> protocolMappableProperties, ComparableProperties comparableProperties,
                                                           List<EquipmentClassification> allowedEquipmentClassifications,
                                                           List<EquipmentClassification> disallowedEquipmentClassifications)
    {
        // The new definition's names come from the context found by MetaContextID.get, because the
        // constructor derives both name arguments from the context.
        MetaContextID metaContextID = MetaContextID.get(newDefinitionName);

        // The argument order differs from this method's parameters: comparableProperties and
        // protocolMappableProperties move ahead of xData to match the constructor.
        return new MetaMicroblockDefinitionInstance(metaContextID, defaultProperties, editorDefinitionComponents, newBitmap, menuImageResourceKey,
                wellKnownProperties, comparableProperties, protocolMappableProperties, xData, compiledDefinition, visibleProperties, flags,
                compiledProperties, metricProperties, compiledBoundsOffsets, definitionVersionInfo, hasESpecEquivalent, pathTranslations,
                editOrderFields, propertyAssociations, duplicatedEditorProperties, defaultReferenceName, restrictionLevel,
                allowedEquipmentClassifications, disallowedEquipmentClassifications);
    }

    /**
     * Always true for definitions of this class.
     */
    public boolean isMetaMicroblock()
    {
        return true;
    }

    @Override
    public long getLastIDUsed()
    {
        return lastUniqueIdentifier;
    }
}
