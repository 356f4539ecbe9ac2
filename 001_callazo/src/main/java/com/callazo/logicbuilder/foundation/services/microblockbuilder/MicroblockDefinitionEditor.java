package com.callazo.logicbuilder.foundation.services.microblockbuilder;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.ConditionalDefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.IfElseExpression;
import com.callazo.logicbuilder.foundation.microblock.MetricProperty;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionFlags;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.PropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.microblock.StaticDefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.microblock.VisibleProperty;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.ConditionalCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.MultistateCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticCompiledDefinition;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Working copy of one MicroblockDefinition for editing. The constructor snapshots every editable
 * field of the definition into editor state, including reorderable lists of wrapper objects and
 * one ErrorLevelInfo per validated section. From then on the UI edits these fields, not the
 * definition itself.
 */
public class MicroblockDefinitionEditor implements Evaluator
{
    static final String DEFAULT_ATTRIBUTE = "value";

    private MicroblockDefinition definition;
    private Librarian librarian;
    private LanguageInfo languageInfo;
    private ResourceDefinitionEditor resourceEditor;
    private MicroblockDefinitionDisplayedFieldEditor microblockDefinitionDisplayedFieldEditor;
    private MicroblockShapeDefinitionEditor microblockShapeDefinitionEditor;
    private ConditionalExpressionEvaluator evaluator;

    private boolean isAdvancedMode;

    /**
     * Static and Conditional are the kinds of compiled definition that can be edited in text or
     * switch form. Other covers multistate definitions, which are kept only as their implementing
     * class.
     */
    public enum CompiledDefinitionType
    {
        Static,
        Conditional,
        Other
    }

    /**
     * Extends attribute selection with a key prompt for a new comparable property. The caller
     * passes in the keys already taken so that the key it gets back can avoid them.
     */
    public interface CreateComparablePropertyInteraction extends SelectAttributeInteraction
    {
        /**
         * Supplies the key for a new comparable property.
         * @param takenKeys The keys already in use.
         * @return the key value.
         */
        String getKey(List<String> takenKeys);
    }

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

    private ReorderableList<EditorVisibleProperty> editorVisibleProperties;
    private ReorderableList<EditorCompiledProperty> editorCompiledProperties;
    private ReorderableList<EditorPathTranslationProperty> editorPathTranslationProperties;
    private ReorderableList<EditorPropertyAssociation> editorPropertyAssociations;
    private ReorderableList<EditorEditOrderField> editOrderProperties;
    private ReorderableList<EditedComparableProperty> editorComparableProperties;
    private ReorderableList<EditorBACnetObject> editorBACnetObjects;
    private List<EditorMetricProperty> editorMetricProperties;

    private String originalDefinitionName;
    private String definitionName;
    private String defaultReferenceName;
    private String displayNameResourceKey;

    private String previewImageResourceKey;
    private String menuImageResourceKey;
    private boolean hasEikonEquivalent;


    private Rectangle compiledBoundsOffsets;
    private int definitionFormatVersion;
    private float minimumLogicBuilderVersion;
    private SwitchExpression minimumLogicBuilderVersionSwitch;

    /**
     * Selectors for xDataType. Each value says which of the xData fields below holds the active
     * xData.
     */
    public static final int SPECIFIC_VALUE_XDATA = 0;
    public static final int CONDITIONAL_VALUE_SWITCH_STATEMENT_XDATA = 1;
    public static final int CONDITIONAL_VALUE_IF_THEN_ELSE_STATEMENT_XDATA = 2;
    public static final int METRIC_BASED_XDATA = 3;
    public static final int PROPERTY_XDATA = 4;

    /**
     * Only the fields that belong to the current xDataType are meaningful. The others can hold
     * stale values from an earlier choice.
     */
    private int xDataType = SPECIFIC_VALUE_XDATA;
    private SwitchExpression xDataSwitchExpression;
    private IfElseExpression xDataIfElseExpression;
    private String specificValueXData;
    private String metricXDataValue;
    private String standardXDataValue;
    private String propertyXDataPath;
    private String propertyXDataAttribute;

    private RestrictionLevel restrictionLevel;
    private List<EquipmentClassification> allowedEquipmentClassifications;
    private List<EquipmentClassification> disallowedEquipmentClassifications;

    private CompiledDefinitionType compiledDefinitionType;
    private SwitchExpression compiledDefinitionSwitchExpression;
    private String staticCompiledDefinition;
    private Class codeCompiledDefinition;

