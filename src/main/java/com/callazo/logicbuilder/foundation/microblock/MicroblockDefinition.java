package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.ImageCache;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

/**
 *  A <CODE>MicroBlockDefinition</CODE> is the container for all
 * information needed by the compiler to translate a microblock into
 * a program object.
 */
public interface MicroblockDefinition extends Definition
{
    /**
     * Contract for everything the compiler and the editors need from one microblock definition.
     * Implementations are looked up through Definition and produce Microblock instances.
     */
    String getMicroblockType();

    /**
     * Obtain the resource key of the string that describes the microblock type to the user.
     *
     * @return a string, possibly empty
     */
    @Override
    String getDisplayNameResourceKey();

    /**
     * Returns the default value for a property.
     * @param path The given property
     * @return Returns the default value.
     */
    String getDefaultValue(final Path path);

    /**
     * Get the editor definition pieces of the microblock
     * @return A list of editor definition pieces.
     */
    @Override
    List<EditorDefinitionPiece> getEditorDefinitionPieces();

    /**
     * Calculate the receptacles for a microblock.
     * @param microblock A microblock
     * @param valueSetIdentifier A value set identifier
     */
    void calculateReceptacles(final Microblock microblock, final ValueSetIdentifier valueSetIdentifier);

    EditorType getEditorType(final String editorTypeString);

    Path getPathFromGQL(final String gql);

    GQLProperty getGQLProperty(final Path compiledPropertyName, final boolean includeMetaLocation);

    /**
     * Create and initialize a microblock based on the definition. The initialized microblock will include
     * all visible properties, (with default values).  Also, all convenience properties will be set to a null value
     * and receptacles calculated based on current property values.
     * 
     * @param valueSetIdentifier The value set against which the microblock should be read
     * @return A microblock
     */
    Microblock createMicroblock(final ValueSetIdentifier valueSetIdentifier);

    /**
     * Pass the same paintWhat flags that were used to build any ImageCache, since the cache is
     * tied to what was painted.
     */
    void paint(final Graphics2D g, final Microblock microblock, final ValueSetIdentifier vsIdentifier, final Evaluator evaluator, final GlyphLord glyphLord, final PaintWhat paintWhat);

    /**
     * Create an image cache that can be fed to paint() methods to speed up painting.
     *
     * @param microblock the microblock to paint
     * @param vsIdentifier the value set identifier for the microblock
     * @param glyphLord the glyph lord you wish to use to paint the image cache
     * @param paintWhat the set of flags for what you wish to paint
     * @return an image cache that will speed up subsequent calls to paint on the same microblock
     */
    ImageCache createImageCache(final Microblock microblock, final ValueSetIdentifier vsIdentifier, final GlyphLord glyphLord, final PaintWhat paintWhat);

    /**
     * Creates a microblock editor.
     * @param serviceDirector A service director.
     * @param canChangeReferenceName Whether or not the user has permission to change
     * the reference name of this microblock.
     * @param undoList An undo list that this action will be added to.
     * @param logicBlock The logic block associated with this <CODE>MicroblockDefinition</CODE>
     * @param editorInteraction An interface that is to used to be called when the microblock
     * is modified, changed, etc.
     * @param microblock A microblock to be edited.
     * @param vsIdentifier A value set identifier.
     * @param resourceDirector A resource director
     * @param graphicInfo Graphic information for the microblock
     * @param context The way this operation will be used in broader application context.
     * @param menuOrders The menu order container
     * @param controlProgram The control program that will contain this microblock
     * @return A definitionable editor.
     */
    @Override
    DefinitionableEditor createAddEditor(final ServiceDirector serviceDirector, final boolean canChangeReferenceName, final UndoList undoList,
                                         final LogicBlock logicBlock, final EditorInteraction editorInteraction, final Modifiable microblock,
                                         final ValueSetIdentifier vsIdentifier, final ResourceDirector resourceDirector, final GraphicPropertyService.GraphicInfo graphicInfo,
                                         final Foundation.ApplicationContext context, final RnetMenuOrderContainer menuOrders, final ControlProgram controlProgram);

    /**
     * Creates a microblock editor.
     * @param logicPage The logic page on which this microblock lives
     * @param definitionable The microblock to be edited.
     * @param undoList An undo list that this action will be added to.
     * @param editorInteraction Actions that the editor needs to call back.
     * @param modifiable The parent of the microblock or receptacle being edited.
     * @param vsIdentifier The value set against which to read the properties
     * @return A DefinitionableEditor for editing the definitionable.
     */
    @Override
    DefinitionableEditor createEditor(final LogicList logicPage, final Definitionable definitionable, final UndoList undoList, final EditorInteraction editorInteraction, final Modifiable modifiable, final ValueSetIdentifier vsIdentifier);

    @Override
    DisplayedFieldEditor createDisplayedFieldEditor(final DisplayedFieldEditorInfo displayedFieldEditorInfo, final LogicList logicPage,
                                                    final Definitionable definitionable, final UndoList undoList,
                                                    final ServiceDirector serviceDirector, final ValueSetIdentifier vsIdentifier);

    /**
     * Edits exactly one property at path. lockedFromUser and designTimeEnabled decide whether that
     * field may be changed in the current context.
     */
    DisplayedFieldEditor createSinglePropertyDisplayedFieldEditor(final DisplayedFieldEditorInfo displayedFieldEditorInfo, final Path path, final LogicList logicPage,
                                                                  final Definitionable definitionable, final UndoList undoList,
                                                                  final EditorInteraction editorInteraction, final Modifiable modifiable,
                                                                  final ServiceDirector serviceDirector, final ValueSetIdentifier vsIdentifier,
                                                                  final LockedFromUser lockedFromUser, final DesignTimeEnabled designTimeEnabled);

