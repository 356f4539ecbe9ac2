/*
 * Defines multiblock IO points and fixes isInput and Type for every MultiblockIOPoint it creates.
 * At construction it rewrites the layout's input and output receptacle lists so that each entry is
 * wrapped in a MultiblockIOPointReceptacleDefinition. Its private generator assistant depends on
 * that wrapping, because it casts each definition back when it builds MultiblockIOPointReceptacle
 * objects. createMicroblockDefinition builds a fresh definition from new parts but keeps this
 * definition's isInput and type.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.GeneratorAssistant;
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
import java.util.Iterator;
import java.util.List;

public class MultiblockIOPointDefinition extends MicroblockDefinitionInstance
{
    /**
     * Both values are passed to every MultiblockIOPoint that createMicroblock builds and to any
     * definition that createMicroblockDefinition makes.
     */
    private boolean isInput;
    private Type type;

    public MultiblockIOPointDefinition(String definitionName
                                , String displayNameKey
                                , ImmutableProperty defaultProperties
                                , List<EditorDefinitionPiece> editorDefinitionComponents
                                , LayoutDefinition layoutDefinition
                                , String menuImageResourceKey
                                , WellKnownProperties wellKnownProperties
                                , XData xData
                                , CompiledDefinition compiledDefinition
                                , List<VisibleProperty> visibleProperties
                                , MicroblockDefinitionFlags flags
                                , List<CompiledProperty> compiledProperties
                                , List<MetricProperty> metricProperties
                                , Rectangle compiledBoundsOffsets
                                , DefinitionVersionInfo definitionVersionInfo
                                , boolean hasEikonEquivalent
                                , List<GQLProperty> pathTranslations
                                , List<EditOrderField> editOrderFields
                                , boolean isInput
                                , Type type
                                , String defaultReferenceName
                                , RestrictionLevel restrictionLevel
                                , List<EquipmentClassification> allowedEquipmentClassifications
                                , List<EquipmentClassification> disallowedEquipmentClassifications)
    {
        // Unlike the other parameters, comparable properties are always a new empty set here,
        // property associations and the twenty-seventh argument are null, and duplicated editor
        // properties and external links are new empty lists.
        super(definitionName
              , displayNameKey
              , "MULTIIO" //definition prefix used for multiblock IO points
              , defaultProperties,
              editorDefinitionComponents
              , layoutDefinition
              , menuImageResourceKey
              , wellKnownProperties
              , new ComparableProperties()
              , null
              , xData
              , compiledDefinition
              , visibleProperties
              , flags
              , compiledProperties
              , metricProperties
              , compiledBoundsOffsets
              , definitionVersionInfo
              , hasEikonEquivalent
              , pathTranslations
              , editOrderFields
              , null
              , new ArrayList<Path>()
              , defaultReferenceName
              , restrictionLevel
              , new ArrayList<ExternalLink>()
              , null
              , allowedEquipmentClassifications
              , disallowedEquipmentClassifications
             );

        this.isInput = isInput;
        this.type = type;

        // Rewrites the lists returned by the layout definition in place, inputs first and then
        // outputs, so the instance assistant's casts hold for every receptacle definition this
        // layout gives it.
        convertReceptacles(layoutDefinition.getInputReceptacleDefinitions());
        convertReceptacles(layoutDefinition.getOutputReceptacleDefinitions());
    }

    /**
     * Takes a snapshot before clearing because adding to the list while iterating it would fail.
     * For example, [a, b] becomes [wrapped a, wrapped b] in the same order, and an empty list
     * stays empty. The list must be modifiable, or clear throws UnsupportedOperationException.
     */
    private void convertReceptacles(List<ReceptacleDefinition> realReceptacleDefinitions)
    {
        List<ReceptacleDefinition> newReceptacleDefinitions = new ArrayList<ReceptacleDefinition>(realReceptacleDefinitions);
        realReceptacleDefinitions.clear();
        for (Iterator<ReceptacleDefinition> iterator = newReceptacleDefinitions.iterator(); iterator.hasNext(); )
        {
            ReceptacleDefinition receptacleDefinition = iterator.next();
            MultiblockIOPointReceptacleDefinition newReceptacleDefinition = new MultiblockIOPointReceptacleDefinition(receptacleDefinition);
            realReceptacleDefinitions.add(newReceptacleDefinition);
        }
    }

    @Override
    public Microblock createMicroblock(ValueSetIdentifier valueSetIdentifier)
    {
        // Unlike MultiblockDefinition, this definition keeps no reference to the created point;
        // calculateReceptacles fills its receptacles before the point is returned.
        MultiblockIOPoint microblock = new MultiblockIOPoint(this, isInput, type, valueSetIdentifier);
        calculateReceptacles(microblock, valueSetIdentifier);
        return microblock;
    }


    @Override
    protected GeneratorAssistant createGeneratorAssistant(Microblock microblock)
    {
        // Returns the assistant that builds MultiblockIOPointReceptacle objects for the given
        // point.
        return new MultiblockIOPointGeneratorAssistant(microblock);
    }

    private class MultiblockIOPointGeneratorAssistant extends MicroblockDefinitionInstance.MicroblockGeneratorAssistant
    {
        public MultiblockIOPointGeneratorAssistant(Microblock microblock)
        {
            super(microblock);
        }

        @Override
        public Receptacle instantiateReceptacle(ReceptacleDefinition definition)
        {
            // The microblock must be a MultiblockIOPoint and the definition a
            // MultiblockIOPointReceptacleDefinition; the constructor's conversion makes the second
            // hold for receptacles from this definition's layout.
            return new MultiblockIOPointReceptacle((MultiblockIOPoint)microblock, (MultiblockIOPointReceptacleDefinition)definition);
        }
    }

    public boolean isInput()
    {
        return isInput;
    }

    public Type getType()
    {
        return type;
    }

    @Override
    public MicroblockDefinition createMicroblockDefinition(String definitionName
            , String displayNameResourceKey
            , Property defaultProperties
            , List<EditorDefinitionPiece> editorDefinitionComponents
            , LayoutDefinition layoutDefinition
            , String menuImageResourceKey
            , WellKnownProperties wellKnownProperties
            , XData xData
            , CompiledDefinition compiledDefinition
            , List<VisibleProperty> visibleProperties
            , MicroblockDefinitionFlags flags
            , List<CompiledProperty> compiledProperties
            , List<MetricProperty> metricProperties
            , Rectangle compiledBoundsOffsets
            , DefinitionVersionInfo definitionVersionInfo
            , boolean hasEikonEquivalent
            , List<GQLProperty> pathTranslations
            , List<EditOrderField> editOrderFields
            , List<PropertyAssociation> propertyAssociations
            , List<Path> duplicatedEditorProperties
            , String defaultReferenceName
            , RestrictionLevel restrictionLevel
            , List<BACnetObject> protocolMappableProperties
            , ComparableProperties comparableProperties
            , List<EquipmentClassification> allowedEquipmentClassifications
            , List<EquipmentClassification> disallowedEquipmentClassifications
            )
    {
        // The new definition's constructor converts the receptacle lists of the given
        // layoutDefinition in place, just as this definition's constructor did for its own layout.
        return new MultiblockIOPointDefinition(definitionName
                , displayNameResourceKey
                , defaultProperties
                , editorDefinitionComponents
                , layoutDefinition
                , menuImageResourceKey
                , wellKnownProperties
                , xData
                , compiledDefinition
                , visibleProperties
                , flags
                , compiledProperties
                , metricProperties
                , compiledBoundsOffsets
                , definitionVersionInfo
                , hasEikonEquivalent
                , pathTranslations
                , editOrderFields
                , isInput
                , type
                , defaultReferenceName
                , restrictionLevel
                , allowedEquipmentClassifications
                , disallowedEquipmentClassifications
                );
    }
}