    private List<EditorWellKnownProperty> editorWellKnownProperties = new ArrayList<>();

    private List<LayoutDefinition> simpleLayoutDefinitions;

    private Property defaultProperties;
    private Property logicBuilderPropertiesRoot;
    private Property corePropertiesRoot;

    private Microblock sampleMicroblock;

    private BufferedImage overriddenMenuImage;

    private List<ErrorLevelInfo> errorLevels = new ArrayList<>();

    private ErrorLevelInfo propertyErrorLevel = new ErrorLevelInfo("Properties");

    private ErrorLevelInfo pathTranslationsErrorLevel = new ErrorLevelInfo("GQL Property Translation");
    private ErrorLevelInfo propertyAssociationsErrorLevel = new ErrorLevelInfo("Property Associations");
    private ErrorLevelInfo pathTranslationsNonExistantErrorLevel = new ErrorLevelInfo("GQL Property Translation Confirmed Empty");

    private ErrorLevelInfo visiblePropertiesErrorLevel = new ErrorLevelInfo("Visible Properties");
    private ErrorLevelInfo visiblePropertiesNonExistentErrorLevel = new ErrorLevelInfo("Visible Properties Confirmed Empty");

    private ErrorLevelInfo previewImageResourceKeyErrorLevel = new ErrorLevelInfo("Preview Image Resource Key");
    private ErrorLevelInfo menuImageResourceKeyErrorLevel = new ErrorLevelInfo("Menu Image Resource Key");
    private ErrorLevelInfo displayNameResourceKeyErrorLevel = new ErrorLevelInfo("Display Name Resource Key");
    private ErrorLevelInfo definitionNameErrorLevel = new ErrorLevelInfo("Definition Name");

    private ErrorLevelInfo wellKnownPropertiesErrorLevel = new ErrorLevelInfo("Well Known Properties");

    private ErrorLevelInfo compiledPropertiesErrorLevel = new ErrorLevelInfo("Compiled Properties");
    private ErrorLevelInfo comparablePropertiesErrorLevel = new ErrorLevelInfo("Comparable Properties");
    private ErrorLevelInfo compiledPropertiesNonExistentErrorLevel = new ErrorLevelInfo("Compiled Properties Confirmed Empty");
    private ErrorLevelInfo conditionalCompiledDefinitionErrorLevel = new ErrorLevelInfo("Conditional Definition");

    private ErrorLevelInfo xDataErrorLevel = new ErrorLevelInfo("XData");
    private ErrorLevelInfo editorDefinitionErrorLevel = new ErrorLevelInfo("Editor Definition");
    private ErrorLevelInfo helpIDErrorLevel = new ErrorLevelInfo("Help");
    /**
     * These three sections are built with service-level validation flags, unlike the others. Their
     * getters hand back the whole ErrorLevelInfo rather than just its level.
     */
    private ErrorLevelInfo decoratorErrorLevel = new ErrorLevelInfo("Decorators", MicroblockDefinitionEditorService.DECORATOR_VALIDATION);
    private ErrorLevelInfo receptacleErrorLevel = new ErrorLevelInfo("Receptacles", MicroblockDefinitionEditorService.RECEPTACLE_VALIDATION);
    private ErrorLevelInfo shapeErrorLevel = new ErrorLevelInfo("Shape", MicroblockDefinitionEditorService.SHAPE_VALIDATION);

    private ErrorLevelInfo editOrderErrorLevel = new ErrorLevelInfo("Edit Order Properties");
    private ErrorLevelInfo editOrderPropertiesNonExistantErrorLevel = new ErrorLevelInfo("Edit Order Properties Confirmed Empty");

    private ErrorLevelInfo metricPropertiesErrorLevel = new ErrorLevelInfo("Metric Properties");
    private ErrorLevelInfo metricPropertiesNonExistantErrorLevel = new ErrorLevelInfo("Metric Properties Confirmed Empty");

    private ErrorLevelInfo restrictionLevelErrorLevel = new ErrorLevelInfo("Restriction Level");

    private ErrorLevelInfo protocolMappablePropertiesErrorLevel = new ErrorLevelInfo("Protocol Mappable Properties");

    private MicroblockDefinitionEditorService.ValidationOptions validationOptions;

    private FrameParentHTMLViewer frameParentHTMLViewer;
    private List<String> allHelpIDs;
    private ValueSetIdentifier currentValueSetIdentifier;
    private Locale currentLocale = MicroblockDefinitionEditorService.INITIAL_LOCALE;

