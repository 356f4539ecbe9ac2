/*
 * Describes a multiblock type and keeps an inner LogicBlock, a minimum version and the last
 * instance it created. The constructor gives the parent class mostly empty or null parts, then
 * sets the menu image key from the resource prefix. createMicroblock, which createAddEditor also
 * calls, builds a MultiblockInstance, has calculateReceptacles fill it, and stores it so isSecure
 * can ask it. The private assistant returned by createGeneratorAssistant makes
 * MultiblockReceptacle objects and links each one back to its IO point. A static walk collects the
 * distinct definitions used in a logic block and in every nested block.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.GeneratorAssistant;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.AddMultiblockEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of a multiblock, holding the logic block its instances are built from.
 */
public class MultiblockDefinition extends MicroblockDefinitionInstance
{
    /**
     * Stays 0.0f until setMinimumVersion is called.
     */
    private float minimumVersion;
    /**
     * Each definition starts with its own empty LogicBlock; there is no setter, so callers fill it
     * through the reference that getLogicBlock returns.
     */
    private LogicBlock logicBlock = new LogicBlock();
    /**
     * isMultiblockDefinition checks definition names against this prefix, and getDefinitionPrefix
     * returns it.
     */
    private static final String NORMAL_DEFINITION_PREFIX = "custom";
    /**
     * The constructor builds the menu image key from this prefix, giving
     * "multiblock-menu-image.png".
     */
    private static final String NORMAL_RESOURCE_PREFIX = "multiblock";
    /** We store the multiblock instance that comes from this definition (obtained later via createMicroblock(ValueSetIdentifier) */
    private MultiblockInstance microblock;

    /**
     * Only the name, type, default properties, editor pieces, shape, flags, version info,
     * well-known properties, edit order fields, reference name, restriction level and equipment
     * lists come from the caller; every other part is fixed here.
     */
    public MultiblockDefinition(String definitionName
                                , String multiBlockType
                                , ImmutableProperty defaultProperties
                                , List<EditorDefinitionPiece> editorDefinitionComponents
                                , LayoutDefinition shapeDefinition
                                , MicroblockDefinitionFlags flags
                                , DefinitionVersionInfo definitionVersionInfo
                                , WellKnownProperties wellKnownProperties
                                , List<EditOrderField> editOrderFields
                                , String defaultReferenceName
                                , RestrictionLevel restrictionLevel
                                , List<EquipmentClassification> allowedEquipmentClassifications
                                , List<EquipmentClassification> disallowedEquipmentClassifications)
    {
        // The parent gets null for the display name key and the menu image key, an empty
        // StaticCompiledDefinition, empty property lists, a zero Rectangle and false for
        // hasEikonEquivalent. The menu key is set after super returns because Java does not allow
        // instance methods such as getResourcePrefix to be called inside the super arguments.
        super(definitionName
              , null
              , multiBlockType
              , defaultProperties
              , editorDefinitionComponents
              , shapeDefinition
              , null
              , wellKnownProperties
              , new ComparableProperties()
              , null
              , null
              , new StaticCompiledDefinition("")
              , new ArrayList<VisibleProperty>()
              , flags
              , new ArrayList<CompiledProperty>()
              , new ArrayList<MetricProperty>()
              , new Rectangle()
              , definitionVersionInfo
              , false
              , new ArrayList<GQLProperty>()
              , editOrderFields
              , new ArrayList<PropertyAssociation>()
              , new ArrayList<Path>()
              , defaultReferenceName
              , restrictionLevel
              , new ArrayList<ExternalLink>()
              , null
              , allowedEquipmentClassifications
              , disallowedEquipmentClassifications
             );

        //set the menu image resource key from the resource prefix.
        this.menuImageResourceKey = (getResourcePrefix() + "-menu-image.png").toLowerCase();
    }

    public String getDefinitionPrefix()
    {
        return NORMAL_DEFINITION_PREFIX;
    }

    public String getResourcePrefix()
    {
        return NORMAL_RESOURCE_PREFIX;
    }

