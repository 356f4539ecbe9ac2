package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.IfElseExpression;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.microblock.compiler.ConditionalXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.MetricBasedXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.PropertyXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticXData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.ExtendedPath;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.DuplicateExternalNameValidator;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNamePathValidator;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname.ExternalNameValidator;
import com.callazo.logicbuilder.foundation.shape.ComplexLayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class MicroblockDefinitionEditor implements Evaluator {
    private MicroblockDefinition definition;                        // Original microblock definition.

    private Librarian librarian;                                    // Librarian object used to access this microblock definition.
    private LanguageInfo languageInfo;

    private ResourceDefinitionEditor resourceEditor;

    private boolean isAdvancedMode;

    // displayed fields
    private MicroblockDefinitionDisplayedFieldEditor microblockDefinitionDisplayedFieldEditor;

    private ConditionalExpressionEvaluator evaluator;

    public interface CreateComparablePropertyInteraction extends SelectAttributeInteraction {
        String getKey(List<String> availableKeys);
    }

    private ReorderableList<EditorPathTranslationProperty> editorPathTranslationProperties;

    private ReorderableList<EditedComparableProperty> editorComparableProperties;

    private ReorderableList<EditorBACnetObject> editorBACnetObjects;

    // xData attributes
    // xDataType: 0 = static/none, 1 = switch, 2 = if/else, 3 = metric based, 4 = property
    private int xDataType = 0;
    private SwitchExpression xDataSwitchExpression;
    private IfElseExpression xDataIfElseExpression;
    private String specificValueXData;
    private String metricXDataValue;
    private String standardXDataValue;
    private String propertyXDataPath;
    private String propertyXDataAttribute;

    private List<EditorWellKnownProperty> editorWellKnownProperties = new ArrayList<EditorWellKnownProperty>();
    private List<LayoutDefinition> simpleLayoutDefinitions;

    private Property defaultProperties;
    private Property logicBuilderPropertiesRoot;                    // The LogicBuilder properties under the default properties.
    private Property corePropertiesRoot;                            // The Core properties under the default properties.
    private Microblock sampleMicroblock;                            // A sample microblock for use in validating the definition being edited.

    private List<ErrorLevelInfo> errorLevels = new ArrayList<ErrorLevelInfo>();
    private MicroblockDefinitionEditorService.ValidationOptions validationOptions;

    private FrameParentHTMLViewer frameParentHTMLViewer;

    private List<String> allHelpIDs; // This is a cached list of currently used helpIDs.
    private ValueSetIdentifier currentValueSetIdentifier;

    // This is a map of special properties such as Alarm Text and their GQL equivalents
    private static final HashMap<String, String> specialPathToGQLMap = initializeSpecialGQLPathMap();

    private static List<String> allComparableProperties = null;
    private List<String> availableComparablePropertyKeys = null;

    // When completely done editing the microblock, call this method to ensure
    // the displayed field editor definition is up to date.
    private void updateDisplayedFieldEditor() {
        microblockDefinitionDisplayedFieldEditor = new MicroblockDefinitionDisplayedFieldEditor(
                this, sampleMicroblock, evaluator, isAdvancedMode, allHelpIDs,
                currentValueSetIdentifier, createExternalNameValidator(), new DisplayedFieldFactory());
        microblockDefinitionDisplayedFieldEditor.setDefinition(definition);
    }

    private ExternalNameValidator createExternalNameValidator() {
        return new ExternalNameValidator(
                new LinkedHashSet<>(),
                new DuplicateExternalNameValidator(new LinkedHashMap<>()),
                new ExternalNamePathValidator(new LinkedHashMap<>()));
    }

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

    private static void addToSpecialPathToGQLMap(HashMap<String, String> specialPathToGQLMap, String pathSuffix, String gql) {
        // Keys are stored lower-cased so the lookup below can match path suffixes without regard
        // to case; the lookup lowers the incoming path the same way.
        specialPathToGQLMap.put(pathSuffix.toLowerCase(), gql);
    }

    /**
     * Returns the GQL name for a path ending in one of the special suffixes, or null for a null
     * path or no match. HashMap order is unspecified, so if one suffix ended with another the
     * match picked would be arbitrary; the current suffixes all differ in their last segment.
     */
    private String getSuggestedSpecialGQLPath(String path) {
        if (path == null) {
            return null;
        }

        path = path.toLowerCase();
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

    private void initializeXData() {
        // Every field gets a non-null default first so the editor can switch between xData types
        // without null checks; only the fields for the loaded type are overwritten below.
        xDataSwitchExpression = new SwitchExpression(new PathInstance("", ""));
        specificValueXData = "";
        metricXDataValue = "";
        standardXDataValue = "";
        propertyXDataAttribute = "";
        propertyXDataPath = "";

        if (definition.getXData() instanceof ConditionalXData) {
            ConditionalXData conditionalXData = (ConditionalXData) definition.getXData();
            if (conditionalXData.getConditionalExpression() instanceof IfElseExpression) {
                xDataType = 2;
                xDataIfElseExpression = (IfElseExpression) conditionalXData.getConditionalExpression();
                // A conditional expression that is neither if/else nor switch cannot be shown by
                // this editor, so loading stops with an unchecked exception instead of falling
                // back to type 0.
                specificValueXData = "";
            } else if (conditionalXData.getConditionalExpression() instanceof SwitchExpression) {
                xDataType = 1;
                xDataSwitchExpression = (SwitchExpression) conditionalXData.getConditionalExpression();
                specificValueXData = "";
            } else {
                throw new RuntimeException("Unknwon conditional x data: " + conditionalXData);
            }
        } else if (definition.getXData() instanceof MetricBasedXData) {
            xDataType = 3;
            MetricBasedXData metricXData = (MetricBasedXData) definition.getXData();
            metricXDataValue = metricXData.getMetricXData();
            standardXDataValue = metricXData.getStandardXData();
        } else if (definition.getXData() instanceof PropertyXData) {
            xDataType = 4;
            PropertyXData propertyXData = (PropertyXData) definition.getXData();
            propertyXDataPath = propertyXData.getPath().getPath();
            propertyXDataAttribute = propertyXData.getPath().getAttribute();
        } else {
            xDataType = 0;
            if (definition.getXData() != null) {
                specificValueXData = ((StaticXData) definition.getXData()).getStaticData();
            }
        }
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    /**
     * Returns the translation entries whose path equals this property's "value" path; the list is
     * empty when none match.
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
     * Meta microblocks skip every check except comparable properties, which run for all
     * definitions.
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
     * Built lazily on first request; callers get a read-only view, and changes go through
     * createComparableProperty, which keeps the cached list in step.
     */
    public List<String> getAvailableComparablePropertyKeys() {
        if (availableComparablePropertyKeys == null) {
            buildAvailableComparablePropertyKeys();
        }
        return Collections.unmodifiableList(availableComparablePropertyKeys);
    }

    /**
     * Built once per class from every microblock the librarian knows and cached in a static field,
     * so later editors reuse the first list even if the library changes. Names keep first-seen
     * order and duplicates are skipped.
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
            // Definitions with no comparable properties, or with an empty set, add nothing.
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

    /**
     * Available keys are all known keys minus those already used by this definition, sorted
     * without regard to case, e.g. ["zone", "Alarm", "fan"] becomes ["Alarm", "fan", "zone"].
     */
    private void buildAvailableComparablePropertyKeys() {
        // Establish known comparable property keys
        buildAllComparablePropertyKeys();

        // Check with edited comparable properties to determine currently unused keys
        availableComparablePropertyKeys = new ArrayList<String>();
        availableComparablePropertyKeys.addAll(allComparableProperties);
        Iterator<EditedComparableProperty> editedComparablePropertyIterator = editorComparableProperties.iterator();
        while (editedComparablePropertyIterator.hasNext()) {
            EditedComparableProperty editedComparableProperty = editedComparablePropertyIterator.next();
            // List.remove drops only the first match; this is enough because the source list holds
            // each name once.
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
     * Returns null when the user cancels the key prompt. Choosing a name already in use adds the
     * paths to that entry rather than making a second one.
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
     * Matches by toString rather than getName, so this depends on
     * EditedComparableProperty.toString returning its name.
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
     * Returns null and changes nothing if an equal BACnet object already exists; equality is
     * whatever EditorBACnetObject.equals defines. The name path is always read from the "value"
     * attribute.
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

    public class ErrorLevelInfo {
        ErrorLevel errorLevel = ErrorLevel.NONE;
        private String description;
        private MicroblockDefinitionEditorService.ValidationType validationType;

        public ErrorLevelInfo(String description) {
            this(description, null);
        }

        /**
         * Each instance registers itself in the outer editor's errorLevels, so creating one is
         * enough for checkErrorLevel to report it.
         */
        public ErrorLevelInfo(String description, MicroblockDefinitionEditorService.ValidationType validationType) {
            this.description = description;
            this.validationType = validationType;
            errorLevels.add(this);
        }

        public ErrorLevel getErrorLevel() {
            return errorLevel;
        }

        /**
         * Needs a validation type, so objects made with the one-argument constructor throw here.
         * Listeners are told only when the level changes, unless notification is forced.
         */
        public void setLevelAndNotify(ErrorLevel newErrorLevel, boolean forceNotification) {

            if (validationType == null) {
                throw new RuntimeException("ValidationType not set. You must set this when you create this object!");
            }

            if (forceNotification || newErrorLevel != errorLevel) {
                this.errorLevel = newErrorLevel;
                MicroblockDefinitionEditorService.notifyValidityChanged(MicroblockDefinitionEditor.this,
                        MicroblockDefinitionEditorService.RECEPTACLE_VALIDATION, errorLevel);
            }
        }
    }

    public interface AddVisiblePropertyInteraction extends SelectAttributeInteraction {
        public EditorType promptForEditorType();
    }

    /**
     * Passes every registered level with its description to the caller, in creation order.
     */
    public void checkErrorLevel(MicroblockDefinitionEditorService.ValidationInformation validationInformation) {
        Iterator<ErrorLevelInfo> iterator = errorLevels.iterator();
        while (iterator.hasNext()) {
            MicroblockDefinitionEditor.ErrorLevelInfo errorLevelInfo = iterator.next();
            validationInformation.checkErrorLevel(errorLevelInfo.errorLevel, errorLevelInfo.description);
        }
    }

    /**
     * Reuses the existing list when present so holders of the reference see the reloaded contents;
     * a null source leaves it empty.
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
     * Same reuse rule as the BACnet list. Entries are then sorted by name without regard to case.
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
     * Makes one entry for every well-known property constant, including those with no paths in the
     * definition, keeping the confirmed-empty flag.
     */
    private void initializeWellKnownProperties() {
        editorWellKnownProperties.clear();

        Iterator<WellKnownProperty> iterator = WellKnownPropertyConstants.listAllWellKnownProperties().iterator();
        while (iterator.hasNext()) {
            WellKnownProperty constant = iterator.next();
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
     * A simple layout is returned alone; any other layout is assumed to be complex and its child
     * layouts are listed in order. A null layout fails at that cast.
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

}