    /**
     * Built once per class load and shared by every editor instance.
     */
    private static final HashMap<String, String> specialPathToGQLMap = initializeSpecialGQLPathMap();
    /**
     * Static, so the list starts out null and is shared across all editors.
     */
    private static List<String> allComparableProperties = null;
    private List<String> availableComparablePropertyKeys = null;

    /**
     * currentValueSetIdentifier must not be null, because its language info is read right away. A
     * null validationOptions is replaced with default options, so later validation never has to
     * check for null. initialize() runs last because it reads every field set here.
     */
    MicroblockDefinitionEditor(MicroblockDefinition definition, Librarian librarian, ResourceDefinitionEditor resourceEditor, boolean isAdvancedMode, MicroblockDefinitionEditorService.ValidationOptions validationOptions, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier currentValueSetIdentifier) {
        this.currentValueSetIdentifier = currentValueSetIdentifier;
        this.definition = definition;
        this.librarian = librarian;
        this.languageInfo = currentValueSetIdentifier.getLanguageInfo();
        this.resourceEditor = resourceEditor;
        this.isAdvancedMode = isAdvancedMode;
        this.validationOptions = validationOptions;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        if (this.validationOptions == null) {
            this.validationOptions = new MicroblockDefinitionEditorService.ValidationOptions();
        }
        initialize();
    }

    public ErrorLevel getPropertyErrorLevel()
    {
        return this.propertyErrorLevel.errorLevel;
    }

    public ErrorLevel getVisiblePropertiesErrorLevel()
    {
        return this.visiblePropertiesErrorLevel.errorLevel;
    }

    public ErrorLevel getVisiblePropertiesNonExistantErrorLevel()
    {
        return this.visiblePropertiesNonExistentErrorLevel.errorLevel;
    }

    public ErrorLevel getDefinitionNameErrorLevel()
    {
        return this.definitionNameErrorLevel.errorLevel;
    }

    public ErrorLevel getDisplayNameResourceKeyErrorLevel()
    {
        return this.displayNameResourceKeyErrorLevel.errorLevel;
    }

    public ErrorLevel getMenuImageResourceKeyErrorLevel()
    {
        return this.menuImageResourceKeyErrorLevel.errorLevel;

    }

    public ErrorLevel getPreviewImageResourceKeyErrorLevel()
    {
        return this.previewImageResourceKeyErrorLevel.errorLevel;
    }

    public ErrorLevel getWellKnownPropertiesErrorLevel()
    {
        return this.wellKnownPropertiesErrorLevel.errorLevel;
    }

    public ErrorLevel getComparablePropertiesErrorLevel()
    {
        return this.comparablePropertiesErrorLevel.errorLevel;
    }

    public ErrorLevel getCompiledPropertiesErrorLevel()
    {
        return this.compiledPropertiesErrorLevel.errorLevel;
    }

    public ErrorLevel getCompiledPropertiesNonExistantErrorLevel()
    {
        return this.compiledPropertiesNonExistentErrorLevel.errorLevel;
    }

    public ErrorLevel getConditionalCompiledDefinitionErrorLevel()
    {
        return this.conditionalCompiledDefinitionErrorLevel.errorLevel;
    }

    public ErrorLevel getXDataErrorLevel()
    {
        return this.xDataErrorLevel.errorLevel;
    }

    public ErrorLevel getEditorDefinitionErrorLevel()
    {
        return this.editorDefinitionErrorLevel.errorLevel;
    }

    public ErrorLevel getPathTranslationsPropertiesErrorLevel()
    {
        return this.pathTranslationsErrorLevel.errorLevel;
    }

    public ErrorLevel getPathTranslationsNonExistantErrorLevel()
    {
        return this.pathTranslationsNonExistantErrorLevel.errorLevel;
    }

    public ErrorLevel getHelpIDErrorLevel()
    {
        return this.helpIDErrorLevel.errorLevel;
    }

    public ErrorLevel getEditOrderPropertiesNonExistantErrorLevel()
    {
        return this.editOrderPropertiesNonExistantErrorLevel.errorLevel;
    }

    public ErrorLevel getEditOrderErrorLevel()
    {
        return this.editOrderErrorLevel.errorLevel;
    }

    /**
     * Returns the whole ErrorLevelInfo, not just its ErrorLevel, unlike most getters in this
     * class.
     */
    public ErrorLevelInfo getDecoratorErrorLevel()
    {
        return decoratorErrorLevel;
    }

    public ErrorLevelInfo getReceptacleErrorLevel()
    {
        return receptacleErrorLevel;
    }

