/*
 * Keeps an editable working copy of one microblock definition. initialize unpacks the definition's
 * names, resource keys, flags, XData, compiled definition, layouts and property lists into fields
 * and wrapper lists, then validates them. Edit methods change that state, mark the editor
 * modified, revalidate the affected area and send a change notice through
 * MicroblockDefinitionEditorService. ErrorLevelInfo objects hold each area's current level.
 * synchronizeDefinitionWithOurValues builds a new definition from all fields. Save, shape and
 * property-tree edits and imports run it, and afterwards the displayed field editor and the sample
 * microblock are rebuilt from the new definition.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;
import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.green.common.foundation.ListReorderer;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GQLPathHeritageVisitor;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.XPathPropertyHeritage;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.ConditionalDefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.DefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.IfElseExpression;
import com.callazo.logicbuilder.foundation.microblock.MetricProperty;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionFlags;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionReader;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.PaintWhat;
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
import com.callazo.logicbuilder.foundation.microblock.compiler.MultistateCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.PropertyXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.microblock.generation.misc.MicroblockDefinitionLinkProcessor;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.ExtendedPath;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.ResourceAssociation;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.PropertyEditOrderField;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;
import com.callazo.logicbuilder.foundation.resources.TextResource;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.CompilerOperation;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.CommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.EditingPrivilegeCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.NameCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.ObjectIdentifierCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.PropertyPageTextCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.ShowOnPropertyPageCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.UnusedEikonCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.DuplicateExternalNameValidator;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNamePathValidator;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameValidator;
import com.callazo.logicbuilder.foundation.shape.ComplexLayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.ImageCache;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;


public class MicroblockDefinitionEditor implements Evaluator
{
    static final String DEFAULT_ATTRIBUTE = "value";

    /**
     * The definition being edited. synchronizeDefinitionWithOurValues replaces it with a newly
     * built instance, and replacePathPrefix replaces it with the reloaded one. Change
     * notifications sent after those calls therefore carry the new object rather than the one
     * passed to the constructor.
     */
    private MicroblockDefinition definition;
    private Librarian librarian;
    private LanguageInfo languageInfo;
    private ResourceDefinitionEditor resourceEditor;
    /**
     * Rebuilt by updateDisplayedFieldEditor after every definition rebuild. Validation of the
     * editor definition and of help IDs is delegated to it, so it must exist before
     * forceValidation runs.
     */
    private MicroblockDefinitionDisplayedFieldEditor microblockDefinitionDisplayedFieldEditor;
    /**
     * Recreated whenever the set of layouts changes or properties are imported, because it is
     * built from this editor's layouts at the time of its creation.
     */
    private MicroblockShapeDefinitionEditor microblockShapeDefinitionEditor;
    /**
     * Created in initialize but only initialized once all property lists are filled. The displayed
     * field editor receives this same instance.
     */
    private ConditionalExpressionEvaluator evaluator;

    /**
     * Passed unchanged to each new displayed field editor.
     */
    private boolean isAdvancedMode;

    /**
     * Selects the compiled definition that synchronization writes back. Conditional uses
     * compiledDefinitionSwitchExpression, Static uses staticCompiledDefinition, and Other reuses
     * the compiled definition object the current definition already holds.
     */
    public enum CompiledDefinitionType
    {
        Static,
        Conditional,
        Other
    }

    /**
     * Callback for createComparableProperty. getKey receives the list from
     * getAvailableComparablePropertyKeys and returns the chosen name, or null to cancel. The
     * inherited selectAttribute is passed on when each property path is added.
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

    /**
     * Dirty flag. It changes only through setIsModified and clearModified, and each sends
     * notifyModifiedFlagChanged on a real transition. saveInternal returns at once while it is
     * false.
     */
    private boolean isModified = false;

    /**
     * User confirmations that a list is empty on purpose. While its list is empty a confirmation
     * silences that list's missing warning. Once the list has entries, the confirmation itself
     * raises a warning.
     */
    private boolean confirmedHasNoCompiledProperties = false;
    private boolean confirmedHasNoUserVisibleProperties = false;
    private boolean confirmedHasNoEditOrderProperties = false;
    private boolean confirmedHasNoPathTranslations = false;
    private boolean confirmedHasNoMetricProperties = false;
    /**
     * Initial values only: initialize overwrites every one of these from
     * MicroblockDefinitionFlags, and synchronization packs them back into a new flags object.
     */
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

    /**
     * Editor-side wrappers of the definition's lists. ReorderableList supplies the moveUp and
     * moveDown used by the move methods, and list order is the order written back on
     * synchronization.
     */
    private ReorderableList<EditorVisibleProperty> editorVisibleProperties;
    private ReorderableList<EditorCompiledProperty> editorCompiledProperties;
    private ReorderableList<EditorPathTranslationProperty> editorPathTranslationProperties;
    private ReorderableList<EditorPropertyAssociation> editorPropertyAssociations;
    private ReorderableList<EditorEditOrderField> editOrderProperties;
    private ReorderableList<EditedComparableProperty> editorComparableProperties;
    private ReorderableList<EditorBACnetObject> editorBACnetObjects;
    /**
     * A plain list rather than a ReorderableList, so metric properties have no move operations.
     */
    private List<EditorMetricProperty> editorMetricProperties;

    /**
     * The name the definition had when loaded or last saved. saveInternal compares it with
     * definitionName to choose between adding a new library entry and overriding the existing one.
     */
    private String originalDefinitionName;
    private String definitionName;
    private String defaultReferenceName;
    private String displayNameResourceKey;

    /**
     * Not read from the definition: initialize and setDefinitionName derive it as the definition
     * name plus "-preview.png".
     */
    private String previewImageResourceKey;
    /**
     * Loaded from the definition, but setDefinitionName replaces it with the new name plus
     * "-menu-image.png".
     */
    private String menuImageResourceKey;
    private boolean hasEikonEquivalent;


    /**
     * A Rectangle whose four fields hold offsets rather than a box. The getters map top to y, left
     * to x, bottom to height and right to width.
     */
    private Rectangle compiledBoundsOffsets;
    private int definitionFormatVersion;
    private float minimumLogicBuilderVersion;
    /**
     * Set only when the loaded version info is conditional. Synchronization writes conditional
     * version info while this is non-null, and static info built from minimumLogicBuilderVersion
     * otherwise.
     */
    private SwitchExpression minimumLogicBuilderVersionSwitch;

    /**
     * Codes stored in xDataType. They choose which of the XData fields below synchronization turns
     * into an XData object. Setting a non-empty value through one of the XData setters switches
     * xDataType to that setter's code.
     */
    public static final int SPECIFIC_VALUE_XDATA = 0;
    public static final int CONDITIONAL_VALUE_SWITCH_STATEMENT_XDATA = 1;
    public static final int CONDITIONAL_VALUE_IF_THEN_ELSE_STATEMENT_XDATA = 2;
    public static final int METRIC_BASED_XDATA = 3;
    public static final int PROPERTY_XDATA = 4;

    private int xDataType = SPECIFIC_VALUE_XDATA;
    /**
     * Starts as a switch expression on an empty path, so editXDataSwitchExpression has something
     * to edit even when the loaded XData is of another type.
     */
    private SwitchExpression xDataSwitchExpression;
    private IfElseExpression xDataIfElseExpression;
    private String specificValueXData;
    private String metricXDataValue;
    private String standardXDataValue;
    private String propertyXDataPath;
    private String propertyXDataAttribute;

    /**
     * Undefined is reported as a fatal error by validateRestrictionLevel.
     */
    private RestrictionLevel restrictionLevel;
    private List<EquipmentClassification> allowedEquipmentClassifications;
    private List<EquipmentClassification> disallowedEquipmentClassifications;

    private CompiledDefinitionType compiledDefinitionType;
    private SwitchExpression compiledDefinitionSwitchExpression;
    private String staticCompiledDefinition;
    /**
     * Recorded only when the loaded compiled definition is multistate. It holds that definition's
     * class, not an instance.
     */
    private Class codeCompiledDefinition;

    /**
     * Filled with one entry for each constant from
     * WellKnownPropertyConstants.listAllWellKnownProperties, whether or not the definition uses
     * it. Lookups below search this list linearly.
     */
    private List<EditorWellKnownProperty> editorWellKnownProperties = new ArrayList<>();

    /**
     * The definition's layout flattened to simple layouts. createSingleLayoutDefinition merges
     * them back, and the shape editor is rebuilt whenever this list changes.
     */
    private List<LayoutDefinition> simpleLayoutDefinitions;

    /**
     * The property tree every xpath and path lookup in this editor resolves against. The same
     * object is handed to createMicroblockDefinition on each rebuild.
     */
    private Property defaultProperties;
    /**
     * The DIR child with reference-name logic-builder, created if missing. The add and remove
     * property methods accept targets only at or below this node.
     */
    private Property logicBuilderPropertiesRoot;
    /**
     * The DIR child with reference-name core; it stays null when the tree has none.
     */
    private Property corePropertiesRoot;

    /**
     * An instance of the current definition, with the fixed reference name set by
     * updateSampleMicroblock. Painting, text evaluation and editor-type lookups go through it.
     */
    private Microblock sampleMicroblock;

    /**
     * When non-null it takes precedence over the language resource in getMenuImage, and
     * isMenuImageUnPublished reports true.
     */
    private BufferedImage overriddenMenuImage;

    /**
     * Must be declared before the ErrorLevelInfo fields below. Each ErrorLevelInfo constructor
     * adds itself to this list, and Java runs field initializers in textual order, so moving this
     * declaration lower would make construction throw a NullPointerException.
     */
    private List<ErrorLevelInfo> errorLevels = new ArrayList<>();

    /**
     * Each tracker registers itself in errorLevels when constructed. Its description is the text
     * checkErrorLevel reports, and most validators write its errorLevel field directly.
     */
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
     * Only these three trackers get a ValidationType, so they are the only ones on which
     * setLevelAndNotify can be called without throwing.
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

    /**
     * Never null after construction; the constructor substitutes default options.
     */
    private MicroblockDefinitionEditorService.ValidationOptions validationOptions;

    private FrameParentHTMLViewer frameParentHTMLViewer;
    private List<String> allHelpIDs;
    private ValueSetIdentifier currentValueSetIdentifier;
    /**
     * Returned by getCurrentLocale. It starts at the service's initial locale, and nothing in this
     * class assigns it again.
     */
    private Locale currentLocale = MicroblockDefinitionEditorService.INITIAL_LOCALE;

    /**
     * Built once for the class. Keys are lower-cased path suffixes and values are the GQL names
     * suggested for them.
     */
    private static final HashMap<String, String> specialPathToGQLMap = initializeSpecialGQLPathMap();
    /**
     * Static cache of every comparable key used in the library, shared by all editors. Once it is
     * filled, buildAllComparablePropertyKeys returns early, and nothing in this class clears it.
     */
    private static List<String> allComparableProperties = null;
    /**
     * Built lazily by getAvailableComparablePropertyKeys. createComparableProperty and
     * removeComparableProperty then keep it current only if it already exists.
     */
    private List<String> availableComparablePropertyKeys = null;

    MicroblockDefinitionEditor(MicroblockDefinition definition, Librarian librarian, ResourceDefinitionEditor resourceEditor, boolean isAdvancedMode, MicroblockDefinitionEditorService.ValidationOptions validationOptions, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier currentValueSetIdentifier) {
        this.currentValueSetIdentifier = currentValueSetIdentifier;
        this.definition = definition;
        this.librarian = librarian;
        // languageInfo comes from the value set identifier, so that argument must not be null.
        this.languageInfo = currentValueSetIdentifier.getLanguageInfo();
        this.resourceEditor = resourceEditor;
        this.isAdvancedMode = isAdvancedMode;
        this.validationOptions = validationOptions;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        // A null options argument is replaced by defaults, because validators read these options
        // unconditionally.
        if (this.validationOptions == null) {
            this.validationOptions = new MicroblockDefinitionEditorService.ValidationOptions();
        }
        // Runs last because validation inside it uses the options and collaborators assigned
        // above.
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
     * Unlike the getters above, which return only the ErrorLevel, these three return the tracker
     * itself, so callers can update it through setLevelAndNotify.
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
     * Unpacks the definition into editor state. Order matters: the property tree must exist before
     * the logic-builder root is found, and the sample microblock and evaluator must exist before
     * the displayed field editor is built. Every list must be filled before the evaluator is
     * initialized and validation runs. replacePathPrefix calls this again after reloading the
     * definition.
     */
    private void initialize()
    {
        this.definitionName = definition.getDefinitionName();
        // Remembered so a later rename can be told apart from a plain edit at save time.
        this.originalDefinitionName = definitionName;

        this.defaultReferenceName = definition.getDefaultReferenceName();

        this.displayNameResourceKey = definition.getDisplayNameResourceKey();

        // Every later xpath, path check and property-tree edit works against this tree.
        this.defaultProperties = (Property) definition.getDeepCopyOfProperties();

        // Must follow the assignment above, since it searches, and may extend, that tree.
        initializeLogicBuilderPropertiesRoot();

        this.simpleLayoutDefinitions = gatherSimpleLayoutDefinitions();

        this.menuImageResourceKey = definition.getMenuImageResourceKey();
        // Uses menuImageResourceKey to find a working file, so it must run after the key is set.
        readOverriddenMenuImageOnDisk();
        this.definitionFormatVersion = definition.getDefinitionVersionInfo().getDefinitionFormatVersion();

        // Exactly one of the two version fields is filled. The conditional case keeps the switch
        // expression, and the static case keeps the float version.
        if (definition.getDefinitionVersionInfo() instanceof ConditionalDefinitionVersionInfo) {
            this.minimumLogicBuilderVersionSwitch = ((ConditionalDefinitionVersionInfo) definition.getDefinitionVersionInfo()).getSwitchExpression();
        } else if (definition.getDefinitionVersionInfo() instanceof StaticDefinitionVersionInfo) {
            this.minimumLogicBuilderVersion = ((StaticDefinitionVersionInfo) definition.getDefinitionVersionInfo()).getMinimumLogicBuilderVersion();
        }

        // Derived rather than loaded: a definition named "ahu" gets "ahu-preview.png".
        this.previewImageResourceKey = definitionName + "-preview.png";

        this.hasEikonEquivalent = definition.hasEikonEquivalent();

        MicroblockDefinitionFlags microblockDefinitionFlags = definition.getMicroblockDefinitionFlags();

        // The flags object is read once here. Afterwards the editor's own fields are the source of
        // truth until synchronization builds a new flags object.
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

        // The compiled offset setters change the fields of this Rectangle in place.
        compiledBoundsOffsets = definition.getCompiledBoundsOffsets();

        initializeXData();

        // Each branch fills the fields its type needs. The conditional case sets the static text
        // to an empty string so later equality checks have a value. The static case keeps an
        // empty-path switch expression so editCompiledDefinitionSwitchExpression still returns an
        // editor. Any other compiled definition class makes initialize throw.
        CompiledDefinition compiledDefinition = definition.getCompiledDefinition();
        if (compiledDefinition instanceof ConditionalCompiledDefinition) {
            compiledDefinitionType = CompiledDefinitionType.Conditional;
            compiledDefinitionSwitchExpression = ((ConditionalCompiledDefinition) definition.getCompiledDefinition()).getSwitchExpression();
            staticCompiledDefinition = "";
        } else if (compiledDefinition instanceof StaticCompiledDefinition) {
            compiledDefinitionType = CompiledDefinitionType.Static;
            compiledDefinitionSwitchExpression = new SwitchExpression(new PathInstance("", ""));
            staticCompiledDefinition = ((StaticCompiledDefinition) definition.getCompiledDefinition()).getStaticDefinition();
        } else if (compiledDefinition instanceof MultistateCompiledDefinition) {
            compiledDefinitionType = CompiledDefinitionType.Other;
            // Only the class is kept. Synchronization reuses the definition's existing compiled
            // definition object for this type.
            codeCompiledDefinition = compiledDefinition.getClass();
        } else {
            throw new RuntimeException("Unknown compiled definition: " + compiledDefinition);
        }

        initializeWellKnownProperties();

        // Each wrapper receives this editor so it can call back for paths and validation.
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
        // The definition may report no property associations at all; the editor then keeps an
        // empty list.
        if (definition.getPropertyAssociations() != null) {
            for (PropertyAssociation propertyAssociation : definition.getPropertyAssociations()) {
                editorPropertyAssociations.add(new EditorPropertyAssociation(this, propertyAssociation));
            }
        }

        initializeProtocolMappableProperties();
        initializeComparableProperties();

        // The sample microblock must exist before the shape editor and the displayed field editor
        // are built from it.
        updateSampleMicroblock();

        microblockShapeDefinitionEditor = new MicroblockShapeDefinitionEditor(this);
        // Constructed here so the displayed field editor can receive it, but not initialized until
        // all lists are filled.
        evaluator = new ConditionalExpressionEvaluator();

        updateDisplayedFieldEditor();

        // Built after the displayed field editor, so edit-order fields that check for a matching
        // displayed field can find one.
        editOrderProperties = new ReorderableList<>();
        for (EditOrderField editOrderField : definition.getEditOrderFields()) {
            editOrderProperties.add(new EditorEditOrderField(this, editOrderField));
        }

        editorMetricProperties = new ArrayList<>();
        for (MetricProperty metricProperty : definition.getMetricProperties()) {
            editorMetricProperties.add(new EditorMetricProperty(this, metricProperty));
        }

        restrictionLevel = definition.getRestrictionLevel();

        allowedEquipmentClassifications = definition.getAllowedEquipmentClassifications();
        disallowedEquipmentClassifications = definition.getDisallowedEquipmentClassifications();

        // Runs once every list the evaluator may read has been filled.
        evaluator.initialize(this);

        // Runs the full check set so every tracker starts at its real level instead of NONE.
        forceValidation();

        // Announces the editor's modified state even though nothing has changed yet, so listeners
        // can show the initial clean state.
        MicroblockDefinitionEditorService.notifyModifiedFlagChanged(this);
    }

    // When completely done editing the microblock, call this method to ensure
    // the displayed field editor definition is up to date.
    private void updateDisplayedFieldEditor() {
        // Builds a new editor with fresh, empty external-name validators, so any state held by the
        // previous displayed field editor is dropped. It reads sampleMicroblock and evaluator,
        // which must already be set.
        microblockDefinitionDisplayedFieldEditor = new MicroblockDefinitionDisplayedFieldEditor(
                this, sampleMicroblock, evaluator, isAdvancedMode, allHelpIDs,
                currentValueSetIdentifier, createExternalNameValidator(), new DisplayedFieldFactory());
        microblockDefinitionDisplayedFieldEditor.setDefinition(definition);
    }

    /**
     * Each validator starts with empty collections. The displayed field editor receiving it is
     * responsible for filling them.
     */
    private ExternalNameValidator createExternalNameValidator() {
        return new ExternalNameValidator(
                new LinkedHashSet<>(),
                new DuplicateExternalNameValidator(new LinkedHashMap<>()),
                new ExternalNamePathValidator(new LinkedHashMap<>()));
    }

    /**
     * Maps the tail of an xpath for known event-structure fields to a fixed GQL name. The keys
     * share the same structure prefix and differ in their endings, so a path can end with at most
     * one of them.
     */
    private static HashMap<String, String> initializeSpecialGQLPathMap() {
        HashMap<String, String> specialPathToGQLMap = new HashMap<String, String>();

        addToSpecialPathToGQLMap(specialPathToGQLMap, "[@reference-name='structure']/CHRSTR[@reference-name='category']", "~Event_Category");
        addToSpecialPathToGQLMap(specialPathToGQLMap, "[@reference-name='structure']/CHRSTR[@reference-name='template']", "~Event_Template");
        addToSpecialPathToGQLMap(specialPathToGQLMap, "[@reference-name='structure']/BOOL[@reference-name='alarm_acked']", "~Event_Alarm_Acked");
        addToSpecialPathToGQLMap(specialPathToGQLMap, "[@reference-name='structure']/BOOL[@reference-name='return_acked']", "~Event_Return_Acked");
        addToSpecialPathToGQLMap(specialPathToGQLMap, "[@reference-name='structure']/BOOL[@reference-name='critical']", "~Event_Is_Critical");
        addToSpecialPathToGQLMap(specialPathToGQLMap, "[@reference-name='structure']/BOOL[@reference-name='alarm_source']", "~Event_Is_Alarm_Source");
        addToSpecialPathToGQLMap(specialPathToGQLMap, "[@reference-name='structure']/CHRSTR[@reference-name='alarm_text']", "~Event_Alarm_Text");
        addToSpecialPathToGQLMap(specialPathToGQLMap, "[@reference-name='structure']/CHRSTR[@reference-name='return_text']", "~Event_Return_Text");

        return specialPathToGQLMap;
    }

    /**
     * Lower-casing the key, together with lower-casing the path in getSuggestedSpecialGQLPath,
     * makes the suffix match case-insensitive.
     */
    private static void addToSpecialPathToGQLMap(HashMap<String, String> specialPathToGQLMap, String pathSuffix, String gql) {
        specialPathToGQLMap.put(pathSuffix.toLowerCase(), gql);
    }

    private String getSuggestedSpecialGQLPath(String path) {
        if (path == null) {
            return null;
        }

        path = path.toLowerCase();
        // HashMap iteration order is unspecified, but since at most one suffix can match, the
        // order does not change the result.
        Iterator<String> iterator = specialPathToGQLMap.keySet().iterator();
        while (iterator.hasNext()) {
            String pathSuffix = iterator.next();
            if (path.endsWith(pathSuffix)) {
                return specialPathToGQLMap.get(pathSuffix);
            }
        }

        return null;
    }

    // Initialize the LogicBuilder properties root.
    private void initializeLogicBuilderPropertiesRoot() {
        // Also called after an import, because the tree may have gained or lost nodes. The
        // logic-builder root is created when absent, but the core root is only looked up and may
        // stay null.
        Property rootProperty = defaultProperties;
        logicBuilderPropertiesRoot = (Property) rootProperty.getChild("DIR", "reference-name", "logic-builder");

        if (logicBuilderPropertiesRoot == null) { // Must create the LB reference properties!
            logicBuilderPropertiesRoot = new Property();
            logicBuilderPropertiesRoot.setName("DIR");
            logicBuilderPropertiesRoot.setAttribute("reference-name", "logic-builder");
            defaultProperties.addChild(logicBuilderPropertiesRoot);
        }

        corePropertiesRoot = (Property) rootProperty.getChild("DIR", "reference-name", "core");
    }

    /**
     * Resets every XData string to empty first, so the setters' equals checks never meet null. The
     * class of the definition's XData then picks the type: conditional XData picks switch or
     * if-else by its expression, and a null or static XData falls into the specific-value case.
     */
    private void initializeXData() {
        xDataSwitchExpression = new SwitchExpression(new PathInstance("", ""));
        specificValueXData = "";
        metricXDataValue = "";
        standardXDataValue = "";
        propertyXDataAttribute = "";
        propertyXDataPath = "";

        // A conditional XData whose expression is neither an if-else nor a switch makes initialize
        // throw.
        if (definition.getXData() instanceof ConditionalXData) {
            ConditionalXData conditionalXData = (ConditionalXData) definition.getXData();
            if (conditionalXData.getConditionalExpression() instanceof IfElseExpression) {
                xDataType = CONDITIONAL_VALUE_IF_THEN_ELSE_STATEMENT_XDATA;
                xDataIfElseExpression = (IfElseExpression) conditionalXData.getConditionalExpression();
                specificValueXData = "";
            } else if (conditionalXData.getConditionalExpression() instanceof SwitchExpression) {
                xDataType = CONDITIONAL_VALUE_SWITCH_STATEMENT_XDATA;
                xDataSwitchExpression = (SwitchExpression) conditionalXData.getConditionalExpression();
                specificValueXData = "";
            } else {
                throw new RuntimeException("Unknwon conditional x data: " + conditionalXData);
            }
        } else if (definition.getXData() instanceof MetricBasedXData) {
            xDataType = METRIC_BASED_XDATA;
            MetricBasedXData metricXData = (MetricBasedXData) definition.getXData();
            metricXDataValue = metricXData.getMetricXData();
            standardXDataValue = metricXData.getStandardXData();
        } else if (definition.getXData() instanceof PropertyXData) {
            xDataType = PROPERTY_XDATA;
            PropertyXData propertyXData = (PropertyXData) definition.getXData();
            propertyXDataPath = propertyXData.getPath().getPath();
            propertyXDataAttribute = propertyXData.getPath().getAttribute();
        } else {
            // Any XData that is not conditional, metric-based or property-based is cast to
            // StaticXData here.
            xDataType = SPECIFIC_VALUE_XDATA;
            if (definition.getXData() != null) {
                specificValueXData = ((StaticXData) definition.getXData()).getStaticData();
            }
        }
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    /**
     * Matches on the xpath only, ignoring the attribute, so translations for every attribute of
     * the property are returned.
     */
    public List<EditorPathTranslationProperty> getPathTranslationProperties(ImmutableProperty immutableProperty) {
        List<EditorPathTranslationProperty> results = new ArrayList<EditorPathTranslationProperty>();
        Path path = getXPath(immutableProperty, "value");
        Iterator<EditorPathTranslationProperty> iterator = editorPathTranslationProperties.iterator();
        while (iterator.hasNext()) {
            EditorPathTranslationProperty editorPathTranslationProperty = iterator.next();
            if (editorPathTranslationProperty.getPath().getPath().equals(path.getPath())) {
                results.add(editorPathTranslationProperty);
            }
        }
        return results;
    }

    public List<EditorPathTranslationProperty> getPathTranslationProperties() {
        return editorPathTranslationProperties;
    }

    /**
     * Meta microblocks skip every check except the comparable-property one. The editor-definition
     * and help checks delegate to the displayed field editor, so that editor must exist first.
     */
    public void forceValidation() {
        if (!definition.isMetaMicroblock()) {
            validateProperties();
            validatePreviewImageResourceKey();
            validateMenuImageResourceKey();
            validateDisplayNameResourceKey();
            validateDefinitionName();
            validateRestrictionLevel();
            validateVisibleProperties();
            validateWellKnownProperties();
            validateCompiledProperties();
            validateEditorDefinition();
            validateEditorHelp();
            validateConditionalCompiledDefinition();
            validateXData();
            validateEditOrder();
            validatePathTranslationProperties();
            validateMetricProperties();
            validatePropertyAssociations();
        }
        validateComparableProperties();
    }

    /**
     * Returns a read-only view. The backing list is kept current by createComparableProperty and
     * removeComparableProperty.
     */
    public List<String> getAvailableComparablePropertyKeys() {
        if (availableComparablePropertyKeys == null) {
            buildAvailableComparablePropertyKeys();
        }
        return Collections.unmodifiableList(availableComparablePropertyKeys);
    }

    /**
     * Collects the names of every comparable property across all library definitions, in
     * first-seen order without repeats. A definition is skipped when it has no comparable
     * properties, no values, or a null name list.
     */
    private void buildAllComparablePropertyKeys() {

        if (allComparableProperties != null) {
            return;
        }
        allComparableProperties = new ArrayList<String>();

        Iterator<MicroblockDefinition> definitionIterator = librarian.getAllMicroblocks().iterator();
        while (definitionIterator.hasNext()) {
            MicroblockDefinition microblockDefinition = definitionIterator.next();
            ComparableProperties comparableProperties = microblockDefinition.getComparableProperties();
            if (comparableProperties == null || !microblockDefinition.getComparableProperties().hasValues()) {
                continue;
            }

            List<String> names = comparableProperties.getNames();
            if (names == null) {
                continue;
            }

            Iterator<String> iterator = names.iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                if (allComparableProperties.contains(name)) {
                    continue;
                }
                allComparableProperties.add(name);
            }
        }
    }

    private void buildAvailableComparablePropertyKeys() {
        // Establish known comparable property keys
        buildAllComparablePropertyKeys();

        // Check with edited comparable properties to determine currently unused keys
        availableComparablePropertyKeys = new ArrayList<String>();
        // Starts from every known key and removes the ones this definition already uses. For
        // example, known keys [Zone, alarm, Temp] with Temp in use leave [alarm, Zone] after the
        // case-insensitive sort below.
        availableComparablePropertyKeys.addAll(allComparableProperties);
        Iterator<EditedComparableProperty> editedComparablePropertyIterator = editorComparableProperties.iterator();
        while (editedComparablePropertyIterator.hasNext()) {
            EditedComparableProperty editedComparableProperty = editedComparablePropertyIterator.next();
            availableComparablePropertyKeys.remove(editedComparableProperty.getName());

        }
        Collections.sort(availableComparablePropertyKeys, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
    }

    /**
     * An existing entry with the chosen name is reused, so repeated calls append paths instead of
     * creating duplicates. The name leaves the available pool whether or not it was new. Each
     * given property is then added through the interaction, which may still be asked for an
     * attribute.
     */
    public EditedComparableProperty createComparableProperty(CreateComparablePropertyInteraction interaction, List<ImmutableProperty> propertiesToAdd) {

        List<String> availableKeys = getAvailableComparablePropertyKeys();
        String name = interaction.getKey(availableKeys);
        if (name == null) {
            return null;
        }

        EditedComparableProperty comparableProperties = null;

        // Do not create a new entry if it already exists and instead add to the existing entry
        EditedComparableProperty existingComparableProperty = getExistingComparableProperty(editorComparableProperties, name);
        if (existingComparableProperty == null) {
            comparableProperties = new EditedComparableProperty(this, name, Collections.<PathWithDisplayName>emptyList());
            editorComparableProperties.add(comparableProperties);
        } else {
            comparableProperties = existingComparableProperty;
        }

        // Maintain availableComparableProperties list
        if (availableComparablePropertyKeys != null) {
            // Only adjusted when the pool has already been built; otherwise the lazy build
            // computes it from the current list.
            availableComparablePropertyKeys.remove(name);
        }

        // Add path for the new property to this comparable property
        Iterator<ImmutableProperty> propertyIterator = propertiesToAdd.iterator();
        while (propertyIterator.hasNext()) {
            ImmutableProperty property = propertyIterator.next();
            comparableProperties.addComparableProperty(property, interaction);
        }

        return comparableProperties;
    }

    /**
     * Matches on each entry's toString(), the same comparison getComparableProperties(String) and
     * hasComparableProperty use.
     */
    private EditedComparableProperty getExistingComparableProperty(List<EditedComparableProperty> mappedProperties, String name) {
        for (EditedComparableProperty mappedProperty : mappedProperties) {
            if (name.equals(mappedProperty.toString())) {
                return mappedProperty;
            }
        }
        return null;
    }

    /**
     * The object-name path is wrapped with the "value" attribute and no extra parts. A new object
     * equal to an existing one is rejected, and the method then returns null without marking the
     * editor modified.
     */
    public EditorBACnetObject createBACnetObject(String referenceName, BACnetObjectType type, int objectIndex, String objectNamePath) {

        definition.getProtocolMappableBACnetObjects();

        EditorBACnetObject editorBACnetObject;
        editorBACnetObject = new EditorBACnetObject(this, referenceName, new ExtendedPath(objectNamePath, "value", null, null), type, objectIndex);
        if (isDuplicateProtocolMappable(editorBACnetObjects, editorBACnetObject)) {
            return null;
        }
        editorBACnetObjects.add(editorBACnetObject);
        setIsModified();
        return editorBACnetObject;
    }

    private boolean isDuplicateProtocolMappable(List<EditorBACnetObject> baCnetObjects, EditorBACnetObject baCnetObject) {
        for (EditorBACnetObject otherBaCnetObject : baCnetObjects) {
            if (baCnetObject.equals(otherBaCnetObject)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An inner class so its constructor can register itself in the enclosing editor's errorLevels
     * list. errorLevel starts at NONE and is package-visible, so validators can assign it without
     * a notification.
     */
    public class ErrorLevelInfo {
        ErrorLevel errorLevel = ErrorLevel.NONE;
        private String description;
        private MicroblockDefinitionEditorService.ValidationType validationType;

        public ErrorLevelInfo(String description) {
            this(description, null);
        }

        public ErrorLevelInfo(String description, MicroblockDefinitionEditorService.ValidationType validationType) {
            this.description = description;
            this.validationType = validationType;
            errorLevels.add(this);
        }

        public ErrorLevel getErrorLevel() {
            return errorLevel;
        }

        /**
         * Throws unless a ValidationType was given at construction. Otherwise it stores the new
         * level and notifies the service when the level changes, or on every call when
         * forceNotification is true.
         */
        public void setLevelAndNotify(ErrorLevel newErrorLevel, boolean forceNotification) {

            if (validationType == null) {
                throw new RuntimeException("ValidationType not set. You must set this when you create this object!");
            }

            if (forceNotification || newErrorLevel != errorLevel) {
                this.errorLevel = newErrorLevel;
                MicroblockDefinitionEditorService.notifyValidityChanged(MicroblockDefinitionEditor.this,
                        validationType, errorLevel);
            }
        }
    }

    /**
     * promptForEditorType is asked only when the chosen attribute is not "value"; for "value" the
     * editor type comes from the property's tag name.
     */
    public interface AddVisiblePropertyInteraction extends SelectAttributeInteraction {
        public EditorType promptForEditorType();
    }

    /**
     * Hands each tracker's level and description to the ValidationInformation, in the order the
     * trackers were constructed.
     */
    public void checkErrorLevel(MicroblockDefinitionEditorService.ValidationInformation validationInformation) {
        Iterator<ErrorLevelInfo> iterator = errorLevels.iterator();
        while (iterator.hasNext()) {
            MicroblockDefinitionEditor.ErrorLevelInfo errorLevelInfo = iterator.next();
            validationInformation.checkErrorLevel(errorLevelInfo.errorLevel, errorLevelInfo.description);
        }
    }

    /**
     * Reuses the list when it already exists, so wrappers from a previous initialize are dropped.
     * A definition with no BACnet objects leaves the list empty.
     */
    private void initializeProtocolMappableProperties() {
        if (editorBACnetObjects == null) {
            editorBACnetObjects = new ReorderableList<EditorBACnetObject>();
        } else {
            editorBACnetObjects.clear();
        }

        List<BACnetObject> baCnetObjects = definition.getProtocolMappableBACnetObjects();
        if (baCnetObjects == null) { // no properties to initialize from
            return;
        }

        for (BACnetObject baCnetObject : baCnetObjects) {
            editorBACnetObjects.add(new EditorBACnetObject(this, baCnetObject));
        }
    }

    /**
     * Rebuilds one editor entry per comparable name in the definition. The entries are then sorted
     * case-insensitively by name, so the loaded order is not kept.
     */
    private void initializeComparableProperties () {
        if (editorComparableProperties == null) {
            editorComparableProperties = new ReorderableList<EditedComparableProperty>();
        } else {
            editorComparableProperties.clear();
        }

        ComparableProperties comparableProperties = definition.getComparableProperties();
        if (comparableProperties == null) { // no properties to initialize from
            return;
        }

        List<String> ids = comparableProperties.getNames();
        for (String id : ids) {
            List<PathWithDisplayName> paths = comparableProperties.get(id);
            EditedComparableProperty editorComparableProperty = new EditedComparableProperty(this, id, paths);
            editorComparableProperties.add(editorComparableProperty);
        }

        Collections.sort(editorComparableProperties, new Comparator<EditedComparableProperty>() {
            public int compare(EditedComparableProperty o1, EditedComparableProperty o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Cleared first because the list is created with the field and this runs again on
     * reinitialization.
     */
    private void initializeWellKnownProperties() {
        editorWellKnownProperties.clear();

        Iterator<WellKnownProperty> iterator = WellKnownPropertyConstants.listAllWellKnownProperties().iterator();
        while (iterator.hasNext()) {
            WellKnownProperty constant = iterator.next();
            // Each constant gets an entry even when the definition has no properties for it; the
            // confirmed-empty flag is kept per constant.
            List<PathWithDisplayName> properties = definition.getWellKnownProperties().getAsList(constant);
            boolean isConfirmedEmpty = definition.getWellKnownProperties().isConfirmedEmpty(constant);
            EditorWellKnownProperty editorWellKnownProperty = new EditorWellKnownProperty(this, constant, properties, isConfirmedEmpty);
            editorWellKnownProperties.add(editorWellKnownProperty);
        }
    }

    List<LayoutDefinition> getSimpleLayoutDefinitions() {
        return simpleLayoutDefinitions;
    }

    public Librarian getLibrarian() {
        return librarian;
    }

    ResourceDefinitionEditor getResourceEditor() {
        return resourceEditor;
    }

    MicroblockDefinitionEditorService.ValidationOptions getValidationOptions() { return validationOptions; }

    public FrameParentHTMLViewer getFrameParentHTMLViewer() {
        return frameParentHTMLViewer;
    }

    /**
     * A simple layout becomes a one-element list. Any other layout is cast to
     * ComplexLayoutDefinition and its direct children are copied in order.
     */
    private List<LayoutDefinition> gatherSimpleLayoutDefinitions() {
        List<LayoutDefinition> layouts = new ArrayList<LayoutDefinition>();
        LayoutDefinition mainLayoutDefinition = definition.getLayoutDefinition();

        if (mainLayoutDefinition instanceof SimpleLayoutDefinition) {
            layouts.add(mainLayoutDefinition);
        } else {
            for (Iterator iterator = (((ComplexLayoutDefinition) mainLayoutDefinition).layoutDefinitionIterator()); iterator.hasNext(); ) {
                LayoutDefinition layoutDefinition = (LayoutDefinition) iterator.next();
                layouts.add(layoutDefinition);
            }
        }
        return layouts;
    }

    ///Add a visible property
    ///@param interaction used to get data from the user
    ///@param property the underlying property
    ///@return the newly created visible property, the existing visible property if one with the same attribute already exists, or null if the user opts not to add the property.
    public EditorVisibleProperty addVisibleProperty(AddVisiblePropertyInteraction interaction, ImmutableProperty property) {
        // A null attribute means the user cancelled, and nothing is added.
        String attribute = promptForAttribute(interaction, "value", property);

        if (attribute == null)
            return null;
        // Only the first visible property for this property is checked. If its attribute equals
        // the chosen one it is returned unchanged. So picking "value" twice returns the existing
        // entry, while picking "units" for a property that has only a "value" entry creates a
        // second entry.
        EditorVisibleProperty visibleProperty = getVisibleProperty(property);
        if (visibleProperty != null && visibleProperty.attribute.equals(attribute))
            return visibleProperty;

        EditorType editorType;

        // A "value" attribute takes its editor type from the property tag, while other attributes
        // ask the interaction; a null type cancels the add.
        if (attribute.equals("value"))
            editorType = EditorType.getEditorType(property.getName());
        else
            editorType = interaction.promptForEditorType();
        
        if (editorType == null)
            return null;

        visibleProperty = new EditorVisibleProperty(this, property, attribute, editorType, null, null);
        editorVisibleProperties.add(visibleProperty);
        setIsModified();
        // Revalidates before notifying, so listeners that react to the notice see the updated
        // duplicate and error state.
        validateVisibleProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
        
        return visibleProperty;
    }

    ///@return a new List of visible properties
    public List<EditorVisibleProperty> getVisibleProperties() {
        // Callers get a snapshot; reordering or editing the returned list does not affect the
        // editor's list.
        return new ArrayList<EditorVisibleProperty>(editorVisibleProperties);  //return a new list
    }

    
    ///@return a new List of compiled properties
    public List<EditorCompiledProperty> getCompiledProperties() {
        return new ArrayList<EditorCompiledProperty>(editorCompiledProperties);  //return a new list
    }

    ///@param immutableProperty the property
    ///@return the list of poperties whose edit order depends on this immutable property
    public List<EditorEditOrderField> getEditOrderProperties(ImmutableProperty immutableProperty) {
        List<EditorEditOrderField> results = new ArrayList<EditorEditOrderField>();
        Path path = getXPath(immutableProperty, "value");

        // Matches on the xpath only, so edit-order fields for any attribute of the property are
        // included.
        for (EditorEditOrderField editorEditOrderField : editOrderProperties) {
            if (editorEditOrderField.getPropertyPathAsPath().getPath().equals(path.getPath()))
                results.add(editorEditOrderField);
        }

        return results;

    }

    ///@return the list of all poperties that affect the edit order
    public List<EditorEditOrderField> getEditOrderProperties() {
        return new ArrayList<EditorEditOrderField>(editOrderProperties);
    }

    ///@param immutableProperty the property
    ///@return the list of poperties whose metric depends on this immutable property
    public List<EditorMetricProperty> getMetricProperties(ImmutableProperty immutableProperty) {
        List<EditorMetricProperty> results = new ArrayList<EditorMetricProperty>();
        Path path = getXPath(immutableProperty, "value");

        // Matches on the xpath only, ignoring the attribute.
        for (EditorMetricProperty editorMetricProperty : editorMetricProperties) {
            if (editorMetricProperty.getPropertyPath().getPath().equals(path.getPath()))
                results.add(editorMetricProperty);
        }

        return results;

    }

    ///@return the list of all poperties that affect the metric
    public List<EditorMetricProperty> getMetricProperties() {
        return new ArrayList<EditorMetricProperty>(editorMetricProperties);
    }

    ///@param immutableProperty the ImmutableProperty
    ///@return the list of well known properties that contain the specified property
    public List<EditorWellKnownProperty> getWellKnownProperties(ImmutableProperty immutableProperty) {
        List<EditorWellKnownProperty> results = new ArrayList<EditorWellKnownProperty>();
        // Relies on the equals of the entries in each well-known property's list to recognise the
        // given property.
        for (EditorWellKnownProperty editorWellKnownProperty : editorWellKnownProperties) {
            if (editorWellKnownProperty.getProperties().contains(immutableProperty))
                results.add(editorWellKnownProperty);
        }
        return results;
    }

    ///@return the list of all well known properties
    public List<EditorWellKnownProperty> getWellKnownProperties() {
        return new ArrayList<EditorWellKnownProperty>(editorWellKnownProperties);
    }

    ///@param constant  the WellKnownProperty constant
    ///@return the EditorWellKnownProperty for the specified constant, or null if the eidtor well known property does not exist. @see getWellKnownProperties
    public EditorWellKnownProperty getWellKnownProperty(WellKnownProperty constant) {
        // Constants are compared by identity.
        for (EditorWellKnownProperty editorWellKnownProperty : editorWellKnownProperties) {
            if (editorWellKnownProperty.getConstant() == constant)
                return editorWellKnownProperty;
        }
        return null;  
    }

    ///Add a well known property, if the well known property does not contain the specified property.
    ///@param property the property
    ///@param attribute the attribute
    ///@param constant  the WellKnownProperty constant
    public void addWellKnownProperty(Property property, final String attribute, WellKnownProperty constant) {
        // The existence check builds its path with the "value" attribute. The attribute argument
        // reaches the entry only through the interaction below, which returns it without
        // prompting.
        String xPath = getXPath(property);
        Path path = new PathInstance(xPath, "value");
        if (hasWellKnownProperty(constant, path) == false) {
            EditorWellKnownProperty wellKnownProperty = getWellKnownProperty(constant);
            wellKnownProperty.addWellKnownProperty(property, new SelectAttributeInteraction(){
                        public String selectAttribute(String defaultAttribute, List attributes, ImmutableProperty property) {
                            return attribute;
                        }
                    });
        }
    }

    ///Remove the editor protocol mappable property
    ///@param editorBACnetObject  the EditorBACnetObject constant
    public void removeProtocolMappableProperty(EditorBACnetObject editorBACnetObject) {
        // Notifies with the protocol-property change type so listeners for mappable objects
        // refresh.
        editorBACnetObjects.remove(editorBACnetObject);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
    }

    ///@return the list of all protocol mappable properties 
    public List<EditorBACnetObject> getProtocolMappableProperties() {
        // Returns the live list, so callers that change it change the editor's state directly.
        return editorBACnetObjects;
    }

    ///Edit the editor protocol mappable property
    ///Edit the value of an EditorBACnetObject
    ///@param objectNameKey the object name key
    ///@param  type the object type
    ///@param  objectIndex the object index
    public void editEditorBACnetObject(EditorBACnetObject editorBACnetObject, String objectNameKey, BACnetObjectType type, int objectIndex) {
        // Updates every entry equal to the given one, changing the wrapped BACnetObject in place
        // rather than replacing it.
        for (EditorBACnetObject baCnetObject : editorBACnetObjects) {
            if (baCnetObject.equals(editorBACnetObject)) {
                baCnetObject.getBacnetObject().setReferenceName(objectNameKey);   ///Attach the ref name to baCnetObject
                baCnetObject.getBacnetObject().setType(type);
                baCnetObject.getBacnetObject().setObjectIndex(objectIndex);            
            }
        }

    }

    

    ///@param objectNameKey the object name key
    ///@param type the object type
    ///@param objectIndex the object index
    ///@return the EditorBACnetObject for the specified constant
    public EditorBACnetObject getEditorBACnetObjectProperty(String objectNameKey, BACnetObjectType type, int objectIndex) {
        // Requires the reference name, type and index to all match; the first match wins.
        for (EditorBACnetObject editorBACnetObject : editorBACnetObjects) {
            BACnetObject baCnetObject = editorBACnetObject.getBacnetObject();
            if (baCnetObject.getReferenceName().equals(objectNameKey) && baCnetObject.getType().equals(type) && baCnetObject.getObjectIndex() ==(objectIndex))
                return editorBACnetObject;
        }
        return null; // the BACnet object does not exist
    }

    ///@param baCnetObject the BACnetObject
    ///@param soughtPath the carrent Path
    ///@return true if the specified BACnet object property already exists, else false
    public boolean hasEditorBACnetObjectProperty(BACnetObject baCnetObject, Path soughtPath) {
        // Only the properties of objects equal to the given one are searched, and paths are
        // compared with equals.
        for (EditorBACnetObject editorBACnetObject : editorBACnetObjects) {
            if (editorBACnetObject.getBacnetObject().equals(baCnetObject)) {
                List<BACnetObjectProperty> properties = editorBACnetObject.getBacnetObjectProperties();
                   for (BACnetObjectProperty property : properties) {
                       if (property.getPropertyPath().equals(soughtPath))
                         return true;
                }
            }
        }
        return false;
    }

    

    /// @return  a new list of the comparable properties
    public List<EditedComparableProperty> getComparableProperties() { return new ReorderableList<EditedComparableProperty>(editorComparableProperties); }

 ///return a new list

    /// @param name the editedComparableProperty name  
    /// @return the comparable property with the specified name, or null if there is none
    public EditedComparableProperty getComparableProperties(String name) {
        // A null name matches nothing, so the result is null.
        for (EditedComparableProperty editorComparableProperties : editorComparableProperties) {
            if(name != null && name.equals(editorComparableProperties.toString()))
                return editorComparableProperties;
        }
        return null;
    }

    ///@param name the editedComparableProperty name
    ///@param soughtPath the carrent Path
    ///@return true if the specified comparable property already exists, else false
    public boolean hasComparableProperty(String name, Path soughtPath) {
        // Entries are matched by their toString(); a path counts only if it appears under the
        // entry with that name.
        for (EditedComparableProperty editorMappableProperty : editorComparableProperties) {
            if (editorMappableProperty.toString().equals(name)) {
                List<EditedComparableProperty.Property> properties = editorMappableProperty.getProperties();
                   for (EditedComparableProperty.Property property : properties) {
                       if (property.getPath().equals(soughtPath))
                         return true;
                }
            }
        }
        return false;
    }

    ///Remove the monitored comparable property
    ///@param comparableProperty  the comparableProperty constant
    public void removeComparableProperty(EditedComparableProperty comparableProperty) {
        // The name goes back to the available pool only if the pool was already built and does not
        // hold it yet. It is appended, so the pool is no longer sorted until it is rebuilt.
        editorComparableProperties.remove(comparableProperty);
        if (availableComparablePropertyKeys != null) {
            if (!availableComparablePropertyKeys.contains(comparableProperty.getName())) {
                availableComparablePropertyKeys.add(comparableProperty.getName());
            }
        }
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_CHANGE);
    }

    

    ///@return the list of the poperty associations
    public List<EditorPropertyAssociation> getEditorPropertyAssociations() {

        // Returns the live list rather than a copy.
        return editorPropertyAssociations;
    }

    

    ///@param soughtProperty the constant for the well known property.
    ///@param soughtPath the specified path to be searched for.
    ///@return true if the well known poperty contains the given path
    public boolean hasWellKnownProperty(WellKnownProperty soughtProperty, Path soughtPath) {
        // Both the constant and the path are compared with equals.
        for (EditorWellKnownProperty editorWellKnownProperty : editorWellKnownProperties) {
            if (editorWellKnownProperty.getConstant().equals(soughtProperty)) {
                List<EditorWellKnownProperty.Property> properties = editorWellKnownProperty.getProperties();
                for (EditorWellKnownProperty.Property property : properties) {
                    if (property.getPath().equals(soughtPath))
                        return true;
                }
            }

        }
        return false;
    }

    ///Remove a visible property.  If the visible property does not exist, it will do nothing.
    ///@param visibleProperty the property to remove.
    public void removeVisibleProperty(EditorVisibleProperty visibleProperty) {
        // Removing an entry can clear duplicate flags on others, so the whole list is revalidated.
        editorVisibleProperties.remove(visibleProperty);
        setIsModified();
        validateVisibleProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
    }

    //Get the first visible property for the specified property.
    private EditorVisibleProperty getVisibleProperty(ImmutableProperty property) {
        // The loop condition stops at the first entry whose property equals the argument; the
        // result is null when none does.
        EditorVisibleProperty result = null;
        Iterator<EditorVisibleProperty> iterator = editorVisibleProperties.iterator();
        while (iterator.hasNext() && result == null) {
            result = iterator.next();
            if (property.equals(result.getProperty()) == false)
                result = null;
        }

        return result;
    }

    //Get a list of visible properties for the specified property.
    ///@param property an Inmmutable property
    ///@return the list of visible properties for the property
    public List<EditorVisibleProperty> getVisibleProperties(ImmutableProperty property) {
        // Collects every visible entry for the property, one per chosen attribute.
        List<EditorVisibleProperty> results = new ArrayList<EditorVisibleProperty>();
        Iterator<EditorVisibleProperty> iterator = editorVisibleProperties.iterator();
        while (iterator.hasNext() ) {
            EditorVisibleProperty visibleProperty = iterator.next();
            if (property.equals(visibleProperty.getProperty()))
                results.add(visibleProperty);
        }
        return results;
    }

    
    ///@param interaction the iteraction option to add a property association
    ///@param property an inmmutable property
    ///@return an EditorPropertyAssociation if successful, else null
    public EditorPropertyAssociation addPropertyAssociation(PropertyAssociationInteraction interaction, ImmutableProperty property) {
        // The dialog starts with an empty value and the "value" attribute. A refusal adds nothing,
        // and a null attribute from the dialog falls back to "value". No duplicate check happens
        // here; validatePropertyAssociations flags duplicates afterwards.
        PropertyAssociationInteraction.EditInfo editInfo = new PropertyAssociationInteraction.EditInfo("", "value", true, false);
        if (interaction.promptForValues(editInfo, property.getAttributeNames()) == false)
            return null;

        String attribute = editInfo.attribute;
        if (attribute == null)
            attribute = "value";
        String value = editInfo.getValue();
        String path = getXPath(property);

        // The xpath is computed now and stored with the association.
        EditorPropertyAssociation editorPropertyAssociation = new EditorPropertyAssociation(this, property, path, attribute, value);
        editorPropertyAssociations.add(editorPropertyAssociation);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE);
        validatePropertyAssociations();
        return editorPropertyAssociation;
    }

    ///@param interaction the iteraction option to edit a property association
    ///@param editorPropertyAssociation an EditorPropertyAssociation
    public void editPropertyAssociation(PropertyAssociationInteraction interaction, EditorPropertyAssociation editorPropertyAssociation) {

        // The association's property may be null, in which case the dialog is offered an empty
        // attribute list.
        ImmutableProperty property = editorPropertyAssociation.getProperty();
        List attributes = property == null ? new ArrayList<String>() : property.getAttributeNames();
        PropertyAssociationInteraction.EditInfo editInfo = new PropertyAssociationInteraction.EditInfo(editorPropertyAssociation.getTriggerValue(), editorPropertyAssociation.getAttribute(), false, false);
        if (interaction.promptForValues(editInfo, attributes) == false)
            return;

        String attribute = editInfo.attribute;
        if (attribute == null)
            attribute = "value";
        String value = editInfo.getValue();
        String path = getXPath(property);

        // Editing resets the association type to Basic along with the new property, path,
        // attribute and value.
        editorPropertyAssociation.setValues(property, path, attribute, value, EditorPropertyAssociation.Type.Basic);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE);
        validatePropertyAssociations();
    }

    ///Remove a property association
    ///@param selectedValue the selected EditorPropertyAssociation 
    public void removePropertyAssociation(EditorPropertyAssociation selectedValue) {
        editorPropertyAssociations.remove(selectedValue);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE);
        validatePropertyAssociations();
    }

    ///Add a link to a property association
    ///@param interaction the iteraction option to create a link to the property association
    ///@param parent the parent of the property assocaition link
    ///@param property the property to link with the parent
    public void addPropertyAssociationLink(PropertyAssociationInteraction interaction, EditorPropertyAssociation parent, ImmutableProperty property) {
        // Builds the dialog for a link, with the fourth EditInfo flag set to true where the
        // association dialog above passes false.
        PropertyAssociationInteraction.EditInfo editInfo = new PropertyAssociationInteraction.EditInfo("", "value", true, true);
        if (interaction.promptForValues(editInfo, property.getAttributeNames()) == false)
            return;

        String attribute = editInfo.attribute;
        if (attribute == null)
            attribute = "value";
        String value = editInfo.getValue();
        String path = getXPath(property);

        // The value of the dialog's enableField is stored on the new link.
        parent.addEditorPropertyAssociationLink(path, attribute, value, editInfo.enableField);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE);
        validatePropertyAssociations();
    }

    ///Edit the link to a property association
    ///@param interaction the iteraction option to edit the link to the property association
    ///@param editorPropertyAssociationLink an EditorPropertyAssociation.EditorPropertyAssociationLink
    public void editPropertyAssociationLink(PropertyAssociationInteraction interaction, EditorPropertyAssociation.EditorPropertyAssociationLink editorPropertyAssociationLink) {
        ImmutableProperty property = editorPropertyAssociationLink.getProperty();
        // The dialog is seeded with the link's current value, attribute and enable state.
        PropertyAssociationInteraction.EditInfo editInfo = new PropertyAssociationInteraction.EditInfo(editorPropertyAssociationLink.getValue(), editorPropertyAssociationLink.getAttribute(), editorPropertyAssociationLink.enableField(), true);
        if (interaction.promptForValues(editInfo, property.getAttributeNames()) == false)
            return;

        String attribute = editInfo.attribute;
        if (attribute == null)
            attribute = "value";
        String value = editInfo.getValue();
        String path = getXPath(property);

        editorPropertyAssociationLink.setValues(property, path, attribute, value, editInfo.enableField);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE);
        validatePropertyAssociations();
    }

    ///An interface used to open a dialog to add or edit a path translation entry.
    public interface GQLExpressionInteraction {

        ///Prompts the user for the expression and attribute for a path translation property.
        ///@param attributes the list of attributes associated with the property
        ///@param values    the values to present in the dialog if editing an existing entry.
        ///@return    true if the data should be saved, false otherwise.
        boolean promptForValues(List attributes, Values values);

        ///Values used to create or modify a path translation entry.
        class Values {

            /**
             * Public and mutable: the dialog writes the user's choices back into these fields, and
             * the caller reads them after promptForValues returns true.
             */
            public String attribute;
            public String gqlExpression;

            public Values(String attribute, String gqlExpression) {
                this.attribute = attribute;
                this.gqlExpression = gqlExpression;
            }
        }
    }

    ///An interface used to save microblock definitions.
    public interface SaveInteraction {

        ///Save the microblock definition.
        ///@param microblockDefinition an MicroblockDefinition object to save.
        ///@return True if the save was successful, false otherwise.
        boolean saveDefinition(MicroblockDefinition microblockDefinition);
    }

    ///Add a property which is modified when the Path Translation Properties are executed
    ///@param expressionInteraction the iteraction option to add a path translation property.
    ///@param property an inmmutable property to add a path translation property.
    ///@return the added EditorPathTranslationProperty if the add was successful, the existing EditorPathTranslationProperty if there is already one for the specified property and attribute, or null if the user decides not to add the property.
    public EditorPathTranslationProperty addPathTranslationProperty(GQLExpressionInteraction expressionInteraction, ImmutableProperty property) {
        // The dialog starts with the "value" attribute and an empty expression.
        GQLExpressionInteraction.Values values = new GQLExpressionInteraction.Values("value", "");

        if (expressionInteraction.promptForValues(property.getAttributeNames(), values) == false) {
            return null;
        }

        String attribute = values.attribute;
        if (attribute == null)
            attribute = "value";
        // An existing translation for the same xpath and attribute is returned as is; the
        // expression just entered is not applied to it.
        EditorPathTranslationProperty pathTranslationProperty = getPathTranslationProperty(property, attribute);

        if (pathTranslationProperty != null) {
            return pathTranslationProperty;
        }
        
        String xPath = getXPath(property);
        // The GQLProperty is built only to pass the entered expression through; the editor entry
        // keeps the expression, xpath and attribute separately.
        GQLProperty gqlProperty = new GQLProperty(values.gqlExpression, xPath, attribute);

        pathTranslationProperty = new EditorPathTranslationProperty(this, gqlProperty.getGqlExpression(), xPath, attribute);
        editorPathTranslationProperties.add(pathTranslationProperty);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);
        validatePathTranslationProperties();
        return pathTranslationProperty;
    }

    ///Sort the list of all poperties that are modified by the Path Translation Properties
    public void sortPathTranslationProperties() {
        // Orders translations by the localized text of each GQL key, using String.compareTo, so
        // upper case sorts before lower case. An entry whose key has no text is placed after one
        // that has text.
        Collections.sort( editorPathTranslationProperties, new Comparator(){
                public int compare(Object o1, Object o2) {
                    EditorPathTranslationProperty pathTranslation1 = (EditorPathTranslationProperty) o1;
                    EditorPathTranslationProperty pathTranslation2 = (EditorPathTranslationProperty) o2;

                    String gqlKey1 = pathTranslation1.getGqlExpression();
                    String gqlKey2 = pathTranslation2.getGqlExpression();

                    String gql1 = languageInfo.getText(gqlKey1);
                    String gql2 = languageInfo.getText(gqlKey2);

                    if (gql1 == null ) return 1;
                    else if (gql2 == null ) return -1;
                    return gql1.compareTo(gql2);
                }
            });

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);

    }

    
    ///@param expressionInteraction the iteraction option to edit the path translation property.
    ///@param pathTranslationProperty the EditorPathTranslationProperty to edit the expression.
    public void editPathTranslationPropertyGQLExpression(GQLExpressionInteraction expressionInteraction, EditorPathTranslationProperty pathTranslationProperty) {
        // The path is resolved in the editor's tree only to get the property's attribute names. If
        // it no longer resolves, the method returns without prompting.
        Path path = pathTranslationProperty.getPath();
        Hierarchy property = ExpressionParser.evaluateToHierarchy(defaultProperties, path.getPath(), false);

        if (property == null) {
            return;
        }

        GQLExpressionInteraction.Values values = new GQLExpressionInteraction.Values(pathTranslationProperty.getAttribute(), pathTranslationProperty.getGqlExpression());

        if (expressionInteraction.promptForValues(property.getAttributeNames(), values) == false)
            return;

        pathTranslationProperty.setGqlExpression(values.gqlExpression);
        pathTranslationProperty.setAttribute(values.attribute);
        setIsModified();
        validatePathTranslationProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
    }

    //Get a property in the list of path translation properties if one already exists for the specified property and attribute.
    private EditorPathTranslationProperty getPathTranslationProperty(ImmutableProperty property, String attribute) {
        // Both the xpath and the attribute must match exactly, case included.
        String xPath = getXPath(property);
        for (EditorPathTranslationProperty editorPathTranslationProperty : editorPathTranslationProperties) {
            Path path = editorPathTranslationProperty.getPath();
            if (xPath.equals(path.getPath()) && attribute.equals(path.getAttribute()))
                return editorPathTranslationProperty;
        }
        return null;

    }

    ///Remove a path translation property
    ///@param pathTranslationProperty an EditorPathTranslationProperty to delete
     public void removePathTranslationProperty(EditorPathTranslationProperty pathTranslationProperty) {
        editorPathTranslationProperties.remove(pathTranslationProperty);
        // Removing the last translation confirms the list as empty, which avoids a missing
        // warning. Removing one of several clears the confirmation, which avoids the
        // confirmed-but-not-empty warning.
        confirmedHasNoPathTranslations = editorPathTranslationProperties.isEmpty();
        setIsModified();
        validatePathTranslationProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);
    }

    ///Move the selected path translation properties down.
    ///@return the indices of the moved properties after the move.
    public int[] movePathTranslationsPropertiesDown(List<Object> selectedIndices) {
        // moveDown shifts the selected objects, and getIndices then reports where they ended up so
        // the caller can keep them selected.
        editorPathTranslationProperties.moveDown(selectedIndices);
        int[] indices = ListReorderer.getIndices(editorPathTranslationProperties, selectedIndices);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);
        return indices;
    }

  /**
   * Moves the given path translations up one place and returns their new indices.
   */
  public int[] movePathTranslationsPropertiesUp(List<Object> objectsToMove) {
    // Same flow as the downward move, in the opposite direction.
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
    // Names are stored lower-cased, so "AHU" and "ahu" count as the same name and the second call
    // returns early.
    newDefinitionName = newDefinitionName.toLowerCase();
    if (newDefinitionName.equals(definitionName)) {
      return;
    }
    definitionName = newDefinitionName;
    // Both image keys follow the name. For example, "AHU_Ctl" becomes "ahu_ctl" with keys
    // "ahu_ctl-menu-image.png" and "ahu_ctl-preview.png", replacing any menu key set earlier
    // through setMenuImageResourceKey.
    menuImageResourceKey = newDefinitionName + "-menu-image.png";
    previewImageResourceKey = newDefinitionName + "-preview.png";
    setIsModified();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.GENERAL_ATTRIBUTE_CHANGE);
    // The name and both derived keys are revalidated, since all three changed.
    validateDefinitionName();
    validatePreviewImageResourceKey();
    validateMenuImageResourceKey();
  }

  /**
   * Rebuilds the sample microblock from the current definition.
   */
  void updateSampleMicroblock() {
    // Each rebuild creates a new instance from the current definition and value set. Every sample
    // gets the same fixed reference name.
    sampleMicroblock = definition.createMicroblock(currentValueSetIdentifier);
    sampleMicroblock.setReferenceName("m001");
  }

  /**
   * Casts the sample to MicroblockInstance to refresh its cached image.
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
   * Stores the code without an equality check, validation or change notice; XData is revalidated
   * by the next setter or forceValidation.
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

  /**
   * A non-empty value also switches the type to metric-based, while clearing the value leaves the
   * type as it was. For example, setting "kWh" makes xDataType METRIC_BASED_XDATA, and
   * validateXData stays fatal until the standard value is non-blank as well.
   */
  public void setMetricXDataValue(String metricXDataValue) {
    if (this.metricXDataValue.equals(metricXDataValue)) {
      return;
    }
    this.metricXDataValue = metricXDataValue;
    if (!"".equals(this.metricXDataValue)) {
      xDataType = METRIC_BASED_XDATA;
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

  /**
   * Mirrors the metric setter: a non-empty standard value selects the metric-based type.
   */
  public void setStandardXDataValue(String standardXDataValue) {
    if (this.standardXDataValue.equals(standardXDataValue)) {
      return;
    }
    this.standardXDataValue = standardXDataValue;
    if (!"".equals(this.standardXDataValue)) {
      xDataType = METRIC_BASED_XDATA;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }


  public String getSpecificValueXData() {
    return specificValueXData;
  }

  /**
   * A non-empty value selects the specific-value type. An empty value keeps the current type, and
   * an empty specific value is written as no XData at all.
   */
  public void setSpecificXData(String newXData) {
    if (this.specificValueXData.equals(newXData)) {
      // No change;
      return;
    }
    this.specificValueXData = newXData;
    if (!"".equals(this.specificValueXData)) {
      xDataType = SPECIFIC_VALUE_XDATA;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }

  public String getPropertyXDataAttribute() {
    return propertyXDataAttribute;
  }

  /**
   * A non-empty attribute selects the property type, and validation then checks the path and
   * attribute together.
   */
  public void setPropertyXDataAttribute(String propertyXDataAttribute) {
    if (this.propertyXDataAttribute.equals(propertyXDataAttribute)) {
      // No change;
      return;
    }
    this.propertyXDataAttribute = propertyXDataAttribute;
    if (!"".equals(this.propertyXDataAttribute)) {
      xDataType = PROPERTY_XDATA;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }

  public String getPropertyXDataPath() {
    return propertyXDataPath;
  }

  /**
   * A non-empty path selects the property type.
   */
  public void setPropertyXDataPath(String propertyXDataPath) {
    if (this.propertyXDataPath.equals(propertyXDataPath)) {
      return;
    }
    this.propertyXDataPath = propertyXDataPath;
    if (!"".equals(this.propertyXDataPath)) {
      xDataType = PROPERTY_XDATA;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }

  /**
   * Returns an editor for setting the conditional XData switch expression.
   */
  public SwitchExpressionEditor editXDataSwitchExpression() {
    // The returned editor wraps the current expression; the edited result is brought back through
    // setXDataSwitchExpression.
    return new SwitchExpressionEditor(this.xDataSwitchExpression);
  }

  public void setXDataSwitchExpression(SwitchExpression switchExpression) {
    this.xDataSwitchExpression = switchExpression;
    // Always stores the expression, but only a non-empty one selects the switch type; there is no
    // early return for an unchanged value.
    if (!this.xDataSwitchExpression.isEmpty()) {
      xDataType = CONDITIONAL_VALUE_SWITCH_STATEMENT_XDATA;
    }
    setIsModified();
    validateXData();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE);
  }


  public CompiledDefinitionType getCompiledDefinitionType() {
    return compiledDefinitionType;
  }

  /**
   * Changing the type only revalidates the conditional definition; no change notice is sent.
   */
  public void setCompiledDefinitionType(CompiledDefinitionType compiledDefinitionType) {
    if (this.compiledDefinitionType == compiledDefinitionType) {
      return;
    }
    this.compiledDefinitionType = compiledDefinitionType;
    setIsModified();
    validateConditionalCompiledDefinition();
  }


  public SwitchExpressionEditor editCompiledDefinitionSwitchExpression() {
    // Returns null when no switch expression exists, which initialize allows only for the Other
    // type.
    if (compiledDefinitionSwitchExpression == null) {
      return null;
    }
    return new SwitchExpressionEditor(this.compiledDefinitionSwitchExpression);
  }

  public void setCompiledDefinitionSwitchExpression(SwitchExpression compiledDefinitionSwitchExpression) {
    this.compiledDefinitionSwitchExpression = compiledDefinitionSwitchExpression;
    // Setting an expression forces the Conditional type, which itself revalidates when the type
    // changes.
    setCompiledDefinitionType(CompiledDefinitionType.Conditional);
    setIsModified();
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_DEFINITION_CHANGE);
    validateConditionalCompiledDefinition();
  }


  public String getStaticCompiledDefinition() {
    return staticCompiledDefinition;
  }

  /**
   * Requires staticCompiledDefinition to be non-null, which initialize arranges for the
   * conditional and static types.
   */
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

  /**
   * No validation runs here. setDefinitionName later replaces this key with one derived from the
   * new name.
   */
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

  /**
   * Ignored unless the definition has its own display name, so the hasOwnDisplayName flag should
   * be set before the key.
   */
  public void setDisplayNameResourceKey(String displayNameResourceKey) {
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
    // Named after the edited name, so a renamed definition does not overwrite the original's file.
    File workingDefinitionFile = new File(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, definitionName + ".xml");
    // The working file is named after the current, possibly renamed, definition name plus ".xml".
    saveInternal(workingDefinitionFile, saveInteraction);
  }

  /**
   * Returns early when nothing changed or when the interaction declines. The interaction receives
   * the definition as it stands before this synchronization. The modified flag is cleared only
   * when the write succeeds, so a failed write leaves the editor dirty.
   */
  private void saveInternal(File definitionFile, SaveInteraction saveInteraction) {
    if (!isModified) {
      return;
    }
    if (!saveInteraction.saveDefinition(this.definition)) {
      return;
    }
    // Builds the new definition from editor state before the librarian sees it, so the library and
    // the written file get the same object.
    synchronizeDefinitionWithOurValues();

    // A renamed definition is added as a new library entry and the original entry is left alone.
    // originalDefinitionName is updated so the next save overrides the new entry instead.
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
    // The file is written after the librarian has been updated, whatever the write result.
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
    // Gathers every part of the definition from editor state first. The displayed-field pieces
    // come from the current displayed field editor, which is rebuilt only at the end, after the
    // new definition exists.
    List<VisibleProperty> visibleProperties = convertEditableVisablePropertiesToVisibleProperties();
    List<CompiledProperty> compiledProperties = convertEditableCompiledPropertiesToCompiledProperties();
    LayoutDefinition shapeLayoutDefinition = createSingleLayoutDefinition();
    List<EditorDefinitionPiece> editorDefinitionComponents = microblockDefinitionDisplayedFieldEditor.getEditorDefinitionPieces();
    WellKnownProperties wellKnownProperties = createWellKnownProperties();
    List<GQLProperty> pathTranslations = createPathTranslations();
    List<PropertyAssociation> propertyAssociations = createPropertyAssociations();
    // Argument order follows the flags constructor, not the field order here: the user-visible
    // confirmation precedes the compiled one, and both page-visibility flags come before the
    // metric confirmation.
    MicroblockDefinitionFlags microblockDefinitionFlags = new MicroblockDefinitionFlags(
        confirmedHasNoUserVisibleProperties, confirmedHasNoCompiledProperties, confirmedHasNoEditOrderProperties,
        confirmedHasNoPathTranslations, showsUpOnLogicPage, showsUpOnPropertyPage, confirmedHasNoMetricProperties,
        showsUpInGeographicTree, isAllowedInMultiblocks, hasOwnDisplayName, hasOwnCoreProperties, isBACnet,
        isInProgress, this.category, writeOutPreviewImage);
    ComparableProperties comparableProperties = createComparableProperties();
    List<BACnetObject> protocolMappableProperties = createProtocolMappableProperties();

    XData xData;
    // The stored type code picks which fields form the XData. In the default case a blank value
    // gives no XData: "  " trims to "", so the definition is written with null XData rather than
    // static text.
    switch (xDataType) {
      case CONDITIONAL_VALUE_SWITCH_STATEMENT_XDATA:
        xData = new ConditionalXData(xDataSwitchExpression);
        break;
      case CONDITIONAL_VALUE_IF_THEN_ELSE_STATEMENT_XDATA:
        xData = new ConditionalXData(xDataIfElseExpression);
        break;
      case METRIC_BASED_XDATA:
        xData = new MetricBasedXData(metricXDataValue, standardXDataValue);
        break;
      case PROPERTY_XDATA:
        xData = new PropertyXData(new PathInstance(propertyXDataPath, propertyXDataAttribute));
        break;
      default:
        if ("".equals(specificValueXData.trim())) {
          xData = null;
        } else {
          xData = new StaticXData(specificValueXData);
        }
        break;
    }

    CompiledDefinition compiledDefinition;
    // The Other type reuses the definition's current compiled definition object rather than
    // building a new one.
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
    // Whichever form was loaded is preserved: a switch expression yields conditional version info,
    // and otherwise the static minimum version is used.
    if (minimumLogicBuilderVersionSwitch != null) {
      definitionVersionInfo = new ConditionalDefinitionVersionInfo(definitionFormatVersion, minimumLogicBuilderVersionSwitch);
    } else {
      definitionVersionInfo = new StaticDefinitionVersionInfo(definitionFormatVersion, minimumLogicBuilderVersion);
    }

    // createMicroblockDefinition must return the same class as the current definition. Otherwise
    // the method throws before any editor rebuild happens, leaving the definition field holding
    // the mismatched instance.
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
    if (!definition.getClass().equals(oldClass)) {
      throw new RuntimeException("Failed to create same definition type! Expected " + oldClass + " but found " + definition.getClass() +
          " If you've added a new definiiton, it needs to explicitly implement createMicroblockDefinition()");
    }

    // Now we copy all of this over to our other editor.
    updateDisplayedFieldEditor();
    // And rebuild the sample microblock.
    updateSampleMicroblock();
    // Announced with the property-editor change type after the displayed field editor and sample
    // microblock are rebuilt, so listeners read the new state.
    notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);
  }

  /**
   * These create methods convert each editor wrapper into its definition object, keeping list
   * order.
   */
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
      // The GQLProperty is built from the expression and the whole path, including the attribute.
      GQLProperty gqlProperty = new GQLProperty(editorPathTranslationProperty.getGqlExpression(), editorPathTranslationProperty.getPath());
      gqlProperties.add(gqlProperty);
    }
    return gqlProperties;
  }

  private List<PropertyAssociation> createPropertyAssociations() {
    List<PropertyAssociation> propertyAssociations = new ArrayList<PropertyAssociation>();
    for (EditorPropertyAssociation editorPropertyAssociation : editorPropertyAssociations) {
      // Associations whose wrapper yields null are left out of the definition.
      PropertyAssociation propertyAssociation = editorPropertyAssociation.createPropertyAssociation();
      if (propertyAssociation != null) {
        propertyAssociations.add(propertyAssociation);
      }
    }
    return propertyAssociations;
  }

  private WellKnownProperties createWellKnownProperties() {
    WellKnownProperties wellKnownProperties = new WellKnownProperties();
    for (EditorWellKnownProperty editorWellKnownProperty : editorWellKnownProperties) {
      // Each editor entry adds its own paths to the shared WellKnownProperties object.
      editorWellKnownProperty.addToWellKnownProperties(wellKnownProperties);
    }
    return wellKnownProperties;
  }

  private ComparableProperties createComparableProperties() {
    ComparableProperties mappedProperty = new ComparableProperties();
    for (EditedComparableProperty editorComparableProperty : editorComparableProperties) {
      // Each editor entry writes its name and paths into the shared ComparableProperties object.
      editorComparableProperty.createComparableProperty(mappedProperty);
    }
    return mappedProperty;
  }

//same as above

    private List<BACnetObject> createProtocolMappableProperties() {
        List<BACnetObject> mappedProperties = new ArrayList<BACnetObject>();
        for (EditorBACnetObject editorBACnetObject : editorBACnetObjects) {
            BACnetObject original = editorBACnetObject.getBacnetObject();//the original is not changed; a new object is built from it
            List<BACnetObjectProperty> newProperties = new ArrayList<BACnetObjectProperty>();
            for (BACnetObjectProperty originalProperty : original.getBaCnetObjectProperties()) {
                // Each path is re-resolved, so a compiled property or path translation added since
                // loading is reflected in the written GQL expression.
                ExtendedPath newPropertyPath = updateGQLExpression(originalProperty.getPropertyPath());
                BACnetObjectProperty newProperty = new BACnetObjectProperty(newPropertyPath, originalProperty.isDefault(), originalProperty.getReadOnly());

                if (originalProperty.getDefaultValuePath() != null) {
                    newProperty.setDefaultValuePath(updateGQLExpression(originalProperty.getDefaultValuePath()));
                }
                
                if (originalProperty.getUnitsPath() != null) {
                    newProperty.setUnitsPath(updateGQLExpression(originalProperty.getUnitsPath()));
                }

                newProperties.add(newProperty);
            }

            BACnetObject baCnetObject = new BACnetObject(original.getReferenceName(), original.getObjectNamePath(), original.getType(), original.getObjectIndex(), newProperties);
            // The network-visible and object-instance paths are re-resolved the same way as the
            // per-property paths.
            baCnetObject.setNetworkVisiblePath(updateGQLExpression(original.getNetworkVisiblePath()));

            baCnetObject.setObjectInstancePath(updateGQLExpression(original.getObjectInstancePath()));
            mappedProperties.add(baCnetObject);
        }
        return mappedProperties;
    }

    /**
     * A path that no longer resolves in the editor's tree is returned unchanged. Otherwise the
     * expression comes from an existing compiled property, then a path translation, then the
     * computed GQL path, and a copy of the path carries it.
     */
    private ExtendedPath updateGQLExpression(ExtendedPath originalPath) {
        Property property = getProperty(originalPath.getPath());
        if (property == null) {
            return originalPath;
        }
        String gqlExpression = getResolvedGQLExpression(property, originalPath.getAttribute());
        return new ExtendedPath(originalPath, gqlExpression);
    }

    /**
     * No layouts give null and a single layout is used as is. Two or more are wrapped, in list
     * order, in a ComplexLayoutDefinition placed at 0,0.
     */
    private LayoutDefinition createSingleLayoutDefinition() {
        if (simpleLayoutDefinitions.size() == 0) {
            return null;
        } else if (simpleLayoutDefinitions.size() == 1) {
            return simpleLayoutDefinitions.get(0);
        } else {//merge them
            ComplexLayoutDefinition complexLayoutDefinition = new ComplexLayoutDefinition(0, 0);
            for (LayoutDefinition layoutDefinition : simpleLayoutDefinitions) {
                complexLayoutDefinition.addMicroblockShapeDefinition(layoutDefinition);
            }
            return complexLayoutDefinition;
        }
    }

    /**
     * Converts each wrapper in list order, so the visible property order the user arranged is
     * preserved.
     */
    private List<VisibleProperty> convertEditableVisablePropertiesToVisibleProperties() {
        List<VisibleProperty> visibleProperties = new ArrayList<VisibleProperty>();
        for (EditorVisibleProperty editorVisibleProperty : editorVisibleProperties) {
            visibleProperties.add(editorVisibleProperty.createVisibleProperty());
        }
        return visibleProperties;
    }

    private List<CompiledProperty> convertEditableCompiledPropertiesToCompiledProperties() {
        List<CompiledProperty> compiledProperties = new ArrayList<CompiledProperty>();
        for (EditorCompiledProperty editorCompiledProperty : editorCompiledProperties) {
            compiledProperties.add(editorCompiledProperty.createCompiledProperty());
        }
        return compiledProperties;

    }

    public MicroblockCategory getCategory() {
        return category;
    }

    public void setCategory(MicroblockCategory category) {
        // Like the flag setters below, an unchanged value returns early so the modified flag is
        // not raised needlessly.
        if(this.category==category){
            return;
        }
        this.category=category;
        setIsModified();
    }

    public boolean isConfirmedHasNoCompiledProperties() {
        return confirmedHasNoCompiledProperties;
    }

    /**
     * The confirmation setters revalidate their own list, because a confirmation changes that
     * list's missing and confirmed-but-not-empty warnings.
     */
    public void setConfirmedHasNoCompiledProperties(boolean confirmedHasNoCompiledProperties) {
        if(this.confirmedHasNoCompiledProperties==confirmedHasNoCompiledProperties){
            return;
        }
        this.confirmedHasNoCompiledProperties=confirmedHasNoCompiledProperties;
        setIsModified();
        validateCompiledProperties();
    }

    public boolean isConfirmedHasNoUserVisibleProperties() {
        return confirmedHasNoUserVisibleProperties;
    }

    public void setConfirmedHasNoUserVisibleProperties(boolean confirmedHasNoUserVisibleProperties) {
        if(this.confirmedHasNoUserVisibleProperties==confirmedHasNoUserVisibleProperties){
            return;
        }
        this.confirmedHasNoUserVisibleProperties=confirmedHasNoUserVisibleProperties;
        setIsModified();
        validateVisibleProperties();
    }

    /**
     * These options are offered when the list is empty, or when the confirmation is already set so
     * the user can clear it.
     */
    public boolean isConfirmedHasNoCompiledPropertiesOptionAvailable(){
		return editorCompiledProperties.isEmpty() || confirmedHasNoCompiledProperties;
	}

    public boolean isConfirmedHasNoMetricPropertiesOptionAvailable(){
		return editorMetricProperties.isEmpty() || confirmedHasNoMetricProperties;
	}

	public boolean isConfirmedHasNoEditOrderPropertiesOptionAvailable(){
		return editOrderProperties.isEmpty() || confirmedHasNoEditOrderProperties;
	}

	public boolean isConfirmedHasNoPathTranslationsOptionAvailable(){
        return editorPathTranslationProperties.isEmpty() || confirmedHasNoPathTranslations;
    }

    public boolean isConfirmedHasNoMetricProperties() {
        return confirmedHasNoMetricProperties;
    }

    public void setConfirmedHasNoMetricProperties(boolean confirmedHasNoMetricProperties) {
        if(this.confirmedHasNoMetricProperties == confirmedHasNoMetricProperties) {
            return;
        }
        this.confirmedHasNoMetricProperties = confirmedHasNoMetricProperties;
        setIsModified();
        validateMetricProperties();
    }

    public boolean isConfirmedHasNoEditOrderProperties() {
        return confirmedHasNoEditOrderProperties;
    }

    public void setConfirmedHasNoEditOrderProperties(boolean confirmedHasNoEditOrderProperties) {
        if(this.confirmedHasNoEditOrderProperties==confirmedHasNoEditOrderProperties){
            return;
        }
        this.confirmedHasNoEditOrderProperties=confirmedHasNoEditOrderProperties;
        setIsModified();
        validateEditOrder();
    }

    public boolean isConfirmedHasNoPathTranslations() {
        return confirmedHasNoPathTranslations;
    }

    public void setConfirmedHasNoPathTranslations(boolean confirmedHasNoPathTranslations) {
        if(this.confirmedHasNoPathTranslations==confirmedHasNoPathTranslations){
            return;
        }
        this.confirmedHasNoPathTranslations=confirmedHasNoPathTranslations;
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);
        validatePathTranslationProperties();
    }


    /**
     * Notifies only on the transition from clean to dirty, so a series of edits sends a single
     * notice.
     */
    public void setIsModified() {
        if(isModified) {
            return;
        }
        isModified=true;
        //let the service know that the modified flag changed
        MicroblockDefinitionEditorService.notifyModifiedFlagChanged(this);
    }

    /**
     * Called only after a successful write; notifies only on the transition from dirty to clean.
     */
    private void clearModified() {
        if(!isModified){
            return;
        }
        isModified = false;
        MicroblockDefinitionEditorService.notifyModifiedFlagChanged(this);
    }

    public boolean isModified() {
        return isModified;
    }

    /**
     * Saving is enabled exactly while there are unsaved changes.
     */
    public boolean isSaveEnabled() {
        return isModified;
    }

    public boolean hasEikonEquivalent() {
        return hasEikonEquivalent;
    }

    public void setHasEikonEquivalent(boolean hasEikonEquivalent) {
        if(this.hasEikonEquivalent==hasEikonEquivalent){
            return;
        }
        this.hasEikonEquivalent=hasEikonEquivalent;
        setIsModified();
    }

    /**
     * Any call throws; the code in this class reads the definition field directly instead.
     */
    private MicroblockDefinition getDefinition() {
        throw new RuntimeException("This function should never be used and should always be private!");
    }

    /**
     * Returns the live tree typed as ImmutableProperty.
     */
    public ImmutableProperty getDefaultProperties() {
        return defaultProperties;
    }

    public interface ImportInteraction{

        /**
         * Receives the current definition name as the reference name expected in the import
         * source.
         */
        public ImportInteraction.Answer whichTypeOfImport(String expectedReferenceName);
        public void xmlDefinitionFileNotFound(File expectedLocationOfFile);
        public void mustHaveAValidDefinitionNameForCBSImport();
        public void definitionNotFound(String definitionName, File sourceFile);
        public File promptForSingleDefinitionFile();
        public void errorEncountered(String e);
        
        /**
         * Cancel aborts, NoImport succeeds without importing, CBS reads the shared library files,
         * and SingleDefinition asks for one file.
         */
        public enum Answer{
            Cancel,
            CBS,
            SingleDefinition,
            NoImport
        }
    }

    /**
     * getParentProperty is offered the logic-builder root as its default. getTagName gets the
     * allowed tag names and is asked again after reportTagNameIsNotValid until it returns an
     * allowed name or null.
     */
    public interface AddPropertyInteraction{
        /**
         * @return the parent property under which the new property is added
         */
        public Property getParentProperty(Property defaultValue);
        public String getTagName(List<String> suggestedTagNames);//this is the name of the new property
        public void reportTagNameIsNotValid();
        public void reportParentPropertyMustBeUnderneathLogicBuilderProperties();
    }

    /**
     * selectCommonPropertyToAdd gets the fixed list from getPropertyChoices. The chosen entry uses
     * promptUserForInput and reportError while adding itself.
     */
    public interface AddCommonPropertyInteraction{
        public CommonPropertyToAdd selectCommonPropertyToAdd(List<CommonPropertyToAdd> availablePropertyChoices);
        public String promptUserForInput(String prompt);
        public void reportError(String error);
    }

    /**
     * The interactions below receive the logic-builder root as the starting selection, and a null
     * answer from any method cancels.
     */
    public interface RemovePropertyInteraction{
        public Property getPropertyToRemove(Property errorReportingProperty);
        public void reportPropertyMustBeUnderneathLogicBuilderProperties();
    }

    public interface AddAttributeInteraction{
        public Property getProperty(Property errorReportingProperty);
        public String getAttribute();
        public String getAttributeValue();
    }

	public interface EditAttributeInteraction{
    	public Property getProperty(Property errorReportingProperty);
		public String getAttribute(List<String> suggestedAttributes);
		public String getAttributeValue(String currentAttributeValue);
	}

    public interface RemoveAttributeInteraction{
        public Property getProperty(Property errorReportingProperty);
        public String getAttribute(List<String> getAttributeSuggestions);
    }

    /**
     * The second argument carries the display name key inherited from the enclosing row or radio
     * button piece, not an attribute name.
     */
    private interface DisplayedFieldProcessor{
        public void process(Path path, String attribute);
    }

    /**
     * Receives the summary or error messages produced while adding compiled properties for
     * conditional receptacles.
     */
    public interface ConditionalReceptaclesCompilerPropertiesInteraction {
        public void reportMessage(String string);
    }

    /**
     * Cancel returns false and NoImport returns true with no change. The two import kinds return
     * whether properties were imported, and an unlisted answer returns false.
     */
    public boolean importProperties(ImportInteraction interaction){
        ImportInteraction.Answer type = interaction.whichTypeOfImport(definition.getDefinitionName());
        switch (type){
            case Cancel:
                return false;
            case NoImport:
                return true;
            case CBS:
                return importPropertiesFromCBSXML(interaction);//files locations are hardcoded
            case SingleDefinition:
                return importPropertiesFromSingleDefinitionFile(interaction);
            default:
                return false;
        }
    }

    /**
     * Any exception while parsing or importing is printed, reported through the interaction with
     * its message, and turned into false.
     */
    private boolean importPropertiesFromSingleDefinitionFile(ImportInteraction interaction){
        File file = interaction.promptForSingleDefinitionFile();
        if(file==null){
            return false;
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            Document document = builder.build(file);
            importPropertiesInternal(document.getRootElement());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            interaction.errorEncountered(e.getMessage());
            return false;
        }
    }

    private boolean importPropertiesFromCBSXML(ImportInteraction interaction){
        // The definition name is the key looked up in the library files, so a missing name stops
        // the import.
        if(definitionName==null || "".equals(definitionName)){
            interaction.mustHaveAValidDefinitionNameForCBSImport();
            return false;
        }

        // cbs.xml is searched first. If it is missing, the import stops without checking mcbs.xml.
        File cbsFile = new File(Foundation.XML_FILES_DIRECTORY, "cbs.xml");//default CBS
        if(!cbsFile.exists()){
            interaction.xmlDefinitionFileNotFound(cbsFile);
            return false;
        }

        // Only when cbs.xml lacks the definition is mcbs.xml searched. If neither has it, the
        // not-found report names cbs.xml.
        Element definitionElement = getDefinitionElementFromCBS(definitionName, cbsFile);
        if(definitionElement==null){
            File mcbsFile = new File(Foundation.XML_FILES_DIRECTORY, "mcbs.xml");//default MCBS
            if(!mcbsFile.exists()){
                interaction.xmlDefinitionFileNotFound(mcbsFile);
                return false;
            }
            definitionElement = getDefinitionElementFromCBS(definitionName, mcbsFile);
            if(definitionElement==null){
                interaction.definitionNotFound(definitionName, cbsFile);
                return false;
            }
        }

        importPropertiesInternal(definitionElement);
        return true;
    }

    /**
     * Returns the first BLKD child of the root whose reference-name equals the definition name,
     * ignoring case. Returns null when none matches or when reading the file throws.
     */
    private static Element getDefinitionElementFromCBS(String definitionName, File cbsFile){
        try {
            Element definitionElement = null;
            SAXBuilder builder = new SAXBuilder();
            Document document = builder.build(cbsFile);
            Element root = document.getRootElement();
            List blkds = root.getChildren("BLKD");
            // The loop stops as soon as a candidate survives the name check; a non-matching
            // candidate is reset to null and the loop continues.
            for(Iterator iterator=blkds.iterator(); iterator.hasNext() && definitionElement==null;){
                definitionElement = (Element)iterator.next();
                String referenceName = definitionElement.getAttributeValue("reference-name");
                if(!definitionName.equalsIgnoreCase(referenceName)){
                    definitionElement=null;
                }
            }
            return definitionElement;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void importPropertiesInternal(Element rootElement){
        // The reader is built from the librarian's lords so imported properties parse like those
        // of library definitions.
        MicroblockDefinitionReader reader = new MicroblockDefinitionReader(librarian.getChoiceLord(), librarian.getDisplayedFieldRuleReaderWriterLord(), librarian.getImageLord());
        Property coreProperties = reader.convertDomToProperties(rootElement);
        // Imported properties go under the DIR child with reference-name core, created if missing.
        // They are added beside any existing core children rather than replacing them.
        Property corePropertiesRoot = (Property)defaultProperties.getChild("DIR", "reference-name", "core");
        if(corePropertiesRoot==null){
            corePropertiesRoot = new Property();
            corePropertiesRoot.setName("DIR");
            corePropertiesRoot.setAttribute("reference-name", "core");
            defaultProperties.addChild(corePropertiesRoot);
        }
        corePropertiesRoot.addChild(coreProperties);

        // The logic-builder root is looked up again, and the definition is rebuilt, so it contains
        // the imported tree.
        initializeLogicBuilderPropertiesRoot();
        synchronizeDefinitionWithOurValues();

        // Both editors are rebuilt from the new definition, and the full validation then runs
        // against them.
        microblockShapeDefinitionEditor = new MicroblockShapeDefinitionEditor(this);
        updateDisplayedFieldEditor();//the editors are reset after an import
        forceValidation();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
        setIsModified();
    }

    public void paintShape(Graphics2D graphics){
        // Moves the graphics origin to the sample's location and paints at scale 1; the
        // translation stays on the passed Graphics2D after return.
        Point location = sampleMicroblock.getLocation();
        graphics.translate(location.x, location.y);
        sampleMicroblock.paint(graphics, 1f, null, currentValueSetIdentifier);
    }

    public MicroblockShapeDefinitionEditor getMicroblockShapeDefinitionEditor() {
        return microblockShapeDefinitionEditor;
    }

    public MicroblockDefinitionDisplayedFieldEditor getMicroblockDefinitionDisplayedFieldEditor() {
        return microblockDefinitionDisplayedFieldEditor;
    }

    void replaceShapeDefinition(SimpleLayoutDefinition oldShapeDefinition, SimpleLayoutDefinition newShapeDefinition){
        // An old layout not in the list makes the call do nothing.
        int index = simpleLayoutDefinitions.indexOf(oldShapeDefinition);
        if(index==-1){
            return;
        }

        // Inserting before removing keeps the position: replacing B in [A, B, C] with X first
        // gives [A, X, B, C], and removing the entry at the next index gives [A, X, C].
        simpleLayoutDefinitions.add(index, newShapeDefinition);
        simpleLayoutDefinitions.remove(index+1);

        // The definition is rebuilt before the shape notice so listeners see the new layout.
        synchronizeDefinitionWithOurValues();//so that the following notification causes the right thing to happen

        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.SHAPE_STRUCTURE_CHANGE);//tell the shape definition editor to refresh itself
    }

    /**
     * Sends the property-editor change notice so displayed-field views refresh, without changing
     * any editor state.
     */
    public void forceDisplayedFieldEditorsToUpdateAllViews() {
        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);//tell the displayed fields definition editor to refresh itself
    }

    void notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.ChangeType changeType) {
        // Sends the current definition. Since rebuilds replace it, notices after a rebuild carry
        // the new instance.
        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, changeType);
    }

    /**
     * A layout can be removed only if it belongs to this editor and at least one other layout
     * would remain.
     */
    boolean canRemoveLayoutDefinition(SimpleLayoutDefinition layoutDefinition) {
        if(!simpleLayoutDefinitions.contains(layoutDefinition)){
            return false;
        }
        if(simpleLayoutDefinitions.size()==1){
            return false;
        }
        return true;
    }

    boolean removeLayoutDefinition(SimpleLayoutDefinition layoutDefinitionToRemove) {
        // Applies the same conditions as canRemoveLayoutDefinition and returns false without
        // changes when they fail.
        if(!simpleLayoutDefinitions.contains(layoutDefinitionToRemove)){
            return false;
        }
        if(simpleLayoutDefinitions.size()==1){
            return false;
        }
        // After removal the definition is rebuilt and the shape editor is recreated for the
        // remaining layouts before listeners are told.
        simpleLayoutDefinitions.remove(layoutDefinitionToRemove);
        synchronizeDefinitionWithOurValues();//so that I can create a new shape definition editor
        microblockShapeDefinitionEditor = new MicroblockShapeDefinitionEditor(this);//rebuilt for the remaining layout definitions
        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, MicroblockDefinitionEditorService.SHAPE_STRUCTURE_CHANGE);//tell the shape definition editor to refresh itself
        setIsModified();
        return true;
    }

    void addLayout() {
        // With no layouts a default SimpleLayoutDefinition is added. Otherwise the first layout's
        // shape, minimum size and color are copied with both offsets moved by 8, so offsets 0,0
        // become 8,8.
        if(simpleLayoutDefinitions.size()==0){
            simpleLayoutDefinitions.add(new SimpleLayoutDefinition());
        }else{
            SimpleLayoutDefinition otherDefinition = (SimpleLayoutDefinition) simpleLayoutDefinitions.get(0);
            SimpleLayoutDefinition newDefinition = new SimpleLayoutDefinition(
                    otherDefinition.getShape(),
                    otherDefinition.getMinimumWidth(),
                    otherDefinition.getMinimumHeight(),
                    otherDefinition.getBaseColor(),
                    otherDefinition.getShapeXOffset()+8,//being same layout as before, but moved over a bit
                    otherDefinition.getShapeYOffset()+8,//being same layout as before, but moved over a bit
                    null,
                    null);

            // The copy starts with empty receptacle lists, so receptacles of the first layout are
            // not duplicated.
            newDefinition.setReceptacleDefinitions(new ArrayList<>(),new ArrayList<>());

            simpleLayoutDefinitions.add(newDefinition);
        }

        synchronizeDefinitionWithOurValues();//so that the following notification causes the right thing to happen

        microblockShapeDefinitionEditor = new MicroblockShapeDefinitionEditor(this);

        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, MicroblockDefinitionEditorService.SHAPE_STRUCTURE_CHANGE);//tell the shape definition editor to refresh itself
        setIsModified();
    }

    /**
     * Moves the selected objects up and returns their new positions for reselection; the change
     * notice uses the mappable-structure change type.
     */
    public int[] moveProtocolMappablePropertiesUp(List list) {
        editorBACnetObjects.moveUp(list);
        int[] indices = ListReorderer.getIndices(editorBACnetObjects, list); // get new indices
        setIsModified();
        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, MicroblockDefinitionEditorService.PROTOCOL_MAPPABLE_PROPERTY_STRUCTURE_CHANGE);
        return indices;
    }

    public int[] moveProtocolMappablePropertiesDown(List<Object> list) {
        editorBACnetObjects.moveDown(list);
        int[] indices = ListReorderer.getIndices(editorBACnetObjects, list);
        setIsModified();
        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, MicroblockDefinitionEditorService.PROTOCOL_MAPPABLE_PROPERTY_STRUCTURE_CHANGE);
        return indices;
    }

	/**
	 * The visible-property moves work like the other move methods: reorder, look up the new
	 * indices, mark modified and notify.
	 */
	public int[] moveVisiblePropertiesUp(List objectsToMove) {
		editorVisibleProperties.moveUp(objectsToMove);
		int[] indecies = ListReorderer.getIndices(editorVisibleProperties, objectsToMove);
		setIsModified();
		notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
		return indecies;
	}


	public int[] moveVisiblePropertiesDown(List<Object> objectsToMove) {
		editorVisibleProperties.moveDown(objectsToMove);
		int[] indecies = ListReorderer.getIndices(editorVisibleProperties, objectsToMove);
		setIsModified();
		notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
		return indecies;
	}

	/**
	 * Every element of the raw list is cast to EditorVisibleProperty. The common flag changes
	 * without revalidation.
	 */
	public void makeVisiblePropertiesCommon(List editorVisibleProperties, boolean isCommon) {
		for (Object editorVisibleProperty1 : editorVisibleProperties) {
			EditorVisibleProperty editorVisibleProperty = (EditorVisibleProperty) editorVisibleProperty1;
			editorVisibleProperty.setCommon(isCommon);
		}
		setIsModified();
		notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_CHANGE);
	}

	public BufferedImage createPreviewImage() {
		// Renders the sample microblock normally in the current value set and returns the
		// resulting image.
		ImageCache imageCache = definition.createImageCache(sampleMicroblock, currentValueSetIdentifier, GlyphLordPlus.getInstance(), PaintWhat.PAINT_NORMAL);
		return imageCache.getImage();
	}

	private void validateProperties() {
		// A property tree whose root has no children is fatal.
		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		if (defaultProperties.getChildren().size() == 0)
			newErrorLevel = ErrorLevel.FATAL;

		// Notifies before storing the level, and only when the level changes.
		if (propertyErrorLevel.errorLevel != newErrorLevel) {
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.PROPERTIES_VALIDATION, newErrorLevel);
			propertyErrorLevel.errorLevel = newErrorLevel;
		}
	}

	void validateVisibleProperties() {
		// Two levels are tracked. Empty and unconfirmed gives a missing warning, but only when the
		// options ask for it. Non-empty and confirmed gives a confirmed-but-not-empty warning.
		// Per-entry errors are only computed for a non-empty list.
		ErrorLevel newErrorLevel = ErrorLevel.NONE;
		ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;

		if (editorVisibleProperties.size() == 0) {
			if (validationOptions.validateMissingUserVisibleProperties() && !confirmedHasNoUserVisibleProperties) {
				newNonExistantErrorLevel = ErrorLevel.WARNING;
			}
		} else {
			if (confirmedHasNoUserVisibleProperties)
				newNonExistantErrorLevel = ErrorLevel.WARNING;

			// Duplicate flags are recomputed before each entry reports its worst level, so the
			// levels gathered below include duplicate errors.
			resetVisiblePropertiesValidation();
			for (Object editorVisibleProperty1 : editorVisibleProperties) {
				EditorVisibleProperty editorVisibleProperty = (EditorVisibleProperty) editorVisibleProperty1;
				ErrorLevel thisErrorLevel = editorVisibleProperty.getMostSevereErrorLevel();
				newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, thisErrorLevel);
			}
		}

		// One notice carries the worse of the two levels, and it is sent only when either level
		// changed.
		if (visiblePropertiesErrorLevel.errorLevel != newErrorLevel ||
				visiblePropertiesNonExistentErrorLevel.errorLevel != newNonExistantErrorLevel) {

			ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);

			visiblePropertiesErrorLevel.errorLevel = newErrorLevel;
			visiblePropertiesNonExistentErrorLevel.errorLevel = newNonExistantErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.VISIBLE_PROPERTIES_VALIDATION, overallErrorLevel);
		}
	}

	void validatePathTranslationProperties() {
		// Unlike the visible and compiled checks, the missing warning here does not depend on
		// validationOptions.
		ErrorLevel newErrorLevel = ErrorLevel.NONE;
		ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;

		// Any translation that is invalid or has a duplicate makes the list fatal.
		if (editorPathTranslationProperties.size() == 0) {
			if (!confirmedHasNoPathTranslations) {
				newNonExistantErrorLevel = ErrorLevel.WARNING;
			}
		} else {
			if (confirmedHasNoPathTranslations)
				newNonExistantErrorLevel = ErrorLevel.WARNING;

			resetPathTranslationPropertiesValidation();
			for (EditorPathTranslationProperty editorPathTranslationProperty : editorPathTranslationProperties) {
				if (!editorPathTranslationProperty.isValid()) {
					newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, ErrorLevel.FATAL);
				}
				if (editorPathTranslationProperty.hasDuplicate()) {
					newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, ErrorLevel.FATAL);
				}
			}
		}

		if (pathTranslationsErrorLevel.errorLevel != newErrorLevel ||
				pathTranslationsNonExistantErrorLevel.errorLevel != newNonExistantErrorLevel) {

			ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);

			pathTranslationsErrorLevel.errorLevel = newErrorLevel;
			pathTranslationsNonExistantErrorLevel.errorLevel = newNonExistantErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.PATH_TRANSLATIONS_PROPERTIES_VALIDATION, overallErrorLevel);
		}
	}

	void resetPathTranslationPropertiesValidation() {
		// Flags are cleared first and then set pairwise. Two entries with the same xpath and
		// attribute both get flagged, so each member of a duplicate group reports it.
		for (EditorPathTranslationProperty editorPathTranslationProperty : editorPathTranslationProperties) {
			editorPathTranslationProperty.clearDuplicateFlags();
		}
		for (EditorPathTranslationProperty nextPathTranslationProperty : editorPathTranslationProperties) {
			for (EditorPathTranslationProperty otherPathTranslationProperty : editorPathTranslationProperties) {
				if (otherPathTranslationProperty != nextPathTranslationProperty) {
					boolean equalPaths = areEqual(otherPathTranslationProperty.propertyXPath, nextPathTranslationProperty.propertyXPath)
							&& areEqual(otherPathTranslationProperty.attribute, nextPathTranslationProperty.attribute);
					if (equalPaths) {
						nextPathTranslationProperty.setHasDuplicate();
						otherPathTranslationProperty.setHasDuplicate();
					}
				}
			}
		}
	}

	void validatePropertyAssociations() {
		// The missing level stays NONE here. The list is fatal when any association is invalid
		// after the duplicate flags are refreshed.
		ErrorLevel newErrorLevel = ErrorLevel.NONE;
		ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;

		// Duplicate flags are refreshed first, so isValid can take them into account.
		resetPropertyAssociationsValidation();
		for (EditorPropertyAssociation editorPropertyAssociation : editorPropertyAssociations) {
			if (!editorPropertyAssociation.isValid()) {
				newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, ErrorLevel.FATAL);
			}
		}

		if (propertyAssociationsErrorLevel.errorLevel != newErrorLevel ||
				propertyAssociationsErrorLevel.errorLevel != newNonExistantErrorLevel) {

			ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);

			propertyAssociationsErrorLevel.errorLevel = overallErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.PROPERTY_ASSOCIATIONS_VALIDATION, overallErrorLevel);
		}
	}

	private void resetPropertyAssociationsValidation() {
		// Two associations with equal paths and attributes, compared null-safely, are both flagged
		// as duplicates.
		for (EditorPropertyAssociation editorPathTranslationProperty : editorPropertyAssociations) {
			editorPathTranslationProperty.clearDuplicateFlags();
		}

		for (EditorPropertyAssociation nextPathTranslationProperty : editorPropertyAssociations) {
			for (EditorPropertyAssociation otherPathTranslationProperty : editorPropertyAssociations) {
				if (otherPathTranslationProperty != nextPathTranslationProperty) {
					boolean equalPaths = areEqual(otherPathTranslationProperty.getPath(), nextPathTranslationProperty.getPath())
							&& areEqual(otherPathTranslationProperty.getAttribute(), nextPathTranslationProperty.getAttribute());
					if (equalPaths) {
						nextPathTranslationProperty.setHasDuplicate();
						otherPathTranslationProperty.setHasDuplicate();
					}
				}
			}
		}
	}

	private void resetVisiblePropertiesValidation() {
		// Flags are cleared first. Each entry is then validated and compared with every other
		// entry, and both entries of a matching pair are flagged.
		for (Object editorVisibleProperty1 : editorVisibleProperties) {
			EditorVisibleProperty editorVisibleProperty = (EditorVisibleProperty) editorVisibleProperty1;
			editorVisibleProperty.hasDuplicate = false;
		}
		for (Object editorVisibleProperty1 : editorVisibleProperties) {
			EditorVisibleProperty visiblePropertyOne = (EditorVisibleProperty) editorVisibleProperty1;
			visiblePropertyOne.validate();

			for (Object editorVisibleProperty : editorVisibleProperties) {
				EditorVisibleProperty visiblePropertyTwo = (EditorVisibleProperty) editorVisibleProperty;
				if (visiblePropertyTwo != visiblePropertyOne) {

					// A pair counts as duplicate when xpath and attribute both match, or when the
					// display name keys match and are not null, or when the overridden GQL
					// expressions match and the second one is not null.
					boolean equalPaths = areEqual(visiblePropertyTwo.propertyXPath, visiblePropertyOne.propertyXPath)
								&& areEqual(visiblePropertyTwo.attribute, visiblePropertyOne.attribute);

					boolean equalNames = areEqual(visiblePropertyTwo.displayNameResourceKey, visiblePropertyOne.displayNameResourceKey);

					boolean equalGQLExpressions = false;
					if (visiblePropertyTwo.getOverriddenGQLExpression() != null) {
						equalGQLExpressions = areEqual(visiblePropertyTwo.getOverriddenGQLExpression(), visiblePropertyOne.getOverriddenGQLExpression());
					}
					if (equalGQLExpressions || equalPaths ||
							(equalNames && visiblePropertyOne.displayNameResourceKey != null)) {
						visiblePropertyOne.hasDuplicate = true;
						visiblePropertyTwo.hasDuplicate = true;
					}
				}
			}
		}
	}

	void resetCompiledPropertiesValidation() {
		// Flags are cleared first. Each entry is then validated on its own and compared with every
		// entry, itself included, so checkForDuplicates is also handed identical pairs.
		for (Object editorCompiledProperty1 : editorCompiledProperties) {
			EditorCompiledProperty editorCompiledProperty = (EditorCompiledProperty) editorCompiledProperty1;
			editorCompiledProperty.clearDuplicateFlags();
		}

		for (Object editorCompiledProperty1 : editorCompiledProperties) {
			EditorCompiledProperty editorCompiledProperty = (EditorCompiledProperty) editorCompiledProperty1;

			editorCompiledProperty.validateThisSingly();
			for (Object editorCompiledProperty2 : editorCompiledProperties) {
				EditorCompiledProperty anyCompiledProperty = (EditorCompiledProperty) editorCompiledProperty2;
				editorCompiledProperty.checkForDuplicates(anyCompiledProperty);
			}
		}
	}

	public static boolean areEqual(String string1, String string2) {
		// Null-safe equality: two nulls are equal and a null never equals a non-null value.
		// areEqual(null, null) is true and areEqual("a", null) is false.
		if (string1 == null || string2 == null)
			return string2 == string1;

		return string1.equals(string2);
	}

	/**
	 * Same rule for any objects, using their equals method when both are non-null.
	 */
	public static boolean areEqual(Object object1, Object object2) {
		if (object1 == null || object2 == null)
			return object2 == object1;

		return object1.equals(object2);
	}

	void validateWellKnownProperties() {
		// When the option is off the previous level is kept unchanged. An empty list is fatal, and
		// so is any entry that reports an error.
		if (!validationOptions.validateMissingWellKnownProperties())
			return;

		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		if (editorWellKnownProperties.size() == 0) {

			newErrorLevel = ErrorLevel.FATAL;

		} else {

			for (EditorWellKnownProperty editorWellKnownProperty : editorWellKnownProperties) {
				if (editorWellKnownProperty.hasError()) {
					newErrorLevel = ErrorLevel.FATAL;
				}
			}
		}

		if (wellKnownPropertiesErrorLevel.errorLevel != newErrorLevel) {
			wellKnownPropertiesErrorLevel.errorLevel = newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.WELL_KNOWN_PROPERTY_VALIDATION, newErrorLevel);
		}
	}

	/**
	 * Shared check for Validatable lists. An empty list is fatal only when cannotBeEmpty is set.
	 * Otherwise the worst per-item level wins, and any duplicate makes the result fatal. The
	 * duplicate scan appends an error to each duplicated item as a side effect.
	 */
	private void validate(List<? extends Validatable> validatables, ErrorLevelInfo errorLevelInfo, MicroblockDefinitionEditorService.ValidationType validationType, boolean cannotBeEmpty, boolean validateForDuplicates) {
		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		if (validatables.size() == 0 && cannotBeEmpty) {
			newErrorLevel = ErrorLevel.FATAL;
		} else {
			for (Validatable validatable : validatables) {
				Validatable.ErrorInfo errorInfo = validatable.getError();
				newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, errorInfo.getErrorLevel());
			}

			if (validateForDuplicates) {
				if (validateForDuplicates(validatables)) {
					newErrorLevel = ErrorLevel.FATAL;
				}
			}
		}

		// Notifies only when the level actually changes.
		if (errorLevelInfo.errorLevel != newErrorLevel) {
			errorLevelInfo.errorLevel = newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, validationType, newErrorLevel);
		}
	}

	/**
	 * Skipped when the options turn it off. Empty lists are allowed, and duplicates are checked.
	 */
	void validateProtocolMappableProperties() {
		if (!validationOptions.validateProtocolMappableProperties())
			return;

		validate(editorBACnetObjects, protocolMappablePropertiesErrorLevel, MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_VALIDATION, false, true);
	}

	void validateComparableProperties() {
		if (!validationOptions.validateComparedProperties())
			return;

		validate(editorComparableProperties, comparablePropertiesErrorLevel, MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_VALIDATION, false, true);
	}

	void validateCompiledProperties() {
		// The missing-list rules match those of validateVisibleProperties. Per-entry checks run
		// even for an empty list, which just finds nothing.
		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;

		if (editorCompiledProperties.size() == 0) {
			if (validationOptions.validateMissingCompiledProperties() && !confirmedHasNoCompiledProperties) {
				newNonExistantErrorLevel = ErrorLevel.WARNING;
			}
		}
		else {
			if (confirmedHasNoCompiledProperties)
				newNonExistantErrorLevel = ErrorLevel.WARNING;
		}

		resetCompiledPropertiesValidation();

		// Entries with the is-uploaded or is-downloaded attribute are exempt from the validity
		// check, but a duplicate still makes the list fatal.
		for (EditorCompiledProperty compiledProperty : editorCompiledProperties) {
            //is-uploaded and is-downloaded are not reported as invalid
			if(!isIgnoredValue(compiledProperty) &&
               !compiledProperty.isValid()) {
                newErrorLevel = ErrorLevel.FATAL;
            }
			if (compiledProperty.hasDuplicates()) {
				newErrorLevel = ErrorLevel.FATAL;

			}
		}

		if (compiledPropertiesErrorLevel.errorLevel != newErrorLevel ||
				compiledPropertiesNonExistentErrorLevel.errorLevel != newNonExistantErrorLevel) {
			ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);

			this.compiledPropertiesNonExistentErrorLevel.errorLevel = newNonExistantErrorLevel;
			this.compiledPropertiesErrorLevel.errorLevel = newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.COMPILED_PROPERTY_VALIDATION, overallErrorLevel);
		}
	}

    private boolean isIgnoredValue(EditorCompiledProperty compildedProperty){
        // Exempts only the attributes is-uploaded and is-downloaded; a null property or attribute
        // is not exempt.
        boolean isIgnored = false;
        List<String> ignored = new ArrayList<String>();
       ignored.add("is-uploaded");
       ignored.add("is-downloaded");
       if(compildedProperty != null && compildedProperty.getAttribute() != null &&
           ignored.contains(compildedProperty.getAttribute())){
           isIgnored = true;
       }
       return isIgnored;
    }

	private void validateXData()  {
		// The specific-value and if-else types always pass. A switch needs a path that resolves
		// with its attribute, the metric type needs both values non-blank, and the property type
		// needs a valid path. For example, metric "kWh" with standard " " is fatal.
		ErrorLevel newErrorLevel = ErrorLevel.NONE;

		// type 1 needs a valid switch path
		if (xDataType == CONDITIONAL_VALUE_SWITCH_STATEMENT_XDATA) {
			if (!isValidPath(xDataSwitchExpression.getPath())) {
				newErrorLevel =  ErrorLevel.FATAL;
			}
		}
		// type 3 needs both metric and standard values, type 4 a valid property path
		if (xDataType == METRIC_BASED_XDATA) {
			if ("".equals(metricXDataValue.trim()) || "".equals(standardXDataValue.trim()))
				newErrorLevel = ErrorLevel.FATAL;
		} else if (xDataType == PROPERTY_XDATA) {
			if (!isValidPath(new PathInstance(propertyXDataPath, this.propertyXDataAttribute))) {
				newErrorLevel = ErrorLevel.FATAL;
			}
		}

		if (xDataErrorLevel.errorLevel != newErrorLevel) {
			xDataErrorLevel.errorLevel = newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.XDATA_PROPERTY_VALIDATION, xDataErrorLevel.errorLevel);
		}
	}

    private void validateConditionalCompiledDefinition() {
        // Only the Conditional type is checked, and its switch path must resolve with its
        // attribute.
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        if (compiledDefinitionType == CompiledDefinitionType.Conditional) {
            if (!isValidPath(compiledDefinitionSwitchExpression.getPath()))
                newErrorLevel = ErrorLevel.FATAL;
        }
        if (conditionalCompiledDefinitionErrorLevel.errorLevel != newErrorLevel) {
            conditionalCompiledDefinitionErrorLevel.errorLevel = newErrorLevel;
            MicroblockDefinitionEditorService.notifyValidityChanged(this,
                    MicroblockDefinitionEditorService.COMPILED_DEFINITION_VALIDATION,
                    conditionalCompiledDefinitionErrorLevel.errorLevel);
        }
    }

    void validateEditorDefinition() {
        // The level comes from the displayed field editor, and a notice is sent only on change.
        ErrorLevel newErrorLevel = microblockDefinitionDisplayedFieldEditor.validateEditorDefinition();
        if (editorDefinitionErrorLevel.errorLevel == newErrorLevel) return;
        editorDefinitionErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this,
                MicroblockDefinitionEditorService.PROPERTY_EDITOR_VALIDATION, editorDefinitionErrorLevel.errorLevel);
    }

    /**
     * Validates all help IDs in the microblock definition, if help ID validation is enabled
     */
    void validateEditorHelp() {
        // Returns before delegating when help ID checking is off, leaving the previous level.
        if (!validationOptions.validateHelpIDs()) return;
        ErrorLevel newErrorLevel = microblockDefinitionDisplayedFieldEditor.validateHelpIDs();
        if (newErrorLevel == helpIDErrorLevel.errorLevel) return;
        helpIDErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this,
                MicroblockDefinitionEditorService.PROPERTY_EDITOR_HELP_VALIDATION, helpIDErrorLevel.errorLevel);
    }

    /**
     * Checks the specified path to make sure it exists
     *
     * @param path
     * @return true if valid
     */
    boolean isValidPath(Path path) {
        // A path is valid only if it resolves in the editor's tree and the resolved property has
        // the named attribute. A property without a "units" attribute, for example, makes the path
        // with "units" invalid.
        Property property = (Property) ExpressionParser.evaluateToHierarchy(defaultProperties, path.getPath(), false);
        if (property == null) return false;
        return property.getAttribute(path.getAttribute()) != null;
    }

    /**
     * Evaluates the path to its text value
     *
     * @param path
     * @return the text value of the path evaluated
     */
    public String evaluateTextValue(Path path) {
        // Evaluates against the sample microblock in the current value set.
        return sampleMicroblock.evaluateTextValue(path, currentValueSetIdentifier);
    }

    /**
     * Gets the reference name of the sample microblock
     */
    @Override
    public String getReferenceName() {
        return sampleMicroblock.getReferenceName();
    }

    public String getXPath(ImmutableProperty property) {
        // Builds the xpath from the property's ancestry relative to the editor's tree; the same
        // walk serves the attribute-taking overload below.
        XPathPropertyHeritage xPath = new XPathPropertyHeritage(defaultProperties, false);
        property.visitHeritage(xPath);
        return xPath.getXPath();
    }

    /**
     * Gets the xpath expression to a property together with the specified attribute.
     *
     * @param property  the property to get the xpath for
     * @param attribute the name of the attribute
     * @return a Path object with the path to the property and the attribute
     */
    public Path getXPath(ImmutableProperty property, String attribute) {
        XPathPropertyHeritage xPath = new XPathPropertyHeritage(defaultProperties, false);
        property.visitHeritage(xPath);
        String path = xPath.getXPath();
        return new PathInstance(path, attribute);
    }

    /**
     * Validates the preview image resource key and notifies listeners if its error level changed
     */
    private void validatePreviewImageResourceKey() {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        // A missing image resource is only a warning; the three resource checks and the name check
        // report under GENERAL_VALIDATION.
        if (languageInfo.getImage(getPreviewImageResourceKey()) == null)
            newErrorLevel = ErrorLevel.WARNING;
        if (newErrorLevel == previewImageResourceKeyErrorLevel.errorLevel) return;
        previewImageResourceKeyErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);
    }

    /**
     * Validates the menu image resource key and notifies listeners if its error level changed
     */
    private void validateMenuImageResourceKey() {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        // The menu key is checked through the image-icon lookup rather than the image lookup used
        // for the preview key.
        if (languageInfo.getImageIcon(menuImageResourceKey) == null)
            newErrorLevel = ErrorLevel.WARNING;
        if (newErrorLevel == menuImageResourceKeyErrorLevel.errorLevel) return;
        menuImageResourceKeyErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);
    }

    /**
     * Validates the display name resource key and notifies listeners if its error level changed
     */
    private void validateDisplayNameResourceKey() {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        if (languageInfo.getText(displayNameResourceKey) == null)
            newErrorLevel = ErrorLevel.WARNING;
        if (newErrorLevel == displayNameResourceKeyErrorLevel.errorLevel) return;
        displayNameResourceKeyErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);
    }

    /**
     * Validates the definition name and notifies listeners if its error level changed
     */
    private void validateDefinitionName() {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        // Blank names are fatal. Otherwise each character must be a letter, digit, '$', '_' or
        // '-', so "ahu-2$" passes and "ahu 2" fails at the space. The loop stops at the first bad
        // character.
        if (definitionName == null || definitionName.trim().equals(""))
            newErrorLevel = ErrorLevel.FATAL;
        else {
            for (int i = 0; i < definitionName.length() && newErrorLevel == ErrorLevel.NONE; i++) {
                char c = definitionName.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '$' && c != '_' && c != '-')
                    newErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, ErrorLevel.FATAL);
            }
        }
        if (newErrorLevel == definitionNameErrorLevel.errorLevel) return;
        definitionNameErrorLevel.errorLevel = newErrorLevel;
        MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);

    }

    /**
     * Evaluates the path to check whether it produces a value
     *
     * @param path
     * @return the error level associated with the evaluation
     */
    ErrorLevel evaluateExpressionForErrors(Path path) {
        // A path whose text evaluates to null is fatal; any text, even empty, passes.
        String value = evaluateTextValue(path);
        if (value == null) return ErrorLevel.FATAL;
        return ErrorLevel.NONE;
    }

    /**
     * Adds a new compiled property to this microblock definition.  As part of the initialization of the new
     * CompiledProperty the user will be prompted to enter a compiled expression.
     * The resulting compiled property will be returned (or null if the user cancelled this operation).
     *
     * @param attributeInteraction the interaction used to select the attribute
     * @param gqlInteraction       the interaction used to configure the interface and gql expression for the property
     * @param property             the property to select an attribute on
     * @return the new compiled property created
     */
    public EditorCompiledProperty addCompiledProperty(SelectAttributeInteraction attributeInteraction,
                                                      CompiledPropertyEditorInteraction gqlInteraction,
                                                      ImmutableProperty property) {
        // Prompt for the attribute desired for the compiled property
        String attribute = promptForAttribute(attributeInteraction, "value", property);
        if (attribute == null) return null;

        // Create the initialization values for the compiled property XPath, attribute, and gql expression
        String propertyXPath = getXPath(property);
        // The suggestions come from an existing compiled property or path translation, a special
        // event name, or the computed GQL path, and the reference name is made unique.
        String suggestedGqlExpression = getSuggestedGQLExpression((Property) property, attribute);
        String suggestedReferenceName = getSuggestedCompiledPropertyReferenceName(property, propertyXPath, attribute);
        // The prompt may change both suggestions in info; whatever info holds afterwards is used.
        CompiledPropertyEditorInteraction.Info info = new CompiledPropertyEditorInteraction.Info(suggestedGqlExpression, suggestedReferenceName);
        if (!gqlInteraction.promptUserForInput(info))
            return null;

        // At this point, we are done prompting the user and can create/add the compiled property
        EditorCompiledProperty compiledProperty =
                new EditorCompiledProperty(this,
                        info.referenceName,
                        propertyXPath,
                        attribute,
                        info.gqlExpression,
                        CompiledFormatConstants.NULL_OPERATION,
                        LogicBuilderVersion.CURRENT_COMPILE_VERSION);

        // New compiled properties start with the null compiler operation and the current compile
        // version.
        editorCompiledProperties.add(compiledProperty);

        setIsModified();
        validateCompiledProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
        return compiledProperty;
    }

    /**
     * Determines what the next reference name should be for the editor compiled property referencing the path and
     * attribute of the specified property.
     *
     * @param property  the property referencing
     * @param xPath     the xpath to the property
     * @param attribute the current attribute selected
     * @return the unique reference name for the new compiled property
     */
    private String getSuggestedCompiledPropertyReferenceName(ImmutableProperty property, String xPath, String attribute) {
        // With "value" the base is the property's reference name. Another attribute appends it, so
        // "setpoint" with "units" gives "setpoint_units". With no reference name the attribute
        // itself is the base, and the base is then sanitized and made unique.
        String suggestedReferenceNameBase = null;
        if (attribute.equals("value"))
            suggestedReferenceNameBase = property.getAttribute("reference-name");
        else {
            String propertyReferenceName = property.getAttribute("reference-name");
            if (propertyReferenceName != null)
                suggestedReferenceNameBase = propertyReferenceName + "_" + attribute;
        }
        if (suggestedReferenceNameBase == null)
            suggestedReferenceNameBase = attribute;

        suggestedReferenceNameBase = generateReferenceName(suggestedReferenceNameBase);
        return generateUniqueCompiledPropertyReferenceName(suggestedReferenceNameBase);
    }

    /**
     * generates a reference name based on the specified base string given
     *
     * @param baseString
     * @return the field name based on the base string specified
     */
    public String generateReferenceName(String baseString) {
        // Every character that is not a letter or digit becomes '_', so "~Event_Is_Critical"
        // becomes "_Event_Is_Critical". An empty input gives "reference_name".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < baseString.length(); i++) {
            char c = baseString.charAt(i);
            if (Character.isLetterOrDigit(c))
                builder.append(c);
            else
                builder.append('_');
        }
        if (builder.length() == 0)
            return "reference_name";
        else {
            char firstCharacter = builder.charAt(0);
            // A leading digit gets an underscore prefix: "2nd stage" becomes "2nd_stage" and then
            // "_2nd_stage". The 37-character cut happens after this prefix is added.
            if (Character.isDigit(firstCharacter))
                builder.insert(0, '_');
        }
        // limit the reference name to 37 characters
        if (builder.length() > 37)
            builder.delete(37, builder.length());
        return builder.toString();
    }

    /**
     * Generates a unique reference name that isnt currently in use
     *
     * @param suggestedReferenceNameBase the base string that the unique name is derived from
     * @return the unique reference name
     */
    private String generateUniqueCompiledPropertyReferenceName(String suggestedReferenceNameBase) {
        String suggestedReferenceName = suggestedReferenceNameBase;
        // Appends 2, 3 and so on to the base until no compiled property uses the name, giving
        // "temp", then "temp2", then "temp3". The suffix is added after the 37-character cut, so a
        // unique name can be longer.
        for (int i = 2; getCompiledPropertyByReferenceName(suggestedReferenceName) != null; i++)
            suggestedReferenceName = suggestedReferenceNameBase + i;
        return suggestedReferenceName;
    }

    /**
     * @param propertyPath the path to the property
     * @return the property at the specified path
     */
    public Property getProperty(String propertyPath) {
        // Resolves the path string against the editor's tree; a null result means the path does
        // not resolve.
        return (Property) ExpressionParser.evaluateToHierarchy(defaultProperties, propertyPath, false);
    }

    /**
     * Prompts the user for the compiled property attribute value to use for the the specified property
     *
     * @param interaction     the object used to interact with the user
     * @param defaultAttribute the property attribute to use as the default
     * @param property        the property user's choice is restricted to one of the property attributes
     * @return the user selected attribute
     */
    String promptForAttribute(SelectAttributeInteraction interaction, String defaultAttribute, ImmutableProperty property) {
        // A null property or one without attributes returns null without prompting.
        if (property == null) return null;
        List attributeNames = property.getAttributeNames();
        if (attributeNames.size() == 0) return null;
        String attributeInitialValue = defaultAttribute;
        boolean validAttributeFound = false;
        // The preselected attribute is the one matching the default case-insensitively, keeping
        // the property's own spelling. For example, with [Value, units] and default "value" the
        // interaction is offered "Value"; with no match the first attribute is offered.
        for (Iterator iterator = attributeNames.iterator(); iterator.hasNext() && !validAttributeFound; ) {
            String attribute = (String) iterator.next();
            if (attribute.equalsIgnoreCase(attributeInitialValue)) {
                attributeInitialValue = attribute;
                validAttributeFound = true;
            }
        }
        if (!validAttributeFound)
            attributeInitialValue = (String) attributeNames.get(0);
        return interaction.selectAttribute(attributeInitialValue, property.getAttributeNames(), property);
    }

    /**
     * @param propertyXPath the xpath to the property
     * @param attribute     the attribute of the property
     * @return the compiled property that matches the specified property path and attribute, ignoring case
     */
    private EditorCompiledProperty getCompiledProperty(String propertyXPath, String attribute) {
        // Compares both the xpath and the attribute case-insensitively and returns the first match
        // or null.
        EditorCompiledProperty compiledProperty = null;
        for (Iterator iterator = editorCompiledProperties.iterator(); iterator.hasNext()
                && compiledProperty == null; ) {
            compiledProperty = (EditorCompiledProperty) iterator.next();
            if (!compiledProperty.getPropertyXPath().equalsIgnoreCase(propertyXPath) ||
                    !compiledProperty.getAttribute().equalsIgnoreCase(attribute))
                compiledProperty = null;
        }
        return compiledProperty;
    }

    /**
     * Removes the specified compiled property from the definition
     *
     * @param compiledProperty ths compiledproperty to remove
     */
    public void removeCompiledProperty(EditorCompiledProperty compiledProperty) {

        // Revalidation after removal clears any duplicate flags the removed entry caused.
        editorCompiledProperties.remove(compiledProperty);

        setIsModified();
        validateCompiledProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_PROPERTY_CHANGE);
    }

    /**
     * Gets the display name info for the reference.
     *
     * @param referenceName
     * @return return the resource key, display name and resolved state of the resource
     */
    ResourceAssociation getDisplayNameInfo(String referenceName) {
        // get last resource used
        TextResource resource = resourceEditor.getLastResourceUsed(referenceName);
        // Lookups run from most to least specific; only the final fallback returns the reference
        // name itself as unresolved text with no key.
        if (resource != null)
            return new ResourceAssociation(resource.getText(), resource.getKey(), true);
        // get last resource association
        ResourceAssociation association = resourceEditor.getResourceAssociation(referenceName);
        if (association != null)
            return association;
        // get closest resource match
        resource = resourceEditor.getClosestMatch(referenceName);
        if (resource != null)
            return new ResourceAssociation(resource.getText(), resource.getKey(), true);
        // no resource found; use the reference name itself, unresolved
        return new ResourceAssociation(referenceName, null, false);
    }

    public void sortVisibleProperties() {
        // sort the visible properties by the display name in alphabetical order
        Collections.sort(editorVisibleProperties, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                EditorVisibleProperty visibleProperty1 = (EditorVisibleProperty) o1;
                EditorVisibleProperty visibleProperty2 = (EditorVisibleProperty) o2;
                String resourceKey1 = visibleProperty1.getDisplayNameResourceKey();
                String resourceKey2 = visibleProperty2.getDisplayNameResourceKey();
                String text1 = languageInfo.getText(resourceKey1);
                String text2 = languageInfo.getText(resourceKey2);
                // Entries without text go last and two such entries compare equal; texts compare
                // with String.compareTo, so case affects the order.
                if (text1 == null && text2 == null) return 0;
                if (text1 == null) return 1;
                if (text2 == null) return -1;
                return text1.compareTo(text2);
            }
        });
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
    }

    /**
     * @param expresion
     * @return the valid portion of the specified expression
     */
    public String getValidExpressionPortion(String expresion) {
        // Splits at the first dot into path and attribute, so
        // "DIR[@reference-name='core']/REAL.value" gives the path
        // "DIR[@reference-name='core']/REAL" and the attribute "value". Without a dot the
        // attribute is empty.
        int indexOfDot = expresion.indexOf('.');
        Path path;
        if (indexOfDot == -1)
            path = new PathInstance(expresion, "");
        else
            path = new PathInstance(expresion.substring(0, indexOfDot), expresion.substring(indexOfDot + 1));
        return getValidExpressionPortion(path);
    }

    /**
     * @param path the specified path
     * @return the path portion of the specified path that evaluates to a hierarchy
     */
    public String getValidExpressionPortion(Path path) {
        // Tries each prefix ending at a '/', then the whole path, and stops at the first prefix
        // that fails. For "A/B/C" where "A/B" resolves but "A/B/C" does not, the result is "A/B".
        // A first segment that fails gives null.
        int currentChar = 0;
        boolean keepTrying = true;
        String expression = path.getPath();
        String validPortion = null;
        Hierarchy hierarchy;
        // step through each part of the path to see which portion of the path is valid
        do {
            currentChar = expression.indexOf("/", currentChar);
            String subExpression;
            if (currentChar == -1) {
                subExpression = expression;
                keepTrying = false;
            } else {
                subExpression = expression.substring(0, currentChar);
                currentChar++;
            }
            // An evaluation that throws is treated as a prefix that does not resolve.
            try {
                hierarchy = ExpressionParser.evaluateToHierarchy(defaultProperties, subExpression, false);
            } catch (Exception e) {
                hierarchy = null;
            }
            if (hierarchy != null)
                validPortion = subExpression;
            else
                keepTrying = false;
        } while (keepTrying && !expression.equals(validPortion));
        // The attribute is appended only when the whole path resolved and has that attribute,
        // giving "path.attribute".
        if (expression.equals(validPortion) && hierarchy != null && (hierarchy.getAttribute(path.getAttribute()) != null))
            validPortion += "." + path.getAttribute();
        return validPortion;
    }

    /**
     * Replaces paths in XML of definition
     *
     * @param oldPathPrefix the old prefix to replace (and shouldnt be in the new definition)
     * @param newPathPrefix the new prefix path to replace the old path prefix with
     */
    public void replacePathPrefix(String oldPathPrefix, String newPathPrefix) {
        // Save the definition to a temporary location
        // create temp definition
        try {
            // Marks the editor modified so the save below does not skip the write.
            setIsModified();
            // The temporary file sits in the same directory as the working definition file; the
            // link processor below reads and writes it in place.
            File tempFile = File.createTempFile("temp-", definitionName,
                    MicroblockDefinitionEditorService.getWorkingDefinitionFile(definition).getParentFile());
            // This accept-everything interaction lets saveInternal go ahead, which also registers
            // the current state with the librarian before the rewrite.
            saveInternal(tempFile, new SaveInteraction() {
                @Override
                public boolean saveDefinition(MicroblockDefinition definition) {
                    return true;
                }
            });
            // process this temp definition and replace path prefixes
            replaceLinkPathsInDefinition(tempFile, tempFile, tempFile.getParentFile(), oldPathPrefix, newPathPrefix);
            // load the modified definition in place of the current one
            MicroblockDefinitionEditorService.overrideMicroblockDefinition(tempFile, librarian, languageInfo);
            // fetch the reloaded definition from the librarian
            definition = (MicroblockDefinitionInstance) librarian.getDefinition(definitionName);
            // clear decorator validation and receptacle validation
            MicroblockDefinitionEditorService.notifyValidityChanged(this,
                    MicroblockDefinitionEditorService.DECORATOR_VALIDATION, ErrorLevel.NONE);
            MicroblockDefinitionEditorService.notifyValidityChanged(this,
                    MicroblockDefinitionEditorService.RECEPTACLE_VALIDATION, ErrorLevel.NONE);
            // re-initialize definition
            initialize();
            setIsModified();
            // broadcast changes
            notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.MASSIVE_CHANGE);
            // force validation and delete the temp definition
            forceValidation();
            // The temporary file is deleted only on the path without exceptions; an IOException is
            // printed and leaves it in place.
            tempFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces paths that start with the old path in the specified definition.  This change is saved in the specified
     * resulting file
     *
     * @param sourceFile           the source definition's file
     * @param destinationFile      the resulting file
     * @param destinationDirectory the directory for the destination file
     * @param oldPathPrefix        the old prefix to replace (and shouldnt be in the new definition)
     * @param newPathPrefix        the new prefix path to replace the old path prefix with
     */
    private void replaceLinkPathsInDefinition(File sourceFile, File destinationFile, File destinationDirectory,
                                              final String oldPathPrefix, final String newPathPrefix) {
        // The processor visits each link in the source file and writes the result to the
        // destination, here the same file.
        new MicroblockDefinitionLinkProcessor(sourceFile, destinationFile, destinationDirectory,
                new MicroblockDefinitionLinkProcessor.ProcessorInteraction() {
                    @Override
                    public boolean processLink(String microblockDefinition, Element sourceElement,
                                               MicroblockDefinitionLinkProcessor.LinkType linkType,
                                               String linkPathValue, String linkAttributeValue,
                                               String linkPathName, String linkAttributeName,
                                               Element targetElement) {// Get the original path expression for this link
                        // Joins path and attribute, replaces the prefix and splits back at the
                        // first dot. With old prefix "DIR[@reference-name='core']", new prefix
                        // "DIR[@reference-name='io']", path
                        // "DIR[@reference-name='core']/REAL[@reference-name='x']" and attribute
                        // "value", the path becomes
                        // "DIR[@reference-name='io']/REAL[@reference-name='x']" and the attribute
                        // stays "value".
                        String path = linkPathValue +
                                "." + linkAttributeValue;
                        // Update this path
                        String newValue = replacePath(oldPathPrefix, newPathPrefix, path);
                        // A link not starting with the old prefix is reported back as unchanged.
                        if (newValue == null) return false;
                        // Split the path into its property path and attribute components
                        int indexOfDot = newValue.indexOf('.');
                        String newPath;
                        String newAttribute;
                        if (indexOfDot == -1) {
                            newPath = newValue;
                            newAttribute = "";
                        } else {
                            newPath = newValue.substring(0, indexOfDot);
                            newAttribute = newValue.substring(indexOfDot + 1);
                        }
                        // Write out the paths
                        sourceElement.setAttribute(linkPathName, newPath);
                        // Both link attributes are overwritten, and the attribute becomes empty
                        // when the new value has no dot.
                        sourceElement.setAttribute(linkAttributeName, newAttribute);
                        return true;
                    }
                    @Override
                    public void reportError(String errorMessage) {
                        System.out.println(errorMessage);
                    }
                });
    }

    /**
     * Replaces the portion of the specified path that contains the old specified path with the new path.
     *
     * @param oldPathPrefix the old prefix to replace (this shouldnt be in the new definition)
     * @param newPathPrefix the new prefix path to replace the old path prefix with
     * @param pathToReplace the path to check and replace if necessary
     * @return the string that has the path changed.  If the path is not changed null is returned
     */
    private String replacePath(String oldPathPrefix, String newPathPrefix, String pathToReplace) {
        // See if the current path starts with the old path to replace
        if (!pathToReplace.startsWith(oldPathPrefix)) return null;
        // Update the path
        int prefixLength = oldPathPrefix.length();
        // A plain string prefix test, not aware of path segments: old "A/B" with new "X" turns
        // "A/B/C.value" into "X/C.value", and also matches "A/BC".
        String sansPrefix = pathToReplace.substring(prefixLength);
        return newPathPrefix + sansPrefix;
    }

    @Override
    public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier) {
        // Returns an empty string while no sample exists, for example during initialize before
        // updateSampleMicroblock has run.
        if (sampleMicroblock == null) return "";
        return sampleMicroblock.evaluateTextValue(path, valueSetIdentifier);


    }

    public void addLogicBuilderProperty(AddPropertyInteraction interaction)
    {
        // The chosen parent must be the logic-builder root or one of its descendants, and a null
        // parent cancels.
        Property parentProperty = interaction.getParentProperty(logicBuilderPropertiesRoot);
        if (parentProperty == null)
            return; // cancel

        if (!isAncestor(logicBuilderPropertiesRoot, parentProperty))
        {
            interaction.reportParentPropertyMustBeUnderneathLogicBuilderProperties();
            return;
        }

        // The tag must be one of the allowed names, and a null tag cancels.
        String tagName = getTagName(interaction);
        if (tagName == null)
            return; // cancel

        Property newProperty = new Property();
        newProperty.setName(tagName);

        // The new property has a tag name and no attributes; users add attributes separately.
        parentProperty.addChild(newProperty);

        // The definition is rebuilt before the structure notice so listeners see the new node.
        synchronizeDefinitionWithOurValues();
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    public void addCommonLogicBuilderProperty(AddCommonPropertyInteraction interaction)
    {
        // Allow user to choose a property
        List<CommonPropertyToAdd> propertyChoices = getPropertyChoices();
        // A null choice cancels, and a false result from add means the entry made no change, so
        // nothing is rebuilt.
        CommonPropertyToAdd commonPropertyToAdd = interaction.selectCommonPropertyToAdd(propertyChoices);
        if (commonPropertyToAdd == null)
            return; // cancel out

        // add the property
        if (!commonPropertyToAdd.add(logicBuilderPropertiesRoot, interaction, this))
            return;

        synchronizeDefinitionWithOurValues();
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    private List<CommonPropertyToAdd> getPropertyChoices()
    {
        // A fixed menu of six common logic-builder properties, offered in this order.
        List<CommonPropertyToAdd> properyChoices = new ArrayList<CommonPropertyToAdd>();
        properyChoices.add(new NameCommonPropertyToAdd());
        properyChoices.add(new EditingPrivilegeCommonPropertyToAdd());
        properyChoices.add(new ShowOnPropertyPageCommonPropertyToAdd());
        properyChoices.add(new PropertyPageTextCommonPropertyToAdd());
        properyChoices.add(new ObjectIdentifierCommonPropertyToAdd());
        properyChoices.add(new UnusedEikonCommonPropertyToAdd());
        return properyChoices;
    }

    public boolean isEditableProperty(Property property)
    {
        // Editable means at or below the logic-builder root.
        return isAncestor(logicBuilderPropertiesRoot, property);
    }

    private boolean isAncestor(Property possibleAncestor, Property propertyInQuestion)
    {
        // A property counts as its own ancestor. Otherwise parent links are followed upward until
        // the candidate is found or the top is reached.
        if (propertyInQuestion == possibleAncestor)
            return true;

        Property parent = (Property)propertyInQuestion.getParent();
        while (true)
        {
            if (parent == null)
                return false;

            if (parent == possibleAncestor)
                return true;

            parent = (Property)parent.getParent();
        }
    }

    // Asks until the user cancels or picks one of the known editor type tags
    private String getTagName(AddPropertyInteraction interaction)
    {
        // Offers the upper-cased text of every editor type, sorted case-insensitively. The
        // membership test is case-sensitive, so "real" is rejected when the list holds "REAL", and
        // the user is asked again until an allowed name or null is returned.
        boolean keepAsking = true;
        List<String> context = new ArrayList<String>();
        List<EditorType> allEditorTypes = EditorType.getAllEditorTypes();
        for (EditorType editorType : allEditorTypes)
        {
            context.add(editorType.getText().toUpperCase());
        }

        Collections.sort(context, new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                return o1.compareToIgnoreCase(o2);
            }
        });
        String tagName = null;

        while (keepAsking)
        {
            tagName = interaction.getTagName(context);

            if (tagName == null)
            {
                keepAsking = false;
            }
            else if (context.contains(tagName))
            {
                keepAsking = false;
            }
            else
            {
                interaction.reportTagNameIsNotValid();
            }
        }
        return tagName;
    }

    /**
     * Removes a logic builder property from the tree.
     * Ask user for property.
     */
    public void removeLogicBuilderProperty(RemovePropertyInteraction interaction)
    {
        // Removing the root itself passes the check, since a property counts as its own ancestor.
        Property propertyToRemove = interaction.getPropertyToRemove(logicBuilderPropertiesRoot);
        if (propertyToRemove == null)
            return;

        if (!isAncestor(logicBuilderPropertiesRoot, propertyToRemove))
        {
            interaction.reportPropertyMustBeUnderneathLogicBuilderProperties();
            return;
        }

        Property parent = (Property)propertyToRemove.getParent();
        // The node is removed from its parent's child list directly, and unlike addition no
        // definition rebuild follows.
        parent.getChildren().remove(propertyToRemove);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    public void addLogicBuilderPropertyAttribute(AddAttributeInteraction interaction)
    {
        // Any null answer from the interaction cancels; setAttribute overwrites an attribute of
        // the same name.
        if (logicBuilderPropertiesRoot == null)
            return;

        Property property = interaction.getProperty(logicBuilderPropertiesRoot);
        if (property == null)
            return;

        String attribute = interaction.getAttribute();
        if (attribute == null)
            return;

        String value = interaction.getAttributeValue();
        if (value == null)
            return;

        property.setAttribute(attribute, value);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    public void editLogicBuilderPropertyAttribute(EditAttributeInteraction interaction)
    {
        if (logicBuilderPropertiesRoot == null)
            return;

        Property property = interaction.getProperty(logicBuilderPropertiesRoot);
        if (property == null)
            return;

        // The chosen attribute must be one the property already has, so editing cannot create
        // attributes.
        List<String> attributeNames = property.getAttributeNames();
        String attribute = interaction.getAttribute(attributeNames);
        if (attribute == null)
            return;

        if (!attributeNames.contains(attribute))
            return;

        String currentValue = property.getAttribute(attribute);
        String value = interaction.getAttributeValue(currentValue);
        if (value == null)
            return;

        property.setAttribute(attribute, value);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    public void removeLogicBuilderPropertyAttribute(RemoveAttributeInteraction interaction)
    {
        if (logicBuilderPropertiesRoot == null)
            return;

        Property property = interaction.getProperty(logicBuilderPropertiesRoot);
        if (property == null)
            return;

        // As with editing, only an existing attribute can be removed.
        List<String> attributeNames = property.getAttributeNames();
        String attribute = interaction.getAttribute(attributeNames);
        if (attribute == null)
            return;

        if (!attributeNames.contains(attribute))
            return;

        property.removeAttribute(attribute);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    void validateEditOrder()
    {
        // Same missing and confirmed rules as the path translation check, with no option switch.
        // An entry is fatal if invalid, duplicated or lacking its displayed field, and only its
        // first failing check is considered.
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;
        if (editOrderProperties.size() == 0)
        {
            if (!confirmedHasNoEditOrderProperties)
                newNonExistantErrorLevel = ErrorLevel.WARNING;
        }
        else
        {
            if (confirmedHasNoEditOrderProperties)
                newNonExistantErrorLevel = ErrorLevel.WARNING;
        }

        // Per-entry validity and duplicate flags are refreshed before they are read below.
        resetEditOrderValidation();

        for (EditorEditOrderField editOrderField : editOrderProperties)
        {
            if (!editOrderField.isValid())
            {
                newErrorLevel = ErrorLevel.FATAL;
                continue;
            }

            if (editOrderField.hasDuplicates())
            {
                newErrorLevel = ErrorLevel.FATAL;
                continue;
            }

            // An edit-order field must have a matching displayed field.
            if (editOrderField.isMissingCorrespondingDisplayedField())
            {
                newErrorLevel = ErrorLevel.FATAL;
            }
            
        }

        if (editOrderErrorLevel.errorLevel != newErrorLevel || editOrderPropertiesNonExistantErrorLevel.errorLevel != newNonExistantErrorLevel)
        {
            ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);
            editOrderPropertiesNonExistantErrorLevel.errorLevel = newNonExistantErrorLevel;
            editOrderErrorLevel.errorLevel = newErrorLevel;
            MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.EDIT_ORDER_PROPERTY_VALIDATION, overallErrorLevel);
        }
    }

    void resetEditOrderValidation()
    {
        // Flags are cleared first. Each field is then validated and compared with every field,
        // itself included.
        for (EditorEditOrderField editOrderField : editOrderProperties)
        {
            editOrderField.clearDuplicateFlags();
        }

        for (EditorEditOrderField editOrderField : editOrderProperties)
        {
            editOrderField.validateThisSingly();
            for (EditorEditOrderField otherEditOrderField : editOrderProperties)
            {
                editOrderField.checkForDuplicates(otherEditOrderField);
            }
        }
    }

    void validateMetricProperties()
    {
        // Same structure as validateEditOrder, without the displayed-field check.
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;
        if (editorMetricProperties.size() == 0)
        {
            if (!confirmedHasNoMetricProperties)
                newNonExistantErrorLevel = ErrorLevel.WARNING;
        }
        else
        {
            if (confirmedHasNoMetricProperties)
                newNonExistantErrorLevel = ErrorLevel.WARNING;
        }

        resetMetricPropertyValidation();

        for (EditorMetricProperty metricProperty : editorMetricProperties)
        {
            if (!metricProperty.isValid())
            {
                newErrorLevel = ErrorLevel.FATAL;
                continue;
            }

            if (metricProperty.hasDuplicates())
            {
                newErrorLevel = ErrorLevel.FATAL;
                continue;
            }


        }

        if (metricPropertiesErrorLevel.errorLevel != newErrorLevel || metricPropertiesNonExistantErrorLevel.errorLevel != newNonExistantErrorLevel)
        {
            ErrorLevel overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(newErrorLevel, newNonExistantErrorLevel);
            metricPropertiesNonExistantErrorLevel.errorLevel = newNonExistantErrorLevel;
            metricPropertiesErrorLevel.errorLevel = newErrorLevel;
            MicroblockDefinitionEditorService.notifyValidityChanged(this, MicroblockDefinitionEditorService.METRIC_PROPERTIES_VALIDATION, overallErrorLevel);
        }
    }

    private void resetMetricPropertyValidation()
    {
        // Clears and recomputes duplicate flags, comparing each metric property with every one,
        // itself included.
        for (EditorMetricProperty metricProperty : editorMetricProperties)
        {
            metricProperty.clearDuplicateFlags();
        }

        for (EditorMetricProperty metricProperty : editorMetricProperties)
        {
            metricProperty.validateThisSingly();
            for (EditorMetricProperty otherMetricProperty : editorMetricProperties)
            {
                metricProperty.checkForDuplicates(otherMetricProperty);
            }
        }
    }

    public void addEditOrderField(SelectAttributeInteraction selectAttributeInteraction, RenameInteraction renameInteraction, ImmutableProperty property)
    {
        // The attribute choice comes first, and the display name key is asked only after a path
        // exists; either prompt can cancel.
        String attribute = promptForAttribute(selectAttributeInteraction, "value", property);
        if (attribute == null)
            return;

        String propertyXPath = getXPath(property);

        String displayNameKey = renameInteraction.promptForNewDisplayNameKey("Select a display name:", "", resourceEditor);
        if (displayNameKey == null)
            return;

        // The field stores the chosen display name key and the property's xpath with the selected
        // attribute.
        EditorEditOrderField editOrderField = new EditorEditOrderField(this, new PropertyEditOrderField(displayNameKey, new PathInstance(propertyXPath, attribute)));

        editOrderProperties.add(editOrderField);

        setIsModified();
        validateEditOrder();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.EDIT_ORDER_DEFINITION_CHANGE);
    }

    public void moveEditOrderPropertiesUp(List<EditorEditOrderField> selectedEditOrderFields)
    {
        // An empty selection changes nothing and raises no modified flag.
        if (selectedEditOrderFields.isEmpty())
            return;

        editOrderProperties.moveUp(selectedEditOrderFields);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.EDIT_ORDER_DEFINITION_CHANGE);
    }

    public void moveEditOrderPropertiesDown(List<EditorEditOrderField> selectedEditOrderFields)
    {
        if (selectedEditOrderFields.isEmpty())
            return;

        editOrderProperties.moveDown(selectedEditOrderFields);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.EDIT_ORDER_DEFINITION_CHANGE);
    }

    public void removeEditOrderFields(List<EditorEditOrderField> selectedEditOrderFields)
    {
        // Removes every selected field and revalidates, since removal can clear duplicates or
        // empty the list.
        editOrderProperties.removeAll(selectedEditOrderFields);
        
        setIsModified();
        validateEditOrder();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.EDIT_ORDER_DEFINITION_CHANGE);
    }

    public void setShowsUpOnLogicPage(boolean showsUpOnLogicPage)
    {
        // The flag setters that follow share this pattern: return on no change, otherwise store
        // the value and mark modified, with no validation or change notice.
        if (this.showsUpOnLogicPage == showsUpOnLogicPage)
            return;

        this.showsUpOnLogicPage = showsUpOnLogicPage;
        setIsModified();
    }

    public boolean showsUpOnLogicPage()
    {
        return showsUpOnLogicPage;
    }

    public void setShowsUpOnPropertyPage(boolean showsUpOnPropertyPage)
    {
        if (this.showsUpOnPropertyPage == showsUpOnPropertyPage)
            return;

        this.showsUpOnPropertyPage = showsUpOnPropertyPage;
        setIsModified();
    }

    public boolean showsUpOnPropertyPage()
    {
        return showsUpOnPropertyPage;
    }

    public void addMetricProperty(SelectAttributeInteraction selectAttributeInteraction, ImmutableProperty property)
    {
        // New metric properties start with the literal default text "[no default set]".
        String attribute = promptForAttribute(selectAttributeInteraction, "value", property);
        if (attribute == null)
            return;

        Path path = new PathInstance(getXPath(property), attribute);
        MetricProperty metricProperty = new MetricProperty(path, "[no default set]");

        EditorMetricProperty editorMetricProperty = new EditorMetricProperty(this, metricProperty);
        editorMetricProperties.add(editorMetricProperty);

        // Metric changes mark the definition modified and announce the change before validation
        // runs.
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.METRIC_PROPERTY_CHANGE);

        validateMetricProperties();
    }

    public void removeMetricProperty(EditorMetricProperty selectedValue)
    {
        // Same order as adding: mark modified, notify, then revalidate.
        editorMetricProperties.remove(selectedValue);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.METRIC_PROPERTY_CHANGE);

        validateMetricProperties();
    }

    public void setShowsUpInGeographicTree(boolean showsUpInGeographicTree)
    {
        if (this.showsUpInGeographicTree == showsUpInGeographicTree)
            return;

        this.showsUpInGeographicTree = showsUpInGeographicTree;
        setIsModified();
    }

    public boolean showsUpInGeographicTree()
    {
        return showsUpInGeographicTree;
    }

    public void setIsAllowedInMultiblocks(boolean isAllowedInMultiblocks)
    {
        if (this.isAllowedInMultiblocks == isAllowedInMultiblocks)
            return;

        this.isAllowedInMultiblocks = isAllowedInMultiblocks;
        setIsModified();
    }

    public boolean isAllowedInMultiblocks()
    {
        return isAllowedInMultiblocks;
    }

    public boolean hasOwnDisplayName()
    {
        return hasOwnDisplayName;
    }

    public void setHasOwnDisplayName(boolean hasOwnDisplayName)
    {
        if (this.hasOwnDisplayName == hasOwnDisplayName)
            return;

        this.hasOwnDisplayName = hasOwnDisplayName;
        setIsModified();
    }

    public boolean hasOwnCoreProperties()
    {
        return hasOwnCoreProperties;
    }

    public void setHasOwnCoreProperties(boolean hasOwnCoreProperties)
    {
        if (this.hasOwnCoreProperties == hasOwnCoreProperties)
            return;

        this.hasOwnCoreProperties = hasOwnCoreProperties;
        setIsModified();
    }

    public boolean isBACnet()
    {
        return isBACnet;
    }

    public void setIsBACnet(boolean BACnet)
    {
        if (isBACnet == BACnet)
            return;

        isBACnet = BACnet;
        setIsModified();
    }

    public boolean isInProgress()
    {
        return isInProgress;
    }

    public void setIsInProgress(boolean inProgress)
    {
        if (isInProgress == inProgress)
            return;

        isInProgress = inProgress;
        setIsModified();
    }

    public boolean getWriteOutPreviewImage()
    {
        return writeOutPreviewImage;
    }

    public void setWriteOutPreviewImage(boolean writeOutPreviewImage)
    {
        if (this.writeOutPreviewImage == writeOutPreviewImage)
            return;

        this.writeOutPreviewImage = writeOutPreviewImage;
        setIsModified();
    }

    public EditorType getEditorType(String propertyXPath)
    {
        // Delegates to the sample microblock, so the answer reflects the definition as last
        // rebuilt.
        return sampleMicroblock.getEditorType(propertyXPath);
    }

    public String getGQLExpression(Property property, @SuppressWarnings("SameParameterValue") String attribute)
    {
        // Walks the property's ancestry to build a GQL path, then joins the attribute through
        // getGQLPath.
        GQLPathHeritageVisitor gqlPath = new GQLPathHeritageVisitor();
        property.visitHeritage(gqlPath);

        String gql = gqlPath.getGQLPath(attribute);

        return gql;
    }

    public String getSuggestedGQLExpression(Property property, String attribute)
    {
        // First use existing compiled property if available
        String gql = getExistingGQLExpression(property, attribute);

        // An expression already used by a compiled property or path translation takes priority
        // over any new suggestion.
        if (gql != null)
        {
            return gql;
        }

        // Next, check for special names for certain property types
        String path = getXPath(property);

        if (path != null)
        {
            String specialName = getSuggestedSpecialGQLPath(path);
            if (specialName != null)
            {
                // A special event name stands alone for "value" and otherwise gets ".attribute"
                // appended, so attribute "x" on the critical field gives "~Event_Is_Critical.x".
                if ("value".equalsIgnoreCase(attribute))
                {
                    return specialName;
                }
                else
                {
                    return specialName + "." + attribute;
                }
            }
        }

        // Fallback to just using the normal computed gql path
        return calculateGQL(property, attribute);
    }

    public String getResolvedGQLExpression(Property property, String attribute)
    {
        // First use existing compiled property if available
        String existingGqlExpression = getExistingGQLExpression(property, attribute);

        // Like getSuggestedGQLExpression but without the special event names: the existing
        // expression if any, otherwise the computed path.
        if (existingGqlExpression != null)
        {
            return existingGqlExpression;
        }
        else
        {
            return calculateGQL(property, attribute);
        }
    }

    private String getExistingGQLExpression(Property property, String attribute)
    {
        // A compiled property, matched case-insensitively, wins over a path translation, matched
        // case-sensitively; null means neither exists.
        String path = getXPath(property);

        if (path != null)
        {
            EditorCompiledProperty compiledProperty = getCompiledProperty(path, attribute);

            if (compiledProperty != null)
            {
                return compiledProperty.getGqlExpression();
            }
        }

        EditorPathTranslationProperty pathTranslationProperty = getPathTranslationProperty(property, attribute);

        if (pathTranslationProperty != null)
        {
            return pathTranslationProperty.getGqlExpression();
        }

        return null;
    }

    private String calculateGQL(Property property, String attribute)
    {
        // An empty computed path is reported as null, so callers need to handle only one missing
        // case.
        String gqlExpression = getGQLExpression(property, attribute);

        if (gqlExpression != null && !gqlExpression.equals(""))
        {
            return gqlExpression;
        }
        else
        {
            return null;
        }
    }

    private boolean isKnownSimulationValue(Property property)
    {
        // True for a reference name starting with "simulation" in any case or equal to "simvalue",
        // or for a parent named "simulation-values". For example, "Simulation_Temp" and "SimValue"
        // both count.
        String referenceName = property.getAttribute("reference-name");
        if (referenceName == null)
        {
            return false;
        }
        if (referenceName.toLowerCase().startsWith("simulation") || referenceName.equalsIgnoreCase("simvalue"))
        {
            return true;
        }

        Hierarchy parent = property.getParent();

        if (parent != null)
        {
            String parentReferenceName = parent.getAttribute("reference-name");
            if (parentReferenceName != null)
            {
                return parentReferenceName.equalsIgnoreCase("simulation-values");
            }
        }
        return false;
    }

    public boolean hasPathTranslationProperties()
    {
        // Reads the confirmed-empty flag of the definition as loaded, not the editor's current
        // confirmedHasNoPathTranslations field.
        return definition.getMicroblockDefinitionFlags().confirmedHasNoPathTranslationProperties();
    }

    public void removePropertyAssociationLink(EditorPropertyAssociation.EditorPropertyAssociationLink editorPropertyAssociationLink)
    {
        // The link is removed from its parent association, then associations are revalidated.
        editorPropertyAssociationLink.getParent().remove(editorPropertyAssociationLink);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE);

        // We'll need to re-validate property associations
        validatePropertyAssociations();
    }

    public ErrorLevel getPropertyAssociationsErrorLevel()
    {
        return propertyAssociationsErrorLevel.errorLevel;
    }

    public String getDefaultReferenceName()
    {
        return defaultReferenceName;
    }

    public void setDefaultReferenceName(String defaultReferenceName)
    {
        // The value is trimmed first. A blank value is ignored, so the default reference name
        // cannot be cleared this way.
        defaultReferenceName = defaultReferenceName.trim();

        if (defaultReferenceName.equals(""))
        {
            return;
        }

        if (defaultReferenceName.equals(this.defaultReferenceName))
        {
            return;
        }

        this.defaultReferenceName = defaultReferenceName;
        setIsModified();
    }

    public int getCompiledTopOffset() {
        // Each offset setter changes one field of the shared Rectangle, marks modified and
        // rebuilds the definition at once, so the sample microblock reflects the new extent.
        return compiledBoundsOffsets.y;
    }

    public void setCompiledTopOffset(int newOffset) {
        if (compiledBoundsOffsets.y == newOffset) {
            return;
        }

        // Top maps to the rectangle's y.
        compiledBoundsOffsets.y = newOffset;

        setIsModified();
        synchronizeDefinitionWithOurValues();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_EXTENT_OFFSET_CHANGE);
    }

    public int getCompiledLeftOffset() {
        return compiledBoundsOffsets.x;
    }

    public void setCompiledLeftOffset(int newOffset) {
        if (compiledBoundsOffsets.x == newOffset) {
            return;
        }

        // Left maps to x.
        compiledBoundsOffsets.x = newOffset;

        setIsModified();
        synchronizeDefinitionWithOurValues();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_EXTENT_OFFSET_CHANGE);
    }

    public int getCompiledBottomOffset() {
        return compiledBoundsOffsets.height;
    }

    public void setCompiledBottomOffset(int newOffset) {
        if (compiledBoundsOffsets.height == newOffset) {
            return;
        }

        // Bottom is stored in the rectangle's height field.
        compiledBoundsOffsets.height = newOffset;

        setIsModified();
        synchronizeDefinitionWithOurValues();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_EXTENT_OFFSET_CHANGE);
    }

    public int getCompiledRightOffset() {
        return compiledBoundsOffsets.width;
    }

    public void setCompiledRightOffset(int newOffset) {
        if (compiledBoundsOffsets.width == newOffset) {
            return;
        }

        // Right is stored in the width field.
        compiledBoundsOffsets.width = newOffset;

        setIsModified();
        synchronizeDefinitionWithOurValues();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPILED_EXTENT_OFFSET_CHANGE);
    }

    public String getCompiledOffsetSample(int x, int y)
    {
        // Shifts the sample's logic-page bounds by the given amounts plus 8 in each direction and
        // formats them as "x1,y1,x2,y2". For example, bounds at 10,20 sized 100 by 50 with x and y
        // of 0 give "18,28,118,78".
        Rectangle logicPageBounds = sampleMicroblock.getLogicPageBounds();
        logicPageBounds.translate(x, y);
        logicPageBounds.translate(8, 8);

        String extendsValue = "" +
                (logicPageBounds.x) + "," +
                (logicPageBounds.y) + "," +
                (logicPageBounds.x + logicPageBounds.width) + "," +
                (logicPageBounds.y + logicPageBounds.height);

        return extendsValue;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public ValueSetIdentifier getCurrentValueSetIdentifier()
    {
        return currentValueSetIdentifier;
    }

    public void overrideMenuImage(BufferedImage image)
    {
        // Only updates the preview and notifies; it does not mark the definition modified.
        overriddenMenuImage = image;
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.MENU_PREVIEW_CHANGE);
    }

    private void readOverriddenMenuImageOnDisk()
    {
        // A menu image file already in the working directory counts as an override. A read error
        // is printed and leaves the override unset.
        File file = getWorkingMenuImageResourceFile();
        if (!file.exists())
        {
            return;
        }

        try
        {
            overriddenMenuImage = ImageIO.read(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public Image getMenuImage() {
        // The override, when present, takes precedence over the language resource image.
        if (overriddenMenuImage == null) {
            return languageInfo.getImage(menuImageResourceKey);
        } else {
            return overriddenMenuImage;
        }
    }

    public boolean isMenuImageUnPublished()
    {
        // An override means the menu image exists only in the working directory.
        return overriddenMenuImage != null;
    }

    File getWorkingPreviewImageResourceFile()
    {
        // The working image files are named after the current resource keys, so they follow a
        // rename.
        return new File(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, previewImageResourceKey);
    }

    File getWorkingMenuImageResourceFile()
    {
        return new File(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, menuImageResourceKey);
    }

    private void processPropertyDisplayedFields(List<EditorDefinitionPiece> editorDefinitionPieces, DisplayedFieldProcessor processor, String displayNameKeyFromParent)
    {
        // Walks the pieces depth-first. A row's display name key, or a radio button's non-null
        // key, is handed to the children of later pieces too, until another row or radio button
        // replaces it.
        Iterator<EditorDefinitionPiece> iterator = editorDefinitionPieces.iterator();

        String suggestedDisplayNameKey = null;

        while (iterator.hasNext())
        {
            EditorDefinitionPiece editorDefinitionPiece = iterator.next();
            Path path = null;

            // A field receives the key handed down by its parent, not one set by a sibling row; at
            // the top level that key is null.
            if (editorDefinitionPiece instanceof RowPiece)
            {
                suggestedDisplayNameKey = ((RowPiece)editorDefinitionPiece).getDisplayNameKey();
            }
            else if (editorDefinitionPiece instanceof PropertyDisplayedFieldPiece)
            {
                path = ((PropertyDisplayedFieldPiece) editorDefinitionPiece).getPropertyPath();
            }
            else if (editorDefinitionPiece instanceof RadioButtonPiece radioButtonPiece)
            {
                // A radio button contributes both a path and, when present, a key for its
                // children.
                path = radioButtonPiece.getPropertyPath();

                if (radioButtonPiece.getDisplayNameKey() != null)
                {
                    suggestedDisplayNameKey = radioButtonPiece.getDisplayNameKey();
                }
            }

            if (path != null)
            {
                processor.process(path, displayNameKeyFromParent);
            }

            // Children are processed with the key most recently set at this level.
            processPropertyDisplayedFields(editorDefinitionPiece.getChildPieces(), processor, suggestedDisplayNameKey);
        }
    }

    public void createCompiledPropertiesFromDisplayedFields()
    {
        // Runs addDisplayedFieldAsCompiledProperty for every property-bound displayed field,
        // ignoring the suggested display name.
        processPropertyDisplayedFields(microblockDefinitionDisplayedFieldEditor.getEditorDefinitionPieces(), new DisplayedFieldProcessor()
        {
            @Override
            public void process(Path propertyPath, String suggestedDisplayNameKey)
            {
                addDisplayedFieldAsCompiledProperty(propertyPath);
            }
        }, null);
    }

    private void addDisplayedFieldAsCompiledProperty(Path propertyPath)
    {
        // Excluded paths, existing compiled properties with the same path and attribute, and
        // simulation values are skipped. The rest are added without prompting and then
        // post-processed.
        if (shouldAddCompiledPropertyFromDisplayedField(propertyPath) == false)
        {
            return;
        }

        EditorCompiledProperty compiledProperty = getCompiledProperty(propertyPath.getPath(), propertyPath.getAttribute());
        if (compiledProperty == null)
        {
            Property property = getProperty(propertyPath.getPath());
            // The property is looked up again from the path; simulation values are not compiled.
            if (isKnownSimulationValue(property) == false)
            {
                EditorCompiledProperty editorCompiledProperty = addCompiledProperty(new AlwaysSelectAttributeFromPath(propertyPath), new AlwaysAcceptDefaultCompiledPropertyPrompt(), property);
                postProcessCompiledProperty(editorCompiledProperty);
            }
        }
    }

    /**
     * Answers the attribute prompt with the attribute of the stored path, without asking the user.
     */
    private class AlwaysSelectAttributeFromPath implements SelectAttributeInteraction
    {
        Path path;

        public AlwaysSelectAttributeFromPath(Path path)
        {
            this.path = path;
        }

        @Override
        public String selectAttribute(String defaultAttribute, @SuppressWarnings("rawtypes") List attributes, ImmutableProperty property)
        {
            return path.getAttribute();
        }
    }

    /**
     * Accepts the suggested GQL expression and reference name unchanged.
     */
    private class AlwaysAcceptDefaultCompiledPropertyPrompt implements CompiledPropertyEditorInteraction
    {
        @Override
        public boolean promptUserForInput(CompiledPropertyEditorInteraction.Info info)
        {
            return true;
        }
    }

    private boolean shouldAddCompiledPropertyFromDisplayedField(Path path)
    {
        try
        {
            // Fields whose last reference name is one of the five listed ones are never compiled
            // from displayed fields.
            String lastNodeReferenceName = PathInstance.getLastNodeReferenceName(path);

            if ((lastNodeReferenceName.equals("SHOWPROP_S")) || (lastNodeReferenceName.equals("SHOWPROP_M")) || (lastNodeReferenceName.equals("SHOWPROP_L")) || (lastNodeReferenceName.equals("property-page-text")) || (lastNodeReferenceName.equals("editpriv")))
            {
                return false;
            }

            // Without a display-name well-known entry every other path is accepted.
            EditorWellKnownProperty displayName = getWellKnownProperty(WellKnownPropertyConstants.DISPLAY_NAME);

            if (displayName == null)
            {
                return true;
            }

            List<EditorWellKnownProperty.Property> displayNameProperties = displayName.getProperties();

            // The path already used as the display name is skipped; any exception is printed and
            // treated as a refusal.
            if (!displayNameProperties.isEmpty())
            {
                if (path.equals(displayNameProperties.get(0).getPath()))
                {
                    // already there, so don't add it
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Path: " + path);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void createCompiledPropertiesFromConditionalReceptacles(ConditionalReceptaclesCompilerPropertiesInteraction interaction)
    {
        List<ConditionalReceptacleCompiledPropertyInfo> compiledPropertyInfoList = gatherConditionalReceptacleCompiledPropertyInfo(interaction);
        // The gathering step returns null when the receptacle and property counts do not match,
        // and has already reported that, so nothing more is done then.
        if (compiledPropertyInfoList == null)
        {
            return;
        }
        addCompiledPropertyFromConditionalReceptacle(compiledPropertyInfoList, interaction);
    }

    public List<ConditionalReceptacleCompiledPropertyInfo> gatherConditionalReceptacleCompiledPropertyInfo(ConditionalReceptaclesCompilerPropertiesInteraction interaction)
    {
        // The shape editor fills both lists; the properties are then gathered in tree order so
        // they pair with receptacles by index.
        List<MicroblockShapeDefinitionEditor.ReceptacleInformation> inputReceptacles = new ArrayList<>();
        List<MicroblockShapeDefinitionEditor.ReceptacleInformation> outputReceptacles = new ArrayList<>();
        microblockShapeDefinitionEditor.gatherAllReceptacles(inputReceptacles, outputReceptacles);

        List<Property> inputProperties = new ArrayList<>();
        List<Property> outputProperties = new ArrayList<>();
        // I/O properties are found under the core root by their section attribute: "ispace" for
        // inputs and "ospace" for outputs.
        getAllPropertiesWithAttribute(corePropertiesRoot, "section", "ispace", inputProperties);
        getAllPropertiesWithAttribute(corePropertiesRoot, "section", "ospace", outputProperties);

        // A count mismatch is reported and ends the process unless the compiled definition is
        // Conditional. In that case any side whose counts differ is skipped by the helper.
        if (!(inputReceptacles.size() == inputProperties.size() && outputReceptacles.size() == outputProperties.size()) &&
                compiledDefinitionType != CompiledDefinitionType.Conditional)
        {
            interaction.reportMessage("The number of receptacles on the microblock does not match the number of I/O properties in the microblock (" + definitionName + ").");
            return null;
        }

        List<ConditionalReceptacleCompiledPropertyInfo> compiledPropertyInfoList = new ArrayList<>();

        gatherConditionalReceptacleCompiledPropertyInfo(inputReceptacles, inputProperties, compiledPropertyInfoList);
        gatherConditionalReceptacleCompiledPropertyInfo(outputReceptacles, outputProperties, compiledPropertyInfoList);

        return compiledPropertyInfoList;
    }

    /**
     * One planned addition per conditional receptacle. willAdd is false, with a reason, when the
     * receptacle's conditional is invalid or the compiled property already exists.
     */
    public class ConditionalReceptacleCompiledPropertyInfo
    {
        private MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation;
        private Property valueProperty;
        private Path compiledValuePropertyPath;
        private String gqlExpressionOfIOProperty;
        private String gqlExpressionOfOptionProperty;
        private String reasonWillNotAdd;
        private boolean willAdd;

        public ConditionalReceptacleCompiledPropertyInfo(MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation, Property valueProperty, Path compiledValuePropertyPath, String gqlExpressionOfIOProperty, String gqlExpressionOfOptionProperty, boolean willAdd, String reasonWillNotAdd)
        {
            this.receptacleInformation = receptacleInformation;
            this.valueProperty = valueProperty;
            this.compiledValuePropertyPath = compiledValuePropertyPath;
            this.gqlExpressionOfIOProperty = gqlExpressionOfIOProperty;
            this.gqlExpressionOfOptionProperty = gqlExpressionOfOptionProperty;
            this.reasonWillNotAdd = reasonWillNotAdd;
            this.willAdd = willAdd;
        }

        public MicroblockShapeDefinitionEditor.ReceptacleInformation getReceptacleInformation()
        {
            return receptacleInformation;
        }

        public Path getCompiledValuePropertyPath()
        {
            return compiledValuePropertyPath;
        }

        public String getGqlExpressionOfIOProperty()
        {
            return gqlExpressionOfIOProperty;
        }

        public String getGqlExpressionOfOptionProperty()
        {
            return gqlExpressionOfOptionProperty;
        }

        public String getReasonWillNotAdd()
        {
            return reasonWillNotAdd;
        }

        public boolean willAdd()
        {
            return willAdd;
        }
    }

    private void gatherConditionalReceptacleCompiledPropertyInfo(List<MicroblockShapeDefinitionEditor.ReceptacleInformation> receptacles, List<Property> receptaclePoperties, List<ConditionalReceptacleCompiledPropertyInfo> compiledPropertyInfoList)
    {
        // A side whose counts differ contributes nothing.
        if (receptacles.size() != receptaclePoperties.size())
        {
            return;
        }

        for (int index = 0; index < receptacles.size(); index++)
        {
            MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation = receptacles.get(index);
            // Receptacles without a conditional path are skipped silently.
            String conditionalXPath = receptacleInformation.getConditionalXPath();

            if (conditionalXPath == null || conditionalXPath.trim().equals(""))
            {
                continue;
            }

            if (!receptacleInformation.isConditionalValid())
            {
                String errorMessage = "The property for receptacle '" + receptacleInformation.getName() + "' at minimum index " + receptacleInformation.getMinimumIndex() + " has an invalid conditional property. We cannot add it until the errors are corrected.";

                // An invalid receptacle still gets an entry, without paths or expressions, so the
                // reason can be shown.
                ConditionalReceptacleCompiledPropertyInfo info = new ConditionalReceptacleCompiledPropertyInfo(receptacleInformation, null, null, null, null, false, errorMessage);
                compiledPropertyInfoList.add(info);
                continue;
            }

            // The option value property is found from the receptacle's conditional path, and the
            // I/O property is the one at the same index.
            Path compiledValuePropertyPath = new PathInstance(receptacleInformation.getConditionalXPath(), receptacleInformation.getConditionalAttribute());
            Property valueProperty = getProperty(compiledValuePropertyPath.getPath());
            Property conditionalProperty = receptaclePoperties.get(index);

            String gqlExpressionOfOptionProperty = getResolvedGQLExpression( valueProperty, "value");

            // The I/O property's is-absent expression identifies whether this receptacle was
            // already handled.
            String gqlExpressionToIsAbsentProperty = getResolvedGQLExpression(conditionalProperty, "is-absent");

            // Only the is-absent expression is checked for an existing compiled property, compared
            // case-insensitively.
            EditorCompiledProperty existingCompiledProperty = getCompiledPropertyByGQLExpression(gqlExpressionToIsAbsentProperty);

            boolean doesAlreadyExist = false;
            String reasonWillNotAdd = null;

            if (existingCompiledProperty != null)
            {
                doesAlreadyExist = true;
                reasonWillNotAdd = "The compiled property already exists";
            }

            ConditionalReceptacleCompiledPropertyInfo info = new ConditionalReceptacleCompiledPropertyInfo(receptacleInformation, valueProperty, compiledValuePropertyPath, gqlExpressionToIsAbsentProperty, gqlExpressionOfOptionProperty, !doesAlreadyExist, reasonWillNotAdd);
            compiledPropertyInfoList.add(info);
        }
    }



	/**
	 * Adds compiled properties for each conditional receptacle that is marked to be added, and reports
	 * the outcome through the interaction.
	 * @param compiledPropertyInfoList  the conditional receptacle information
	 * @param interaction  receives the result message
	 */
	private void addCompiledPropertyFromConditionalReceptacle(List<ConditionalReceptacleCompiledPropertyInfo> compiledPropertyInfoList,
			ConditionalReceptaclesCompilerPropertiesInteraction interaction)
	{
		// Two compiled properties are added per receptacle that will be added, both on its value
		// property: one with the I/O is-absent expression, the other with the option property's
		// value expression. Each success counts, so three receptacles with one already present
		// report "Added 4 compiler properties."
		if (compiledPropertyInfoList.isEmpty())
		{
			interaction.reportMessage("There are no conditional receptacles");
			return;
		}
		int totalAdded = 0;
		for (ConditionalReceptacleCompiledPropertyInfo compiledPropertyInfo : compiledPropertyInfoList)
		{
			if (compiledPropertyInfo.willAdd)
			{
				AlwaysSelectAttributeFromPath attributeInteraction = new AlwaysSelectAttributeFromPath(compiledPropertyInfo.getCompiledValuePropertyPath());
				// The IO flag is compiled out as a reversed bit
				ConditionalReceptacleCompiledPropertyEditorInteraction compiledPropertyInteraction = new ConditionalReceptacleCompiledPropertyEditorInteraction(compiledPropertyInfo.gqlExpressionOfIOProperty);
				// The interaction replaces the suggested GQL and reference name with the fixed
				// expression, and the added property gets the reversed-bit compiler operation.
				EditorCompiledProperty compiledProperty = addCompiledProperty(attributeInteraction, compiledPropertyInteraction,
						compiledPropertyInfo.valueProperty);
				if (compiledProperty != null)
				{
					compiledProperty.setCompilerOperation(CompiledFormatConstants.REVERSE_BIT_TO_BOOLEAN);
					totalAdded++;
				}
				// The second addition uses the option property's expression and keeps the default
				// compiler operation.
				compiledPropertyInteraction = new ConditionalReceptacleCompiledPropertyEditorInteraction(compiledPropertyInfo.gqlExpressionOfOptionProperty);
				compiledProperty = addCompiledProperty(attributeInteraction, compiledPropertyInteraction,
						compiledPropertyInfo.valueProperty);
				if (compiledProperty != null)
				{
					totalAdded++;
				}
			}
		}
		// A zero count is reported separately, since existing properties are skipped rather than
		// counted.
		if (totalAdded == 0)
		{
			interaction.reportMessage("No compiler properties to add (they might already exist).");
		}
		else
		{
			interaction.reportMessage("Added " + totalAdded + " compiler properties.");
		}
	}

	/**
	 * Recursively collects the properties whose attribute has the sought value.
	 * @param startingProperty  the property to start from (may be null)
	 * @param soughtAttributeName  the attribute to check
	 * @param soughtAttributeValue  the value to match
	 * @param matchingProperties  receives the matching properties
	 */
	private void getAllPropertiesWithAttribute(Property startingProperty, String soughtAttributeName,
			String soughtAttributeValue, List<Property> matchingProperties)
	{
		// A null start, such as a missing core root, collects nothing.
		if (startingProperty == null)
		{
			return;
		}
		String actualAttributeValue = startingProperty.getAttribute(soughtAttributeName);
		if (soughtAttributeValue.equals(actualAttributeValue))
		{
			matchingProperties.add(startingProperty);
		}
		// Pre-order, depth-first recursion keeps matches in document order, which the index
		// pairing with receptacles depends on.
		for (Object child : startingProperty.getChildren())
		{
			Property childProperty = (Property) child;
			getAllPropertiesWithAttribute(childProperty, soughtAttributeName, soughtAttributeValue, matchingProperties);
		}
	}

	/**
	 * Add all properties that are used for displayed fields as user-visible properties.
	 */
	public void createUserVisiblePropertiesFromDisplayedFields()
	{
		// Runs addDisplayedFieldAsUserVisibleProperty for each property-bound field, with the
		// display name key inherited from its row or radio button.
		processPropertyDisplayedFields(microblockDefinitionDisplayedFieldEditor.getEditorDefinitionPieces(), new DisplayedFieldProcessor(){

			@Override
			public void process(Path path,String suggestedDispalyNameKey)
			{
				addDisplayedFieldAsUserVisibleProperty(path,suggestedDispalyNameKey);	
			}}, null);
	}

	private void addDisplayedFieldAsUserVisibleProperty(Path path,String displayNameKey)
	{
		// Excluded paths, paths that do not resolve and properties that already have any visible
		// entry are skipped.
		if (!shouldVisiblePropertyFromDisplayedField(path))
		{
			return;
		}
		final Property property = getProperty(path.toString());
		if (property == null)
		{
			return;
		}

		EditorVisibleProperty visibleProperty = getVisibleProperty(property);
		if (visibleProperty == null)
		{
			// The interaction answers without the user: the editor type from the tag, the
			// attribute from the path.
			visibleProperty = addVisibleProperty(new AddVisiblePropertyInteraction(){

				@Override
				public EditorType promptForEditorType()
				{
					return EditorType.getEditorType(property.getName());
				}


				@Override
				public String selectAttribute(String defaultAttribute, List attributes,ImmutableProperty property)
				{
					return path.getAttribute();
				}
			}, property);
			// The inherited display name key is applied through a rename that returns it directly,
			// and only when both the new entry and the key exist.
			if (visibleProperty != null && displayNameKey != null)
			{
				visibleProperty.renameProperty(new RenameInteraction(){
					@Override
					public String promptForNewDisplayNameKey(String messageToDisplay,
							String oldDisplayNameKey,
							ResourceDefinitionEditor resourceEditor)
					{
						return displayNameKey;
					}});

			}
		}
	}

	/**
	 * Determines whether a displayed field path should be added as a user-visible property.
	 * @param path  the DisplayedField path
	 * @return  true to add a user-visible property.
	 */
	private boolean shouldVisiblePropertyFromDisplayedField(Path path)
	{
		try
		{
			// Applies the same five exclusions as the compiled-property check.
			String lastNodeReferenceName = PathInstance.getLastNodeReferenceName(path);
			if (lastNodeReferenceName.equals("SHOWPROP_S") || lastNodeReferenceName.equals("SHOWPROP_M") || lastNodeReferenceName.equals("SHOWPROP_L")
					|| lastNodeReferenceName.equals("property-page-text") || lastNodeReferenceName.equals("editpriv"))
			{
				return false;
			}
			EditorWellKnownProperty displayName = getWellKnownProperty(WellKnownPropertyConstants.DISPLAY_NAME);
			if (displayName == null)
			{
				return true;
			}
			List<EditorWellKnownProperty.Property> displayNameProperties = displayName.getProperties();
			if (displayNameProperties.isEmpty())
			{
				return true;
			}
			// The first display-name path is skipped; an exception prints the path and refuses.
			if (displayNameProperties.get(0).getPath().equals(path))
			{
				return false;
			}
			return true;
		} catch (Exception e)
		{
			System.out.println("Path: "+path);
			e.printStackTrace();
			return false;
		}
	}

	private void postProcessCompiledProperty(EditorCompiledProperty editorCompiledProperty)
	{
		// A clashing reference name gets a number appended, and real-valued properties get
		// two-decimal rounding.
		if (editorCompiledProperty.hasDuplicateReferenceName())
		{
			createUniqueReferenceName(editorCompiledProperty);
		}
		// The tag of the last path node decides the type, compared case-insensitively with the
		// REAL editor type.
		String type = PathInstance.getLastNodeTag(editorCompiledProperty.getPath());
		if (type != null && type.equalsIgnoreCase(EditorType.REAL.toString()))
		{
			editorCompiledProperty.editCompilerOperation(new EditorCompiledProperty.CompilerOperationInteraction(){
				@Override
				public CompilerOperation selectNewCompilerOperation(List<CompilerOperation> availableOperations,
						CompilerOperation currentOperation)
				{
					// Real numbers are set up to 2-decimal place rounding
					return CompiledFormatConstants.TWO_DECIMAL_PLACE_OPERATION;
				}});
		}
	}

	/**
	 * Changes the reference name of the CompiledProperty if there's a conflict
	 * @param editorCompiledProperty  the compiled property to rename
	 */
	private void createUniqueReferenceName(EditorCompiledProperty editorCompiledProperty)
	{
		// Appends an increasing number until the reference name is unique:
		if (getCompiledPropertyByReferenceName(editorCompiledProperty.getReferenceName()) == null)
		{
			return;
		}
		// Numbering starts at 2 and rises until no compiled property uses the name, so "temp"
		// becomes "temp2" when that is free.
		int index = 2;
		String baseName = editorCompiledProperty.getReferenceName();
		String referenceName = null;
		do 
		{
			referenceName = baseName + index;
			index++;
		} while (getCompiledPropertyByReferenceName(referenceName) != null);
		editorCompiledProperty.setReferenceName(referenceName);

	}

	private EditorCompiledProperty getCompiledPropertyByReferenceName(String referenceName)
	{
		// Names are compared case-sensitively, and the first match is returned.
		for (EditorCompiledProperty editorCompiledProperty : editorCompiledProperties)
		{
			if (editorCompiledProperty.getReferenceName().equals(referenceName))
				{
					return editorCompiledProperty;
				}
		}
		return null;
	}

	
	private EditorCompiledProperty getCompiledPropertyByGQLExpression(String gqlExpression)
	{
		// GQL expressions are compared case-insensitively; a null argument would throw here.
		for (EditorCompiledProperty editorCompiledProperty : editorCompiledProperties)
		{
			if (gqlExpression.equalsIgnoreCase(editorCompiledProperty.getGqlExpression()))
				{
					return editorCompiledProperty;
					
				}
		}
			return null;
	}


	/**
	 *  returns a list of properties with a given reference-name.
	 * @param referenceName  the reference-name to find
	 * @return A list of properties for the supplied reference-name (could be empty)
	 */
	public List<Property> getAllPropertiesWithReferenceName(String referenceName)
	{
		// Searches the whole tree, root included, in pre-order.
		List<Property> results = new ArrayList<Property>();
		getAllPropertiesWithReferenceName(defaultProperties, referenceName, results);
		return results;
	}

	private void getAllPropertiesWithReferenceName(Property parent, String referenceName, List<Property> properties)
	{
		String attribute = parent.getAttribute("reference-name");
		if (referenceName.equals(attribute))
		{
			properties.add(parent);
		}
		for (Object child : parent.getChildren())
		{
			Property property = (Property) child;
			getAllPropertiesWithReferenceName(property, referenceName, properties);
		}
	}


	/**
	 * Returns the restriction level of the microblock
	 */
	public RestrictionLevel getRestrictionLevel()
	{
		return restrictionLevel;
	}

	/**
	 * Sets the restriction level for the microblock and validates it.
	 * @param newRestrictionLevel  the restriction level to change to
	 */
	public void setRestrictionLevel(RestrictionLevel newRestrictionLevel)
	{
		// Returns early when unchanged, otherwise marks modified and revalidates.
		if (this.restrictionLevel == newRestrictionLevel)
		{
			return;
		}
		this.restrictionLevel = newRestrictionLevel;
		setIsModified();
		validateRestrictionLevel();
	}

	private void validateRestrictionLevel()
	{
		ErrorLevel newErrorLevel = ErrorLevel.NONE;
		// Only Undefined is an error, and it is fatal.
		if (this.restrictionLevel == RestrictionLevel.Undefined)
		{
			newErrorLevel = ErrorLevel.FATAL;
		}
		if (newErrorLevel != restrictionLevelErrorLevel.errorLevel)
		{
			restrictionLevelErrorLevel.errorLevel= newErrorLevel;
			MicroblockDefinitionEditorService.notifyValidityChanged(this,MicroblockDefinitionEditorService.GENERAL_VALIDATION, newErrorLevel);
		}
	}

	/**
	 * Determines whether a path can be marked as a read-only property by default, using only the
	 * checks that don't need the complete microblock.
	 * 
	 * @param propertyPath  the property path to test
	 * @return true if the path can be marked as a read-only property.
	 */
	public boolean shouldBeReadOnlyMarkableByDefault(Path propertyPath)
	{
		// Runs only the checks that don't need compiled properties; a null reason means markable.
		return isValidToBeReadOnlyMarkable(propertyPath, false) == null;
	}

	/**
	 * Determines whether a path is valid to be a read-only property. The reason it cannot be marked read-only
	 * is returned. If the reason is null, then the path can be marked as read-only.
	 * @param propertyPath  the property path to test.
	 * @param isMicroblockComplete true if we can test with full microblock information (false if we're not using GQL
	 * 						expression compiled form).
	 * @return null if the path is valid, otherwise a String describing why the path is not valid for a read-only property.
	 */
	public String isValidToBeReadOnlyMarkable(Path propertyPath, boolean isMicroblockComplete)
	{
		// Checks run in order and the first failure gives the reason. The path must resolve, must
		// not already be read-only or design-time-editable-only, and must not be one of the fixed
		// exempt paths, compared as whole strings.
		Property property = getProperty(propertyPath.toString());
		if (property == null)
		{
			return "Invalid path";
		}

		String fullPathString = propertyPath.toString();
		if (property.getAttribute("is-readonly") != null)
		{
			return "Already has the 'is-readonly' attribute (which is how the read-only properties are implemented)";
		}
		String value = property.getAttribute("design-time-editable-only");
		boolean isDesignTimeEditableOnly = false;
		if (value != null)
		{
			isDesignTimeEditableOnly = Boolean.parseBoolean(value);
		}
		if (isDesignTimeEditableOnly)
		{
			return "The field is marked as design-time-editable-only (design-time-editable-only).";
		}

		// Property Page Text and SHOWPROP_L are exempt
		if 	(("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='property-page-text'].value".equals(fullPathString))
				|| ("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='SHOWPROP_L'].value".equals(fullPathString)))
		{
			return "Property page text and show on property page fields are already read-only.";
		}
		// Edit Privilege is very special
		else if ("DIR[@reference-name='logic-builder']/ENUM[@reference-name='editpriv']".equals(fullPathString))
		{
			return "Edit Privilege is already a design-time only field";
		}

		// Simulation values are recognised by the exact name "simulation-value" or the
		// case-sensitive prefixes "simulat" and "sim_". "simulated_temp" is rejected, while
		// "Sim_x" is not caught by the prefix test.
		String referenceName = PathInstance.getLastNodeReferenceName(propertyPath);		
		if ((referenceName.equalsIgnoreCase("simulation-value"))
		  ||(referenceName.startsWith("simulat"))
		  ||(referenceName.startsWith("sim_")))
		{
			return "Simulation values are not really compiled out";
		}
		// A parent named "simulation-values" or "simulation" also marks the property as a
		// simulation value.
		if (property.getParent() != null)
		{
			String parentReferenceName = property.getParent().getAttribute("reference-name");
			if ("simulation-values".equals(parentReferenceName) || "simulation".equals(parentReferenceName))
			{
				return "Simulation values are not really compiled out";
			}
		}	
		// Object IDs are excluded by the tag of the last node.
		String tag = PathInstance.getLastNodeTag(propertyPath);
		if (tag.equalsIgnoreCase(EditorType.OBJID.toString()))
		{
			return "Object IDs cannot be marked as read-only";
		}

		// With the full microblock the compiled-form checks run. Otherwise only the attribute and
		// the display-name path are checked.
		if (isMicroblockComplete)
		{
			String reason = isValidToBeReadOnlyMarkableAdvanced(property, propertyPath);
			if (reason != null)
			{
				return reason;
			}
		}
		else
		{
			// Can only mark values as read-only
			if (!propertyPath.getAttribute().equals("value"))
			{
				return "Can only mark 'value' attributes as read-only. This uses '"+propertyPath.getAttribute()+"'";
			}
			if ("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='name']".equals(fullPathString))
			{	
				return "Display names are output to a .display-name GQL. Only value attributes can be marked as read-only.";
			}
		}
		return null;
	}

	private String isValidToBeReadOnlyMarkableAdvanced(Property property, Path propertyPath)
	{
		// The property must already compile to a GQL expression, and that expression must contain
		// no dot, meaning it names no attribute.
		String expression = getExistingGQLExpression(property, propertyPath.getAttribute());
		if (expression == null)
		{
			return "Has no compiled property. Only properties that are compiled out can be marked as read-only (if this is in error, you can add it as a path translation).";
		}
		if (expression.indexOf('.') != -1)
		{
			return "The GQL expression of read-only properties must only be for 'value' attributes. This GQL expression specifies a different attribute: '"+expression+"'";
		}
		// If this property is used by a conditional receptacle, don't allow it
		List<MicroblockShapeDefinitionEditor.ReceptacleInformation> receptacles = microblockShapeDefinitionEditor.getConditionalReceptaclesUsingProperty(propertyPath);
		// A property used by a conditional receptacle cannot be read-only.
		if (!receptacles.isEmpty())
		{
			return "The property is used for conditional receptacles. This cannot be marked as read-only.";
		}
		
		// The path feeding a switch or property XData cannot be read-only either.
		if (xDataType == CONDITIONAL_VALUE_SWITCH_STATEMENT_XDATA)
		{
			if (propertyPath.equals(xDataSwitchExpression.getPath()))
			{
				return "The property is used for XData. This cannot be marked as read-only.";
			}
		}
		else if (xDataType == PROPERTY_XDATA)
		{
			if (propertyPath.equals(new PathInstance(propertyXDataPath,propertyXDataAttribute)))
			{
				return "The property is used for XData. This cannot be marked as read-only.";
			}
		}

		return null;
	}


	/**
	 * Validates a range of validatable items for duplicates. Each identified
	 * item will have "Has duplicates." appended onto its Error as a Fatal error.
	 * @param validatableList  the items to evaluate.
	 * @return true if there were duplicates found.
	 */
	public static boolean validateForDuplicates(List<? extends Validatable> validatableList)
	{
		// Each item that has any duplicate gets a fatal "Has duplicates." appended. For A, B and a
		// copy of A, both A entries get it and B does not.
		boolean foundDuplicates = false;
		for (Validatable validatable : validatableList)
		{
			if (hasDuplicates(validatable, validatableList))
			{
				validatable.getError().appendError(ErrorLevel.FATAL,"Has duplicates.");
				foundDuplicates = true;
			}
		}
		return foundDuplicates;
	}

	/**
	 * Determines whether a range of items contains duplicated Validatable items by calling
	 * 'hasDuplicatedValues'.
	 * @param currentObject  the item to search for
	 * @param validatableList  the list of items to match
	 * @return true if a match is found (excluding an identity match to the current object)
	 */
	public static boolean hasDuplicates(Validatable currentObject, List<? extends Validatable> validatableList)
	{
		// Items are compared by hasDuplicatedValues, skipping identity with the item itself.
		for (Validatable otherObject : validatableList)
		{
			if (currentObject != otherObject)
			{
				if (currentObject.hasDuplicatedValues(otherObject))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds well-known properties to the comparable properties list.
	 */
	public void addWellKnownPropertiesToComparableProperties()
	{
		boolean madeChanges = false;
		// Only well-known constants whose name is a comparable key somewhere in the library are
		// considered.
		buildAllComparablePropertyKeys();
		for (EditorWellKnownProperty wellKnownProperty : editorWellKnownProperties)
		{
			final String name = wellKnownProperty.getConstant().getName();
			// Only well-known properties that can be comparable are considered
			if (!allComparableProperties.contains(name))
			{
				continue;
			}
			// Constants with no properties in this definition are skipped.
			if (wellKnownProperty.getProperties().isEmpty())
			{
				// We don't have the property
				continue;
			}
			// An existing comparable entry with this name is left untouched; only missing entries
			// are created.
			EditedComparableProperty comparableProperty = getComparableProperties(name);
			if (comparableProperty == null)
			{
				// The interaction returns the constant's name as the key and null for any
				// attribute prompt; no properties are passed, so the entry starts empty.
				comparableProperty = createComparableProperty(new CreateComparablePropertyInteraction(){
					
					@Override
					public String getKey(List<String> availableKeys)
					{
						return name;
					}

					@Override
					public String selectAttribute(String defaultAttribute,List attributes, ImmutableProperty property)
					{
					return null;
					}
					
				}, new ArrayList<ImmutableProperty>());
				madeChanges = true;
				// Each well-known path is added with its display name key.
				for (EditorWellKnownProperty.Property wellknownProperty : wellKnownProperty.getProperties())
				{
					comparableProperty.addComparableProperty(wellknownProperty.getPath(),wellknownProperty.getDisplayNameKey());
				}
			}
		}
		// One notice is sent only when at least one entry was created.
		if (madeChanges)
		{
			notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_CHANGE);
		}
	}


	/**
	 * Replaces the suggestions with a fixed GQL expression and a reference name derived from it,
	 * made unique against the compiled properties in the list at the time of the prompt.
	 */
	private class ConditionalReceptacleCompiledPropertyEditorInteraction implements CompiledPropertyEditorInteraction{

		private String gqlExpression;

		private ConditionalReceptacleCompiledPropertyEditorInteraction(String gqlExpression)
		{
			this.gqlExpression = gqlExpression;
		}

		@Override
		public boolean promptUserForInput(Info info)
		{
			// The reference name is the sanitized expression, numbered when taken, so a second
			// call with the same expression gets "2" appended.
			String refname = generateReferenceName(gqlExpression);
			info.referenceName = generateUniqueCompiledPropertyReferenceName(refname);
			info.gqlExpression = gqlExpression;
			return true;
		}

	}
}
