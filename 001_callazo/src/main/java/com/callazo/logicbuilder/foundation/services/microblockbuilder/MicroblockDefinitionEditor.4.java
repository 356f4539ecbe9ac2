package com.callazo.logicbuilder.foundation.services.microblockbuilder;
import com.callazo.green.common.foundation.ListReorderer;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.ConditionalDefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.DefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.IfElseExpression;
import com.callazo.logicbuilder.foundation.microblock.MetricProperty;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionFlags;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.PropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.microblock.StaticDefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.microblock.VisibleProperty;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.ConditionalCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.ConditionalXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.MetricBasedXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.PropertyXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits a microblock definition. The edited values are held here and turned into a new
 * definition when the editor is saved.
 */
public class MicroblockDefinitionEditor implements Evaluator {
  public static enum CompiledDefinitionType {Static, Conditional, Other};


  public interface SaveInteraction {
    public boolean saveDefinition(MicroblockDefinition definition);
  }

  //
  // Basic properties
  //
  private MicroblockDefinition definition;
  private Librarian librarian;
  private ConditionalExpressionEvaluator evaluator;
  private boolean isModified = false;
  private boolean confirmedHasNoCompiledProperties = false;
  private boolean confirmedHasNoUserVisibleProperties = false;
  private boolean confirmedHasNoEditOrderProperties = false;
  private boolean confirmedHasNoPathTranslations = false;
  private boolean confirmedHasNoMetricProperties = false;
  private MicroblockCategory category = MicroblockCategory.Unknown;
  private boolean showsUpOnLogicPage = true;
  private boolean showsUpOnPropertyPage = true;
  private boolean showsUpInGeographicTree = false;
  private boolean isAllowedInMultiblocks = false;
  private boolean hasOwnDisplayName = false;
  private boolean hasOwnCoreProperties = false;
  private boolean isBACnet = false;
  private boolean isInProgress = false;
  private boolean writeOutPreviewImage = false;
  
  //
  // Attributes for the generic "name/value" editors
  //
  private List<EditorMetricProperty> editorMetricProperties;
  
  private String originalDefinitionName;
  private String definitionName;
  private String displayNameResourceKey;
  private String previewImageResourceKey;
  private String menuImageResourceKey;
  private boolean hasEikonEquivalent;
  private Rectangle compiledBoundsOffsets;
  private String defaultReferenceName;
  private RestrictionLevel restrictionLevel;
  private List<EquipmentClassification> allowedEquipmentClassifications;
  private List<EquipmentClassification> disallowedEquipmentClassifications;

  //
  // Attributes to pass through
  //
  private MicroblockDefinitionDisplayedFieldEditor microblockDefinitionDisplayedFieldEditor;
  private List<EditorWellKnownProperty> editorWellKnownProperties = new ArrayList<>();
  private ReorderableList<EditorPathTranslationProperty> editorPathTranslationProperties;
  private Property defaultProperties;
  private ReorderableList<EditorPropertyAssociation> editorPropertyAssociations;
  private ReorderableList<EditorEditOrderField> editOrderProperties;
  private Microblock sampleMicroblock;
  private ReorderableList<EditedComparableProperty> editorComparableProperties;
  
  //
  // Attributes for version information editors
  //
  private int definitionFormatVersion;
  private float minimumLogicBuilderVersion;
  private SwitchExpression minimumLogicBuilderVersionSwitch;

  //
  // Attributes for the XData editors.
  //
  private int xDataType = 0;
  private SwitchExpression xDataSwitchExpression;
  private IfElseExpression xDataIfElseExpression;
  private String specificValueXData;
  private String metricXDataValue;
  private String standardXDataValue;
  private String propertyXDataPath;
  private String propertyXDataAttribute;
  
  //
  // Attributes for the Compiled Definition editors
  //
  private CompiledDefinitionType compiledDefinitionType;
  private SwitchExpression compiledDefinitionSwitchExpression;
  private String staticCompiledDefinition;

  //
  // Other attributes
  //
  private ValueSetIdentifier currentValueSetIdentifier;

