package com.callazo.logicbuilder.foundation.services.microblockbuilder;
import com.callazo.green.common.foundation.ListReorderer;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionReader;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.VisibleProperty;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.properties.ExtendedPath;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.CommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.shape.ComplexLayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MicroblockDefinitionEditor  implements Evaluator
{
    private MicroblockDefinition definition;
    private Librarian librarian;
    private MicroblockDefinitionDisplayedFieldEditor microblockDefinitionDisplayedFieldEditor;//call getMicroblockDefinitionDisplayedFieldEditor instead - it can be reset by importing
    private MicroblockShapeDefinitionEditor microblockShapeDefinitionEditor;//call getMicroblockShapeDefinitionEditor instead - it is reset by importing and by layout changes

    private boolean isModified = false;//means that the underlying definition has been modified, i.e. 'Save' should be enabled
    private boolean confirmedHasNoCompiledProperties = false;//the user has explicitly confirmed having no compiled properties
    private boolean confirmedHasNoUserVisibleProperties = false;//the user has explicitly confirmed having no visible properties
    private boolean confirmedHasNoEditOrderProperties = false;//the user has explicitly confirmed having no edit order attributes
    private boolean confirmedHasNoPathTranslations = false;//a list of EditorPathTranslationProperty can have elements (whether validated or not) and still the confirm no path translation can be true.
    private boolean confirmedHasNoMetricProperties = false;
    private MicroblockCategory category = MicroblockCategory.Unknown;

    private ReorderableList<EditorVisibleProperty> editorVisibleProperties;
    private ReorderableList<EditorCompiledProperty> editorCompiledProperties;
    private ReorderableList<EditorPathTranslationProperty> editorPathTranslationProperties;
    private ReorderableList<EditorEditOrderField> editOrderProperties;
    private ReorderableList<EditorBACnetObject> editorBACnetObjects;//code depends on the fact that this is a ReorderableList
    private List<EditorMetricProperty> editorMetricProperties;

    private String definitionName;
    private boolean hasEikonEquivalent;
    private List<LayoutDefinition> simpleLayoutDefinitions;

	private Property defaultProperties;//this is the in-memory representation of the properties of the definition

    private Microblock sampleMicroblock;//this is used for the GUI
    private ValueSetIdentifier currentValueSetIdentifier;//same as above

    /**
     * Builds fresh BACnetObjects in the current editor order. Every property path, default-value
     * path and units path is rewritten through updateGQLExpression. The object name path is kept
     * as is.
     */
    private List<BACnetObject> createProtocolMappableProperties() {
        List<BACnetObject> mappedProperties = new ArrayList<BACnetObject>();
        for (EditorBACnetObject editorBACnetObject : editorBACnetObjects) {
            BACnetObject original = editorBACnetObject.getBacnetObject();//the original is not changed; a new object is built from it
            List<BACnetObjectProperty> newProperties = new ArrayList<BACnetObjectProperty>();
            for (BACnetObjectProperty originalProperty : original.getBaCnetObjectProperties()) {
                ExtendedPath newPropertyPath = updateGQLExpression(originalProperty.getPropertyPath());
                BACnetObjectProperty newProperty = new BACnetObjectProperty(newPropertyPath, originalProperty.isDefault(), originalProperty.getReadOnly());

                // Default-value and units paths are optional, so they are rewritten only when
                // present. The network-visible and object-instance paths below are passed without
                // a null check.
                if (originalProperty.getDefaultValuePath() != null) {
                    newProperty.setDefaultValuePath(updateGQLExpression(originalProperty.getDefaultValuePath()));
                }
                
                if (originalProperty.getUnitsPath() != null) {
                    newProperty.setUnitsPath(updateGQLExpression(originalProperty.getUnitsPath()));
                }

                newProperties.add(newProperty);
            }

            BACnetObject baCnetObject = new BACnetObject(original.getReferenceName(), original.getObjectNamePath(), original.getType(), original.getObjectIndex(), newProperties);
            baCnetObject.setNetworkVisiblePath(updateGQLExpression(original.getNetworkVisiblePath()));

            baCnetObject.setObjectInstancePath(updateGQLExpression(original.getObjectInstancePath()));
            mappedProperties.add(baCnetObject);
        }
        return mappedProperties;
    }

    /**
     * Builds a new ExtendedPath carrying the resolved GQL expression of the property the path
     * points at. When the path names no known property, the original path is returned unchanged.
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
     * Returns null when there are no layouts and the single layout itself when there is one. Two
     * or more layouts are wrapped in a ComplexLayoutDefinition, in list order.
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

    /**
     * Each setter returns early when the value is unchanged, so setting the same value neither
     * marks the editor modified nor triggers validation.
     */
    public void setCategory(MicroblockCategory category) {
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
     * The flag is stored and the editor marked modified before validating, so validation sees the
     * new confirmation.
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
     * The "confirm none" option is offered only while the list is empty, or once it has already
     * been confirmed so the user can clear it again. The other ...OptionAvailable methods follow
     * the same rule.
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
        // Unlike the other confirmations, this one also notifies a path translation change before
        // validating, because the confirmation can be true while translations still exist.
        this.confirmedHasNoPathTranslations=confirmedHasNoPathTranslations;
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);
        validatePathTranslationProperties();
    }


    /**
     * The service is notified only when the flag actually changes from false to true. Repeated
     * edits therefore produce a single notification, and clearModified mirrors this.
     */
    public void setIsModified() {
        if(isModified) {
            return;
        }
        isModified=true;
        //let the service know that the modified flag changed
        MicroblockDefinitionEditorService.notifyModifiedFlagChanged(this);
    }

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
     * Always throws, so any call to it fails at runtime.
     */
    private MicroblockDefinition getDefinition() {
        throw new RuntimeException("This function should never be used and should always be private!");
    }

    public ImmutableProperty getDefaultProperties() {
        return defaultProperties;
    }

    public interface ImportInteraction{

        public ImportInteraction.Answer whichTypeOfImport(String expectedReferenceName);
        public void xmlDefinitionFileNotFound(File expectedLocationOfFile);
        public void mustHaveAValidDefinitionNameForCBSImport();
        public void definitionNotFound(String definitionName, File sourceFile);
        public File promptForSingleDefinitionFile();
        public void errorEncountered(String e);
        
        public enum Answer{
            Cancel,
            CBS,
            SingleDefinition,
            NoImport
        }
    }

    public interface AddPropertyInteraction{
        /**
         * @return the parent property under which the new property is added
         */
        public Property getParentProperty(Property defaultValue);
        public String getTagName(List<String> suggestedTagNames);//this is the name of the new property
        public void reportTagNameIsNotValid();
        public void reportParentPropertyMustBeUnderneathLogicBuilderProperties();
    }

    public interface AddCommonPropertyInteraction{
        public CommonPropertyToAdd selectCommonPropertyToAdd(List<CommonPropertyToAdd> availablePropertyChoices);
        public String promptUserForInput(String prompt);
        public void reportError(String error);
    }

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

    private interface DisplayedFieldProcessor{
        public void process(Path path, String attribute);
    }

    public interface ConditionalReceptaclesCompilerPropertiesInteraction {
        public void reportMessage(String string);
    }

    public boolean importProperties(ImportInteraction interaction){
        ImportInteraction.Answer type = interaction.whichTypeOfImport(definition.getDefinitionName());
        // Returns true for NoImport and for a completed import. Returns false for Cancel, for any
        // failure, and for an unexpected answer.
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

    private boolean importPropertiesFromSingleDefinitionFile(ImportInteraction interaction){
        File file = interaction.promptForSingleDefinitionFile();
        // A null file means the user cancelled the prompt, and the import returns false.
        if(file==null){
            return false;
        }
        // Any exception from parsing or importing is reported through the interaction and returns
        // false. An exception thrown by importPropertiesInternal part way through can leave the
        // properties partly changed.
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
        // A CBS import looks the definition up by name, so a null or empty name is rejected before
        // any file is touched.
        if(definitionName==null || "".equals(definitionName)){
            interaction.mustHaveAValidDefinitionNameForCBSImport();
            return false;
        }

        File cbsFile = new File(Foundation.XML_FILES_DIRECTORY, "cbs.xml");//default CBS
        if(!cbsFile.exists()){
            interaction.xmlDefinitionFileNotFound(cbsFile);
            return false;
        }

        Element definitionElement = getDefinitionElementFromCBS(definitionName, cbsFile);
        // mcbs.xml is searched only when cbs.xml exists but holds no matching BLKD. If neither
        // file holds a match, the error names cbsFile.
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

    private static Element getDefinitionElementFromCBS(String definitionName, File cbsFile){
        try {
            Element definitionElement = null;
            SAXBuilder builder = new SAXBuilder();
            Document document = builder.build(cbsFile);
            Element root = document.getRootElement();
            List blkds = root.getChildren("BLKD");
            // The loop stops at the first BLKD whose reference-name matches definitionName,
            // ignoring case. A match found later in the file is never seen.
            for(Iterator iterator=blkds.iterator(); iterator.hasNext() && definitionElement==null;){
                definitionElement = (Element)iterator.next();
                String referenceName = definitionElement.getAttributeValue("reference-name");
                // equalsIgnoreCase returns false for a missing attribute, so a BLKD with no
                // reference-name is skipped rather than failing.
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
        MicroblockDefinitionReader reader = new MicroblockDefinitionReader(librarian.getChoiceLord(), librarian.getDisplayedFieldRuleReaderWriterLord(), librarian.getImageLord());
        Property coreProperties = reader.convertDomToProperties(rootElement);
        // Imported core properties go under a single DIR element whose reference-name is core.
        // That element is created on first import and reused afterwards, so repeated imports add
        // more children under the same DIR.
        Property corePropertiesRoot = (Property)defaultProperties.getChild("DIR", "reference-name", "core");
        if(corePropertiesRoot==null){
            corePropertiesRoot = new Property();
            corePropertiesRoot.setName("DIR");
            corePropertiesRoot.setAttribute("reference-name", "core");
            defaultProperties.addChild(corePropertiesRoot);
        }
        corePropertiesRoot.addChild(coreProperties);

        // Order matters here. The property tree is rebuilt first, then the definition is
        // synchronized, and only then are the shape and displayed-field editors recreated from it,
        // so they see the imported data.
        initializeLogicBuilderPropertiesRoot();
        synchronizeDefinitionWithOurValues();

        microblockShapeDefinitionEditor = new MicroblockShapeDefinitionEditor(this);
        updateDisplayedFieldEditor();//the editors are reset after an import
        // Validation, notification and the modified flag follow editor recreation, so listeners
        // refresh against the new editors.
        forceValidation();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
        setIsModified();
    }

    /**
     * The graphics context is translated by the sample microblock's location and is not restored
     * afterwards. Callers that go on drawing must undo the translation themselves.
     */
    public void paintShape(Graphics2D graphics){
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

    /**
     * The definition is synchronized before notifying, so the shape editor refreshes against the
     * replaced layout. This method does not set the modified flag.
     */
    void replaceShapeDefinition(SimpleLayoutDefinition oldShapeDefinition, SimpleLayoutDefinition newShapeDefinition){
        int index = simpleLayoutDefinitions.indexOf(oldShapeDefinition);
        if(index==-1){
            return;
        }

        // Inserting the new definition at the old index and then removing index+1 swaps it in
        // place, so it keeps the same position in the list. If the old definition is not in the
        // list, nothing changes.
        simpleLayoutDefinitions.add(index, newShapeDefinition);
        simpleLayoutDefinitions.remove(index+1);

        synchronizeDefinitionWithOurValues();//so that the following notification causes the right thing to happen

        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.SHAPE_STRUCTURE_CHANGE);//tell the shape definition editor to refresh itself
    }

    public void forceDisplayedFieldEditorsToUpdateAllViews() {
        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, MicroblockDefinitionEditorService.PROPERTY_EDITOR_CHANGE);//tell the displayed fields definition editor to refresh itself
    }

    void notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.ChangeType changeType) {
        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, changeType);
    }

    /**
     * A layout can be removed only if it is present and is not the last one, so at least one
     * layout always remains. removeLayoutDefinition applies the same rules.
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
        if(!simpleLayoutDefinitions.contains(layoutDefinitionToRemove)){
            return false;
        }
        if(simpleLayoutDefinitions.size()==1){
            return false;
        }
        simpleLayoutDefinitions.remove(layoutDefinitionToRemove);
        // The shape editor is rebuilt from the synchronized definition. The old editor still
        // refers to the removed layout.
        synchronizeDefinitionWithOurValues();//so that I can create a new shape definition editor
        microblockShapeDefinitionEditor = new MicroblockShapeDefinitionEditor(this);//rebuilt for the remaining layout definitions
        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, MicroblockDefinitionEditorService.SHAPE_STRUCTURE_CHANGE);//tell the shape definition editor to refresh itself
        setIsModified();
        return true;
    }

    void addLayout() {
        // When there are no layouts, a default SimpleLayoutDefinition is added instead of a copy.
        if(simpleLayoutDefinitions.size()==0){
            simpleLayoutDefinitions.add(new SimpleLayoutDefinition());
        }else{
            // A new layout copies the shape, size and colour of the first layout, offset by 8 in x
            // and y. For example, offsets (10, 20) become (18, 28). It starts with empty
            // receptacle lists.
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

            newDefinition.setReceptacleDefinitions(new ArrayList<>(),new ArrayList<>());

            simpleLayoutDefinitions.add(newDefinition);
        }

        synchronizeDefinitionWithOurValues();//so that the following notification causes the right thing to happen

        microblockShapeDefinitionEditor = new MicroblockShapeDefinitionEditor(this);

        MicroblockDefinitionEditorService.notifyMicroblockDefinitionChanged(definition, MicroblockDefinitionEditorService.SHAPE_STRUCTURE_CHANGE);//tell the shape definition editor to refresh itself
        setIsModified();
    }

    public int[] moveProtocolMappablePropertiesUp(List list) {
        editorBACnetObjects.moveUp(list);
        // The indices are read after the move, so they give the new positions of the moved items
        // for restoring the selection. The reordering relies on editorBACnetObjects being a
        // ReorderableList.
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
}