    public ErrorLevelInfo getShapeErrorLevel()
    {
        return shapeErrorLevel;
    }

    public ErrorLevel getMetricPropertiesErrorLevel()
    {
        return this.metricPropertiesErrorLevel.errorLevel;
    }

    public ErrorLevel getMetricPropertiesNonExistantErrorLevel()
    {
        return this.metricPropertiesNonExistantErrorLevel.errorLevel;
    }

    public ErrorLevel getRestrictionLevelErrorLevel()
    {
        return restrictionLevelErrorLevel.errorLevel;
    }

    public ErrorLevel getProtocolMappablePropertiesErrorLevel()
    {
        return protocolMappablePropertiesErrorLevel.errorLevel;
    }

    /**
     * Copies the definition into editor state. The order of steps matters: the properties root and
     * well-known properties are set up before the wrapper lists are built, the sample microblock
     * and the shape editor exist before the displayed-field editor is updated, and validation runs
     * only after every field has been loaded.
     */
    private void initialize()
    {
        this.definitionName = definition.getDefinitionName();
        // Keeps the name as loaded, so that a later rename can be detected by comparing against
        // it.
        this.originalDefinitionName = definitionName;

        this.defaultReferenceName = definition.getDefaultReferenceName();

        this.displayNameResourceKey = definition.getDisplayNameResourceKey();

        // Uses a deep copy so that edits made through the editor do not change the definition's
        // own property tree until the changes are written back.
        this.defaultProperties = (Property) definition.getDeepCopyOfProperties();

        initializeLogicBuilderPropertiesRoot();

        this.simpleLayoutDefinitions = gatherSimpleLayoutDefinitions();

        this.menuImageResourceKey = definition.getMenuImageResourceKey();
        readOverriddenMenuImageOnDisk();
        // The format version is read whichever subtype the version info has. The branches below
        // pick up only the subtype-specific minimum version.
        this.definitionFormatVersion = definition.getDefinitionVersionInfo().getDefinitionFormatVersion();

        // At most one of minimumLogicBuilderVersionSwitch and minimumLogicBuilderVersion is set.
        // For any other subtype both stay at their defaults, which are null and 0.
        if (definition.getDefinitionVersionInfo() instanceof ConditionalDefinitionVersionInfo) {
            this.minimumLogicBuilderVersionSwitch = ((ConditionalDefinitionVersionInfo) definition.getDefinitionVersionInfo()).getSwitchExpression();
        } else if (definition.getDefinitionVersionInfo() instanceof StaticDefinitionVersionInfo) {
            this.minimumLogicBuilderVersion = ((StaticDefinitionVersionInfo) definition.getDefinitionVersionInfo()).getMinimumLogicBuilderVersion();
        }

        // Derived from the definition name, not read from the definition. For example, a
        // definition named "foo" gives "foo-preview.png".
        this.previewImageResourceKey = definitionName + "-preview.png";

        this.hasEikonEquivalent = definition.hasEikonEquivalent();

        MicroblockDefinitionFlags microblockDefinitionFlags = definition.getMicroblockDefinitionFlags();

        this.confirmedHasNoCompiledProperties = microblockDefinitionFlags.confirmedHasNoCompiledProperties();
        this.confirmedHasNoUserVisibleProperties = microblockDefinitionFlags.confirmedHasNoUserVisibleProperties();
        this.confirmedHasNoEditOrderProperties = microblockDefinitionFlags.confirmedHasNoEditOrderProperties();
        this.confirmedHasNoPathTranslations = microblockDefinitionFlags.confirmedHasNoPathTranslationProperties();
        this.confirmedHasNoMetricProperties = microblockDefinitionFlags.confirmedHasNoMetricProperties();

        this.category = microblockDefinitionFlags.getMicroblockCategory();

        showsUpOnLogicPage = microblockDefinitionFlags.showsUpOnLogicPage();
        showsUpOnPropertyPage = microblockDefinitionFlags.showsUpOnPropertyPage();
        showsUpInGeographicTree = microblockDefinitionFlags.showsUpInGeographicTree();
        isAllowedInMultiblocks = microblockDefinitionFlags.isAllowedInMultiblocks();
        hasOwnDisplayName = microblockDefinitionFlags.hasOwnDisplayName();
        hasOwnCoreProperties = microblockDefinitionFlags.hasOwnCoreProperties();
        isBACnet = microblockDefinitionFlags.isBACnet();
        isInProgress = microblockDefinitionFlags.isInProgress();
        writeOutPreviewImage = microblockDefinitionFlags.writeOutPreviewImage();

        compiledBoundsOffsets = definition.getCompiledBoundsOffsets();

        initializeXData();

        CompiledDefinition compiledDefinition = definition.getCompiledDefinition();
        if (compiledDefinition instanceof ConditionalCompiledDefinition) {
            compiledDefinitionType = CompiledDefinitionType.Conditional;
            // staticCompiledDefinition is cleared to an empty string so that a later switch to
            // Static starts from empty text rather than null.
            compiledDefinitionSwitchExpression = ((ConditionalCompiledDefinition) definition.getCompiledDefinition()).getSwitchExpression();
            staticCompiledDefinition = "";
        } else if (compiledDefinition instanceof StaticCompiledDefinition) {
            compiledDefinitionType = CompiledDefinitionType.Static;
            // Static definitions still get an empty switch expression, so a later switch to
            // Conditional has an expression to edit instead of null.
            compiledDefinitionSwitchExpression = new SwitchExpression(new PathInstance("", ""));
            staticCompiledDefinition = ((StaticCompiledDefinition) definition.getCompiledDefinition()).getStaticDefinition();
        } else if (compiledDefinition instanceof MultistateCompiledDefinition) {
            // A multistate definition is not editable as text or as a switch. Only its class is
            // kept, and the switch and static fields are left unset.
            compiledDefinitionType = CompiledDefinitionType.Other;
            codeCompiledDefinition = compiledDefinition.getClass();
        } else {
            // Any other compiled definition type, including null, stops editing at once rather
            // than loading partial state.
            throw new RuntimeException("Unknown compiled definition: " + compiledDefinition);
        }

        initializeWellKnownProperties();

        editorVisibleProperties = new ReorderableList<>();
        for (VisibleProperty visibleProperty : definition.getVisibleProperties()) {
            editorVisibleProperties.add(new EditorVisibleProperty(this, visibleProperty));
        }

        editorCompiledProperties = new ReorderableList<>();
        for (CompiledProperty compiledProperty : definition.getCompiledProperties()) {
            editorCompiledProperties.add(new EditorCompiledProperty(this, compiledProperty));
        }

        editorPathTranslationProperties = new ReorderableList<>();
        for (GQLProperty pathTranslationProperty : definition.getPathTranslationProperties()) {
            editorPathTranslationProperties.add(new EditorPathTranslationProperty(this, pathTranslationProperty));
        }

        editorPropertyAssociations = new ReorderableList<>();
        // Property associations may be null on the definition. In that case the editor list stays
        // empty instead of failing.
        if (definition.getPropertyAssociations() != null) {
            for (PropertyAssociation propertyAssociation : definition.getPropertyAssociations()) {
                editorPropertyAssociations.add(new EditorPropertyAssociation(this, propertyAssociation));
            }
        }

        // Runs after the wrapper lists are built, and before the sample microblock and the editors
        // that depend on it are created.
        initializeProtocolMappableProperties();
        initializeComparableProperties();

        // The sample microblock must exist before the shape editor and the displayed-field editor
        // are built from this editor.
        updateSampleMicroblock();

        microblockShapeDefinitionEditor = new MicroblockShapeDefinitionEditor(this);
        // Created here but set up only near the end of the method, once every field it may read
        // has been loaded.
        evaluator = new ConditionalExpressionEvaluator();

        updateDisplayedFieldEditor();

        editOrderProperties = new ReorderableList<>();
        for (EditOrderField editOrderField : definition.getEditOrderFields()) {
            editOrderProperties.add(new EditorEditOrderField(this, editOrderField));
        }

        editorMetricProperties = new ArrayList<>();
        for (MetricProperty metricProperty : definition.getMetricProperties()) {
            editorMetricProperties.add(new EditorMetricProperty(this, metricProperty));
        }

        restrictionLevel = definition.getRestrictionLevel();

        // These lists are assigned as the definition returns them, without making a copy.
        allowedEquipmentClassifications = definition.getAllowedEquipmentClassifications();
        disallowedEquipmentClassifications = definition.getDisallowedEquipmentClassifications();

        // Set up only after all properties, edit-order fields, metric properties and restrictions
        // have been loaded.
        evaluator.initialize(this);

        // Runs validation at load time so every ErrorLevelInfo reflects the loaded state before
        // the UI reads it.
        forceValidation();

        // Tells listeners the modified state after loading. isModified is still false at this
        // point.
        MicroblockDefinitionEditorService.notifyModifiedFlagChanged(this);
    }
}