    /**
     * Gets the layout definition used for painting the microblock and for
     * positioning its connectable items (inputs and outputs (receptacles)).
     *
     * @return The layout definition of the microblock.
     */
    LayoutDefinition getLayoutDefinition();

    /**
     * Deep copy the properties
     * @return a deep copy of the properties
     */
    ImmutableProperty getDeepCopyOfProperties();

    /**
     * Walks the definition's properties and calls the visitor for each one.
     */
    void visitProperties (final PropertyVisitor visitor);

    interface PropertyVisitor {
        /**
         * The returned boolean lets the visitor signal to the walker; what the value does is
         * decided by the implementation of visitProperties.
         */
        boolean visitProperty(final ImmutableProperty immutableProperty);
    }

    /**
     * Gets the menu image resource key.
     * @return The menu image resource key.
     */
    @Override
    String getMenuImageResourceKey();

    String getPreviewImageResourceKey();

    /**
     * Get the path to the given named property.
     * @param namedProperty the named property in question
     * @return If the property exists, its path; otherwise null.
     */
    Path getNamedPropertyXPath(final WellKnownProperty namedProperty);

    /**
     * A list of the named properties for this microblock
     * @return A list of the named properties.
     */
    List getNamedPropertyConstants();

    WellKnownProperties getWellKnownProperties();

    ComparableProperties getComparableProperties();

    List<BACnetObject> getProtocolMappableBACnetObjects();


    List<VisibleProperty> getVisibleProperties();
    List<CompiledProperty> getCompiledProperties();
    CompiledProperty getCompiledProperty(final String name);
    List<GQLProperty> getPathTranslationProperties();
    List<PropertyAssociation> getPropertyAssociations();
    /**
     * Appends one association even though the name is plural. Call it with one association at a
     * time.
     */
    void addPropertyAssociations(final PropertyAssociation propertyAssociation);
    List<Path> getDuplicatedEditorProperties();
    List<EditOrderField> getEditOrderFields();
    List<MetricProperty> getMetricProperties();

    Rectangle getCompiledBoundsOffsets();

    CompiledDefinition getCompiledDefinition();
    XData getXData();

    DefinitionVersionInfo getDefinitionVersionInfo();

    boolean hasEikonEquivalent();

    MicroblockDefinitionFlags getMicroblockDefinitionFlags();

    PropertyInfo getPropertyInfo(final Path propertyPath, final boolean isMetric);

    String getDefaultReferenceName();

    /**
     * Factory that builds a new definition from the given parts, passing every part explicitly.
     * The two equipment-classification lists set where the block may be used, and restrictionLevel
     * is the value later returned by getRestrictionLevel.
     */
    MicroblockDefinition createMicroblockDefinition(String referenceName,
                                                    String displayNameKey,
                                                    Property properties,
                                                    List<EditorDefinitionPiece> editorDefinitionPieces,
                                                    LayoutDefinition layoutDefinition,
                                                    String menuImageName,
                                                    WellKnownProperties wellKnownProperties,
                                                    XData xData,
                                                    CompiledDefinition compiledDefinition,
                                                    List<VisibleProperty> visibleProperties,
                                                    MicroblockDefinitionFlags flags,
                                                    List<CompiledProperty> compiledProperties,
                                                    List<MetricProperty> metricProperties,
                                                    Rectangle compiledBoundsOffsets,
                                                    DefinitionVersionInfo microblockDefinitionFormatAndLibraryVersions,
                                                    boolean hasEikonEquivalent,
                                                    List<GQLProperty> pathTranslationProperties,
                                                    List<EditOrderField> editOrderFields,
                                                    List<PropertyAssociation> propertyAssociations,
                                                    List<Path> duplicatedEditorProperties,
                                                    final String defaultReferenceName,
                                                    final RestrictionLevel restrictionLevel,
                                                    final List<BACnetObject> protocolMappableBACnetObjects,
                                                    final ComparableProperties comparableProperties,
                                                    final List<EquipmentClassification> allowedEquipmentClassifications,
                                                    final List<EquipmentClassification> disallowedEquipmentClassifications
    );

    /**
     * Permission depends on the application context, so the same definition can be usable in one
     * context and not in another.
     */
    boolean hasPermissionToUse(final Foundation.ApplicationContext applicationContext);

    RestrictionLevel getRestrictionLevel();

    List<EquipmentClassification> getAllowedEquipmentClassifications();
    List<EquipmentClassification> getDisallowedEquipmentClassifications();

    /**
     * The visitor returns nothing, so every displayed-field piece is visited and there is no early
     * stop, unlike PropertyVisitor.
     */
    void visitPropertyDisplayedFields(final PropertyDisplayedFieldVisitor visitor);

    interface PropertyDisplayedFieldVisitor {
        void visitProperty(PropertyDisplayedFieldPieceInterface displayedFieldPiece);
    }

    boolean isMetaMicroblock();

    List<ExternalLink> getExternalLinks();

    /**
     * Paths of properties whose choice lists may be customized. They are listed here, separate
     * from the fixed choices stored in the definition.
     */
    List<Path> getPotentiallyCustomizedChoices();
}