    /**
     * Creates and returns a multiblock, and stores a reference to this multiblock internally.
     * <p>
     * Note that this method mutates the state of this class!
     */
    @Override
    public Microblock createMicroblock(ValueSetIdentifier valueSetIdentifier)
    {
        // Every call makes a new instance and replaces the stored one, so isSecure always reflects
        // the most recently created instance, including one made only for an add editor.
        MultiblockInstance microblock = new MultiblockInstance(this, valueSetIdentifier);
        calculateReceptacles(microblock, valueSetIdentifier);
        //Note: This is a side effect. We update our internal reference to the relevant multiblock.
        this.microblock = microblock;
        return microblock;
    }

    @Override
    public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector
                                                , boolean selectAfterAdding
                                                , UndoList undoLord
                                                , LogicBlock target
                                                , EditorInteraction interaction
                                                , Modifiable modifiable
                                                , ValueSetIdentifier defaultValueSetIdentifier
                                                , ResourceDirector resourceDirector
                                                , GraphicPropertyService.GraphicInfo graphicInfo
                                                , Foundation.ApplicationContext applicationContext
                                                , RnetMenuOrderContainer rnetMenuOrderContainer
                                                , ControlProgram controlProgram)
    {
        // Building the add editor creates a new multiblock from the default value set through
        // createMicroblock, so it also updates the instance that this definition remembers.
        return new AddMultiblockEditor(serviceDirector
                                       , selectAfterAdding
                                       , undoLord
                                       , target
                                       , createMicroblock(defaultValueSetIdentifier)
                                       , interaction
                                       , modifiable
                                       , defaultValueSetIdentifier
                                       , resourceDirector
                                       , graphicInfo
                                       , rnetMenuOrderContainer
                                       , controlProgram);
    }

    @Override
    public boolean hasPermissionToUse(Foundation.ApplicationContext applicationContext)
    {
        // Always denies use, whatever application context is passed.
        return false;
    }

    /**
     * Returns true if the multiblock created from this definition is secure
     * @return if the multiblock created from this definition is secure
     */
    public boolean isSecure()
    {
        // Requires that createMicroblock has already run; until then the stored instance is null
        // and this call throws NullPointerException.
        return this.microblock.isSecure();
    }

    @Override
    public DefinitionableEditor createEditor(LogicList destinationLogicList
                                             , Definitionable editedThing
                                             , UndoList undoLord
                                             , EditorInteraction interaction
                                             , Modifiable modifiable
                                             , ValueSetIdentifier valueSetIdentifier)
    {
        // Adds no behavior; it only forwards every argument to the parent's editor.
        return super.createEditor(destinationLogicList, editedThing, undoLord, interaction, modifiable, valueSetIdentifier);
    }

    @Override
    public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo
                                                           , LogicList destinationLogicList
                                                           , Definitionable editedThing
                                                           , UndoList undoLord
                                                           , ServiceDirector serviceDirector
                                                           , ValueSetIdentifier valueSetId)
    {
        // editedThing must be a Microblock, or the cast throws ClassCastException; the editor gets
        // this definition's own editor pieces.
        return new MultiblockInstanceDisplayedFieldEditor(displayedFieldEditorInfo
                , undoLord
                , (Microblock) editedThing
                , destinationLogicList
                , valueSetId
                , this.getEditorDefinitionPieces());
    }


    @Override
    public String getDisplayNameResourceKey()
    {
        // The same key is returned for every multiblock definition, whatever its definitionName.
        return "multiblock-base";
    }

    @Override
    public String getHelpID()
    {
        // Multiblock definitions report no help ID.
        return null;
    }

    /**
     * Changes the definition name of this definition.
     */
    public void setDefinitionName(String definitionName)
    {
        // Writes the inherited field directly, and getDefinitionName reads it back from there.
        this.definitionName = definitionName;
    }

    @Override
    public String getDefinitionName()
    {
        return this.definitionName;
    }

    public LogicBlock getLogicBlock()
    {
        return this.logicBlock;
    }

    /**
     * Returns the definitions in the order they are first met, depth first, with no repeats. For
     * example, if the top block holds multiblocks A and B of definition D1 and A holds C of
     * definition D2, the result is [D1, D2]. An empty logic list gives an empty list.
     */
    public static List<MultiblockDefinition> getAllMultiblockDefinitions(LogicBlock logicBlock)
    {
        List<MultiblockDefinition> allMultiblockDefinitions = new ArrayList<>();
        getAllMultiblocks(logicBlock, allMultiblockDefinitions);
        return allMultiblockDefinitions;
    }

    private static void getAllMultiblocks(LogicBlock logicBlock, List<MultiblockDefinition> allMultiblockDefinitions)
    {
        // Every multiblock's definition must be a MultiblockDefinition or the cast throws.
        // contains uses equals(Object), which the MultiblockDefinition overload below does not
        // override. The method recurses into every instance's inner block, even when that
        // instance's definition was already recorded.
        for (Multiblock multiblock : logicBlock.getLogicList().getMultiblocks())
        {
            MultiblockDefinition definition = (MultiblockDefinition) multiblock.getDefinition();
            if (!allMultiblockDefinitions.contains(definition))
            {
                allMultiblockDefinitions.add(definition);
            }
            getAllMultiblocks(multiblock.getLogicBlock(), allMultiblockDefinitions);
        }
    }

    public boolean equals(MultiblockDefinition otherDefinition)
    {
        // This overload always returns false. Because it takes MultiblockDefinition rather than
        // Object, Java picks it only when the argument's static type is MultiblockDefinition;
        // collections and callers typed as Object use equals(Object) instead.
        return false;
    }

    @Override
    protected GeneratorAssistant createGeneratorAssistant(Microblock microblock)
    {
        return new MultiblockGeneratorAssistant(microblock);
    }

    public float getMinimumVersion()
    {
        return minimumVersion;
    }

    public void setMinimumVersion(float minimumVersion)
    {
        // Stored as given with no range check.
        this.minimumVersion = minimumVersion;
    }

    public static boolean isMultiblockDefinition(String definitionName)
    {
        // The match is case-sensitive, so "customPump" matches and "Custom" does not; a null name
        // throws NullPointerException.
        return definitionName.startsWith(NORMAL_DEFINITION_PREFIX);
    }


    /**
     * Changes only how receptacles are made for a multiblock instance; everything else comes from
     * the parent assistant.
     */
    private class MultiblockGeneratorAssistant extends MicroblockDefinitionInstance.MicroblockGeneratorAssistant
    {
        public MultiblockGeneratorAssistant(Microblock microblock)
        {
            super(microblock);
        }

        @Override
        public Receptacle instantiateReceptacle(ReceptacleDefinition definition)
        {
            // Every receptacle definition reaching this assistant must be a
            // MultiblockReceptacleDefinition, or the cast throws.
            MultiblockReceptacleDefinition multiblockReceptacleDefinition = (MultiblockReceptacleDefinition) definition;
            // The microblock field comes from the parent assistant and must be a Multiblock. After
            // the receptacle is built, the IO point's own receptacle is pointed at it. Each new
            // multiblock instance therefore points that IO point receptacle at its latest outer
            // receptacle.
            MultiblockReceptacle multiblockReceptacle = new MultiblockReceptacle((Multiblock) microblock
                    , multiblockReceptacleDefinition);

            // Link the receptacle of the associated IO point to this receptacle.
            multiblockReceptacleDefinition.getMultiblockIOPoint().getMultiblockReceptacle().setMultiblockReceptacle(multiblockReceptacle);

            return multiblockReceptacle;
        }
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
        // Always throws, whatever arguments are passed; a multiblock definition cannot be copied
        // through this factory.
        throw new RuntimeException("This is not possible. You cannot edit a multiblock definition this way. You will be able to eventually, but not today.");
    }
}