  /**
   * Moves the given path translations up one place and returns their new indices.
   */
  public int[] movePathTranslationsPropertiesUp(List<Object> objectsToMove) {
    // The list is reordered before the indices are read, so the returned indices are the new
    // positions of the moved items.
    this.editorPathTranslationProperties.moveUp(objectsToMove);
    int[] results = ListReorderer.getIndices(this.editorPathTranslationProperties, objectsToMove);
    setIsModified();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);
    return results;
  }

  public ConditionalExpressionEvaluator getEvaluator() {
    return evaluator;
  }

  public String getDefinitionName() {
    return definitionName;
  }

  public int getDefinitionFormatVersion() {
    return definitionFormatVersion;
  }

  /**
   * Sets the (lower-cased) definition name and derives the menu and preview image keys from it.
   */
  public void setDefinitionName(String newDefinitionName) {
    // Names are kept lower-case, so "PID" and "pid" count as the same name and produce no change.
    // A null name throws here.
    newDefinitionName = newDefinitionName.toLowerCase();
    if (newDefinitionName.equals(definitionName)) {
      return;
    }
    definitionName = newDefinitionName;
    // Both image keys follow the name, e.g. "pid" gives "pid-menu-image.png" and
    // "pid-preview.png", replacing any key set by hand before.
    menuImageResourceKey = newDefinitionName + "-menu-image.png";
    previewImageResourceKey = newDefinitionName + "-preview.png";
    setIsModified();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.GENERAL_ATTRIBUTE_CHANGE);
    // Validation runs after the image keys are derived, so it checks the new name and keys
    // together.
    validateDefinitionName();
    validatePreviewImageResourceKey();
    validateMenuImageResourceKey();
  }

  /**
   * Rebuilds the sample microblock from the current definition.
   */
  void updateSampleMicroblock() {
    // The sample is rebuilt from the current definition for the current value set and always gets
    // the reference name "m001".
    sampleMicroblock = definition.createMicroblock(currentValueSetIdentifier);
    sampleMicroblock.setReferenceName("m001");
  }

  /**
   * Only works when the sample is a MicroblockInstance; any other Microblock throws
   * ClassCastException.
   */
  void updateSampleMicroblockImage() {
    ((MicroblockInstance)sampleMicroblock).updateImageCache();
  }

  /************************************************************************
   *
   *
   *
   * Methods for the raw values that get edited. These get converted into
   * the definition when it is updated.
   *
   *
   *
   ***********************************************************************
   */
  
  public int getxDataType() {
    return xDataType;
  }

  /**
   * The type is stored as given with no range check. Values outside 1 to 4 save as static XData.
   */
  public void setxDataType(int xDataType) {
    this.xDataType = xDataType;
    setIsModified();
    // No validation
  }

  /**
   * Returns the metric to be used for XData
   */
  public String getMetricXDataValue() {
    return metricXDataValue;
  }

  public void setMetricXDataValue(String metricXDataValue) {
    // The stored value is compared first, so it must never be null. The same holds for the other
    // string setters below.
    if (this.metricXDataValue.equals(metricXDataValue)) {
      return;
    }
    this.metricXDataValue = metricXDataValue;
    // A non-empty metric value switches XData to the metric-based form (3). An empty one leaves
    // the current type alone, so clearing it does not by itself pick another form.
    if (!"".equals(this.metricXDataValue)) {
      xDataType = 3;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }

  /**
   * Returns the standard value to be used for metric based XData
   */
  public String getStandardXDataValue() {
    return standardXDataValue;
  }

  public void setStandardXDataValue(String standardXDataValue) {
    if (this.standardXDataValue.equals(standardXDataValue)) {
      return;
    }
    this.standardXDataValue = standardXDataValue;
    // Like the metric value, a non-empty standard value selects metric-based XData (3).
    if (!"".equals(this.standardXDataValue)) {
      xDataType = 3;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }


  public String getSpecificValueXData() {
    return specificValueXData;
  }

  public void setSpecificXData(String newXData) {
    if (this.specificValueXData.equals(newXData)) {
      // No change;
      return;
    }
    this.specificValueXData = newXData;
    // A non-empty specific value selects static XData (0). Clearing it keeps whatever type was
    // set.
    if (!"".equals(this.specificValueXData)) {
      xDataType = 0;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }

  public String getPropertyXDataAttribute() {
    return propertyXDataAttribute;
  }

  public void setPropertyXDataAttribute(String propertyXDataAttribute) {
    if (this.propertyXDataAttribute.equals(propertyXDataAttribute)) {
      // No change;
      return;
    }
    this.propertyXDataAttribute = propertyXDataAttribute;
    // A non-empty attribute selects property-based XData (4). The path and attribute together form
    // the PathInstance used at save.
    if (!"".equals(this.propertyXDataAttribute)) {
      xDataType = 4;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }

  public String getPropertyXDataPath() {
    return propertyXDataPath;
  }

  public void setPropertyXDataPath(String propertyXDataPath) {
    if (this.propertyXDataPath.equals(propertyXDataPath)) {
      return;
    }
    this.propertyXDataPath = propertyXDataPath;
    // A non-empty path also selects property-based XData (4).
    if (!"".equals(this.propertyXDataPath)) {
      xDataType = 4;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }

  /**
   * Returns an editor for setting the conditional XData switch expression.
   */
  public SwitchExpressionEditor editXDataSwitchExpression() {
    return new SwitchExpressionEditor(this.xDataSwitchExpression);
  }

  public void setXDataSwitchExpression(SwitchExpression switchExpression) {
    this.xDataSwitchExpression = switchExpression;
    // A non-empty switch expression selects conditional XData (1). A null expression throws here.
    if (!this.xDataSwitchExpression.isEmpty()) {
      xDataType = 1;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }


  public CompiledDefinitionType getCompiledDefinitionType() {
    return compiledDefinitionType;
  }

  public void setCompiledDefinitionType(CompiledDefinitionType compiledDefinitionType) {
    if (this.compiledDefinitionType == compiledDefinitionType) {
      return;
    }
    this.compiledDefinitionType = compiledDefinitionType;
    setIsModified();
    validateConditionalCompiledDefinition();
  }


  public SwitchExpressionEditor editCompiledDefinitionSwitchExpression() {
    // Null when no compiled switch expression has been set, so callers must check before editing.
    if (compiledDefinitionSwitchExpression == null) {
      return null;
    }
    return new SwitchExpressionEditor(this.compiledDefinitionSwitchExpression);
  }

  public void setCompiledDefinitionSwitchExpression(SwitchExpression compiledDefinitionSwitchExpression) {
    this.compiledDefinitionSwitchExpression = compiledDefinitionSwitchExpression;
    // Setting a switch expression always makes the compiled definition conditional. If the type
    // was already Conditional, that call returns early without validating, which is why validation
    // is repeated below.
    setCompiledDefinitionType(CompiledDefinitionType.Conditional);
    setIsModified();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_DEFINITION_CHANGE);
    validateConditionalCompiledDefinition();
  }


  public String getStaticCompiledDefinition() {
    return staticCompiledDefinition;
  }

  public void setStaticCompiledDefinition(String staticCompiledDefinition) {
    if (this.staticCompiledDefinition.equals(staticCompiledDefinition)) {
      return;
    }
    this.staticCompiledDefinition = staticCompiledDefinition;
    setIsModified();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_DEFINITION_CHANGE);
    validateConditionalCompiledDefinition();
  }

  public String getMenuImageResourceKey() {
    return menuImageResourceKey;
  }

  public void setMenuImageResourceKey(String menuImageResourceKey) {
    if (menuImageResourceKey.equals(this.menuImageResourceKey)) {
      return;
    }
    this.menuImageResourceKey = menuImageResourceKey;
    setIsModified();
    // No validation
  }

  public String getPreviewImageResourceKey() {
    return previewImageResourceKey;
  }

  public String getDisplayNameResourceKey() {
    return displayNameResourceKey;
  }

  public void setDisplayNameResourceKey(String displayNameResourceKey) {
    // The display-name key is only editable when the definition has its own display name;
    // otherwise the call is ignored.
    if (!hasOwnDisplayName) {
      return;
    }
    if (displayNameResourceKey.equals(this.displayNameResourceKey)) {
      return;
    }
    this.displayNameResourceKey = displayNameResourceKey;
    setIsModified();
    validateDisplayNameResourceKey();
  }


  /************************************************************************
   *
   *
   *
   * Methods for the general save/change process of the editor
   *
   *
   *
   ***********************************************************************
   */

  public void save(SaveInteraction saveInteraction) {
    File workingDefinitionFile = MicroblockDefinitionEditorService.getWorkingDefinitionFile(definition);
    saveInternal(workingDefinitionFile, saveInteraction);
  }

  private void saveInternal(File definitionFile, SaveInteraction saveInteraction) {
    // Nothing is written unless some edit has set the modified flag.
    if (!isModified) {
      return;
    }
    if (!saveInteraction.saveDefinition(this.definition)) {
      return;
    }
    // The definition is only rebuilt after the save interaction agrees, so a refused save leaves
    // the held definition untouched and the editor still marked modified.
    synchronizeDefinitionWithOurValues();

    // A renamed definition is added as a new entry, and the original name is moved forward so a
    // second save of the same name overrides instead of adding again.
    if (!originalDefinitionName.equals(definitionName)) {
      // The definition name changed, so the whole new definition is added to the librarian
      // instead of overriding the existing one.
      librarian.addDefinitionManually(definition);
      originalDefinitionName = definitionName;
    }
    else {
      // Standard approach - override the existing microblock definition.
      librarian.overrideMicroblockDefinition(definition);
    }
    // The modified flag is cleared only when the file was written without errors; a failed write
    // leaves it set so the next save tries again.
    if (MicroblockDefinitionEditorService.writeOutDefinition(definitionFile, definition, librarian, true)) {
      // Written without errors. Clear the isModified flag.
      clearModified();
    }
  }

  /**
   * Integrates all the attributes that the editor has and creates a new definition with all the latest
   * values.
   */
  private void synchronizeDefinitionWithOurValues() {
    List<VisibleProperty> visibleProperties = convertEditableVisablePropertiesToVisibleProperties();
    List<CompiledProperty> compiledProperties = convertEditableCompiledPropertiesToCompiledProperties();
    LayoutDefinition shapeLayoutDefinition = createSingleLayoutDefinition();
    List<EditorDefinitionPiece> editorDefinitionComponents = microblockDefinitionDisplayedFieldEditor.getEditorDefinitionPieces();
    WellKnownProperties wellKnownProperties = createWellKnownProperties();
    List<GQLProperty> pathTranslations = createPathTranslations();
    List<PropertyAssociation> propertyAssociations = createPropertyAssociations();
    MicroblockDefinitionFlags microblockDefinitionFlags = new MicroblockDefinitionFlags(
        confirmedHasNoUserVisibleProperties, confirmedHasNoCompiledProperties, confirmedHasNoEditOrderProperties,
        confirmedHasNoPathTranslations, showsUpOnLogicPage, showsUpOnPropertyPage, confirmedHasNoMetricProperties,
        showsUpInGeographicTree, isAllowedInMultiblocks, hasOwnDisplayName, hasOwnCoreProperties, isBACnet,
        isInProgress, this.category, writeOutPreviewImage);
    ComparableProperties comparableProperties = createComparableProperties();
    List<BACnetObject> protocolMappableProperties = createProtocolMappableProperties();

    XData xData;
    // xDataType picks the XData form: 1 uses the switch expression, 2 the if/else expression, 3
    // the metric and standard values, 4 the property path and attribute. Any other value,
    // including 0, falls to the static value.
    switch (xDataType) {
      case 1:
        xData = new ConditionalXData(xDataSwitchExpression);
        break;
      case 2:
        xData = new ConditionalXData(xDataIfElseExpression);
        break;
      case 3:
        xData = new MetricBasedXData(metricXDataValue, standardXDataValue);
        break;
      case 4:
        xData = new PropertyXData(new PathInstance(propertyXDataPath, propertyXDataAttribute));
        break;
      default:
        // A blank or whitespace-only static value gives no XData at all (null) rather than an
        // empty StaticXData. The static value must not be null here, or trim() throws.
        if ("".equals(specificValueXData.trim())) {
          xData = null;
        } else {
          xData = new StaticXData(specificValueXData);
        }
        break;
    }

    CompiledDefinition compiledDefinition;
    // Only Conditional and Static build a new compiled definition. Other, or a null type, keeps
    // the one the current definition already has.
    if (compiledDefinitionType == CompiledDefinitionType.Conditional) {
      compiledDefinition = new ConditionalCompiledDefinition(compiledDefinitionSwitchExpression);
    }
    else if (compiledDefinitionType == CompiledDefinitionType.Static) {
      compiledDefinition = new StaticCompiledDefinition(staticCompiledDefinition);
    } else {
      // Other types keep the definition's existing compiled definition.
      compiledDefinition = definition.getCompiledDefinition();
    }
    List<EditOrderField> editOrderProperties = createEditOrderFields();
    List<MetricProperty> metricProperties = createMetricProperties();
    DefinitionVersionInfo definitionVersionInfo;
    // A version switch, when present, takes precedence over the plain minimum version number.
    if (minimumLogicBuilderVersionSwitch != null) {
      definitionVersionInfo = new ConditionalDefinitionVersionInfo(definitionFormatVersion, minimumLogicBuilderVersionSwitch);
    } else {
      definitionVersionInfo = new StaticDefinitionVersionInfo(definitionFormatVersion, minimumLogicBuilderVersion);
    }

    // The class is remembered before the rebuild, so that a subclass that inherits
    // createMicroblockDefinition() and so builds the base type is caught below instead of silently
    // changing the definition's type.
    Class oldClass = definition.getClass();
    definition = definition.createMicroblockDefinition(definitionName, displayNameResourceKey, defaultProperties,
                                    editorDefinitionComponents,
                                    shapeLayoutDefinition, menuImageResourceKey,
                                    wellKnownProperties,
									xData,
                                    compiledDefinition, visibleProperties,
									microblockDefinitionFlags,
									compiledProperties, metricProperties,
                                    compiledBoundsOffsets,
									definitionVersionInfo,
									hasEikonEquivalent,
                                    pathTranslations,
									editOrderProperties,
                                    propertyAssociations,
                                    new ArrayList<>(), defaultReferenceName,
                                    restrictionLevel,
                                    protocolMappableProperties, comparableProperties,
                                    allowedEquipmentClassifications, disallowedEquipmentClassifications);
    // A rebuilt definition of a different class means the subclass does not implement
    // createMicroblockDefinition(). Saving stops here with an exception before the display editor
    // and sample are refreshed.
    if (!definition.getClass().equals(oldClass)) {
      throw new RuntimeException("Failed to create same definition type! Expected " + oldClass + " but found " + definition.getClass() +
          " If you've added a new definiiton, it needs to explicitly implement createMicroblockDefinition()");
    }

    // Now we copy all of this over to our other editor.
    updateDisplayedFieldEditor();
    // And rebuild the sample microblock.
    updateSampleMicroblock();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
  }

  private List<MetricProperty> createMetricProperties() {
    List<MetricProperty> list = new ArrayList<MetricProperty>();
    for (EditorMetricProperty editorMetricProperty : editorMetricProperties) {
      list.add(editorMetricProperty.createMetricProperty());
    }
    return list;
  }

  private List<EditOrderField> createEditOrderFields() {
    List<EditOrderField> results = new ArrayList<EditOrderField>();
    for (EditorEditOrderField editOrderField : editOrderProperties) {
      results.add(editOrderField.createEditOrderField());
    }
    return results;
  }

  private List<GQLProperty> createPathTranslations() {
    List<GQLProperty> gqlProperties = new ArrayList<GQLProperty>();
    for (EditorPathTranslationProperty editorPathTranslationProperty : editorPathTranslationProperties) {
      GQLProperty gqlProperty = new GQLProperty(editorPathTranslationProperty.getGqlExpression(), editorPathTranslationProperty.getPath());
      gqlProperties.add(gqlProperty);
    }
    return gqlProperties;
  }

  private List<PropertyAssociation> createPropertyAssociations() {
    List<PropertyAssociation> propertyAssociations = new ArrayList<PropertyAssociation>();
    for (EditorPropertyAssociation editorPropertyAssociation : editorPropertyAssociations) {
      PropertyAssociation propertyAssociation = editorPropertyAssociation.createPropertyAssociation();
      // Associations whose editor yields null are dropped instead of being saved as null entries.
      if (propertyAssociation != null) {
        propertyAssociations.add(propertyAssociation);
      }
    }
    return propertyAssociations;
  }

  private WellKnownProperties createWellKnownProperties() {
    WellKnownProperties wellKnownProperties = new WellKnownProperties();
    for (EditorWellKnownProperty editorWellKnownProperty : editorWellKnownProperties) {
      // Each editor entry adds itself into one shared WellKnownProperties, so later entries can
      // overwrite earlier ones under the same key.
      editorWellKnownProperty.addToWellKnownProperties(wellKnownProperties);
    }
    return wellKnownProperties;
  }

  private ComparableProperties createComparableProperties() {
    ComparableProperties mappedProperty = new ComparableProperties();
    for (EditedComparableProperty editorComparableProperty : editorComparableProperties) {
      // Each edited property fills the shared ComparableProperties in place; the return value of
      // each call is not used.
      editorComparableProperty.createComparableProperty(mappedProperty);
    }
    return mappedProperty;
  }



}
