package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.green.common.foundation.ListReorderer;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MicroblockDefinitionEditor implements Evaluator {
    private LanguageInfo languageInfo;

    private boolean confirmedHasNoPathTranslations = false;

    private ReorderableList<EditorVisibleProperty> editorVisibleProperties;
    private ReorderableList<EditorCompiledProperty> editorCompiledProperties;
    private ReorderableList<EditorPathTranslationProperty> editorPathTranslationProperties;
    private ReorderableList<EditorPropertyAssociation> editorPropertyAssociations;
    private ReorderableList<EditorEditOrderField> editOrderProperties;
    private ReorderableList<EditedComparableProperty> editorComparableProperties;
    private ReorderableList<EditorBACnetObject> editorBACnetObjects;
    private List<EditorMetricProperty> editorMetricProperties;
    private List<EditorWellKnownProperty> editorWellKnownProperties = new ArrayList<EditorWellKnownProperty>();

    private Property defaultProperties;
    private List<String> availableComparablePropertyKeys = null;

    ///interface for obtaining the user's response to adding a visible property
    public interface AddVisiblePropertyInteraction extends SelectAttributeInteraction {
        ///Returns the EditorType for the visible property.
        EditorType promptForEditorType();
    }

    ///Add a visible property
    ///@param interaction used to get data from the user
    ///@param property the underlying property
    ///@return the newly created visible property, the existing visible property if one with the same attribute already exists, or null if the user opts not to add the property.
    public EditorVisibleProperty addVisibleProperty(AddVisiblePropertyInteraction interaction, ImmutableProperty property) {
        String attribute = promptForAttribute(interaction, "value", property);

        if (attribute == null)
            return null;
        EditorVisibleProperty visibleProperty = getVisibleProperty(property);
        // Returns the existing entry only if the first visible property for this property already
        // uses the chosen attribute. A different attribute falls through and adds a second visible
        // property for the same underlying property.
        if (visibleProperty != null && visibleProperty.attribute.equals(attribute))
            return visibleProperty;

        EditorType editorType;

        // The "value" attribute takes its editor type from the property name, and any other
        // attribute asks the user. A null from either path cancels the add without changing
        // anything.
        if (attribute.equals("value"))
            editorType = EditorType.getEditorType(property.getName());
        else
            editorType = interaction.promptForEditorType();
        
        if (editorType == null)
            return null;

        visibleProperty = new EditorVisibleProperty(this, property, attribute, editorType, null, null);
        // The steps run in this order: record the change, mark modified, revalidate, then notify.
        // Listeners therefore see the list already validated.
        editorVisibleProperties.add(visibleProperty);
        setIsModified();
        validateVisibleProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
        
        return visibleProperty;
    }

    ///@return a new List of visible properties
    public List<EditorVisibleProperty> getVisibleProperties() {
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
        // Entries are matched on the path string only, using the "value" attribute path of the
        // property. Attributes are ignored.
        Path path = getXPath(immutableProperty, "value");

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
        // Entries are matched on the path string only, the same way as for edit order.
        Path path = getXPath(immutableProperty, "value");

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
        for (EditorWellKnownProperty editorWellKnownProperty : editorWellKnownProperties) {
            // Membership is decided by contains on the well-known property's own entries.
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
        for (EditorWellKnownProperty editorWellKnownProperty : editorWellKnownProperties) {
            // Identity comparison is used, so each constant is expected to be a single shared
            // instance.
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
        String xPath = getXPath(property);
        Path path = new PathInstance(xPath, "value");
        // Does nothing if the path is already in the well-known property. The fixed attribute is
        // passed through an interaction that always returns it, so the user is never prompted.
        if (hasWellKnownProperty(constant, path) == false) {
            // Assumes an entry for the constant already exists; getWellKnownProperty returns null
            // otherwise.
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
        editorBACnetObjects.remove(editorBACnetObject);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROTOCOL_PROPERTY_CHANGE);
    }

    ///@return the list of all protocol mappable properties 
    public List<EditorBACnetObject> getProtocolMappableProperties() {
        // Returns the live list, not a copy, so callers that change it skip setIsModified and
        // change notification.
        return editorBACnetObjects;
    }

    ///Edit the editor protocol mappable property
    ///Edit the value of an EditorBACnetObject
    ///@param objectNameKey the object name key
    ///@param  type the object type
    ///@param  objectIndex the object index
    public void editEditorBACnetObject(EditorBACnetObject editorBACnetObject, String objectNameKey, BACnetObjectType type, int objectIndex) {
        // Every entry equal to the given one is updated in place. The BACnet object is changed
        // directly rather than replaced.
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
        for (EditorBACnetObject editorBACnetObject : editorBACnetObjects) {
            BACnetObject baCnetObject = editorBACnetObject.getBacnetObject();
            // A match needs the reference name, the type and the index all to agree. The first
            // match wins.
            if (baCnetObject.getReferenceName().equals(objectNameKey) && baCnetObject.getType().equals(type) && baCnetObject.getObjectIndex() ==(objectIndex))
                return editorBACnetObject;
        }
        return null; // the BACnet object does not exist
    }

    ///@param baCnetObject the BACnetObject
    ///@param soughtPath the carrent Path
    ///@return true if the specified BACnet object property already exists, else false
    public boolean hasEditorBACnetObjectProperty(BACnetObject baCnetObject, Path soughtPath) {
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
    public List<EditedComparableProperty> getComparableProperties() { return new ReorderableList<EditedComparableProperty>(editorComparableProperties); } ///return a new list

    /// @param name the editedComparableProperty name  
    /// @return the comparable property with the specified name, or null if there is none
    public EditedComparableProperty getComparableProperties(String name) {
        for (EditedComparableProperty editorComparableProperties : editorComparableProperties) {
            // A null name never matches, so this returns null. Entries are matched by their
            // toString text, not by their name.
            if(name != null && name.equals(editorComparableProperties.toString()))
                return editorComparableProperties;
        }
        return null;
    }

    ///@param name the editedComparableProperty name
    ///@param soughtPath the carrent Path
    ///@return true if the specified comparable property already exists, else false
    public boolean hasComparableProperty(String name, Path soughtPath) {
        for (EditedComparableProperty editorMappableProperty : editorComparableProperties) {
            // The name is compared with toString, the same as in the name lookup.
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
        editorComparableProperties.remove(comparableProperty);
        // The key list is only kept once it has been filled in, and stays null until then. A
        // removed property's name goes back into it without duplicates, so it can be chosen again.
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

        // Returns the live list, not a copy.
        return editorPropertyAssociations;
    }    

    ///@param soughtProperty the constant for the well known property.
    ///@param soughtPath the specified path to be searched for.
    ///@return true if the well known poperty contains the given path
    public boolean hasWellKnownProperty(WellKnownProperty soughtProperty, Path soughtPath) {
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
        // Removing an entry that is not present still marks the definition modified, revalidates
        // and notifies.
        editorVisibleProperties.remove(visibleProperty);
        setIsModified();
        validateVisibleProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
    }

    //Get the first visible property for the specified property.
    private EditorVisibleProperty getVisibleProperty(ImmutableProperty property) {
        EditorVisibleProperty result = null;
        Iterator<EditorVisibleProperty> iterator = editorVisibleProperties.iterator();
        // The loop stops on the first match because the result stays non-null. Any later visible
        // properties for the same property are never returned here.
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
        // A new association starts with an empty trigger value and the "value" attribute. The
        // third flag here is true, while an edit passes false.
        PropertyAssociationInteraction.EditInfo editInfo = new PropertyAssociationInteraction.EditInfo("", "value", true, false);
        if (interaction.promptForValues(editInfo, property.getAttributeNames()) == false)
            return null;

        String attribute = editInfo.attribute;
        // A null attribute from the dialog falls back to "value". All the association and
        // path-translation dialogs use this same default.
        if (attribute == null)
            attribute = "value";
        String value = editInfo.getValue();
        String path = getXPath(property);

        EditorPropertyAssociation editorPropertyAssociation = new EditorPropertyAssociation(this, property, path, attribute, value);
        editorPropertyAssociations.add(editorPropertyAssociation);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_ASSOCIATION_CHANGE);
        // Here validation runs after notification, the reverse of the order used for visible
        // properties.
        validatePropertyAssociations();
        return editorPropertyAssociation;
    }

    ///@param interaction the iteraction option to edit a property association
    ///@param editorPropertyAssociation an EditorPropertyAssociation
    public void editPropertyAssociation(PropertyAssociationInteraction interaction, EditorPropertyAssociation editorPropertyAssociation) {

        ImmutableProperty property = editorPropertyAssociation.getProperty();
        // An association with no property still opens the dialog, with an empty attribute list.
        // Passing a null property to getXPath after that is not guarded here.
        List attributes = property == null ? new ArrayList<String>() : property.getAttributeNames();
        PropertyAssociationInteraction.EditInfo editInfo = new PropertyAssociationInteraction.EditInfo(editorPropertyAssociation.getTriggerValue(), editorPropertyAssociation.getAttribute(), false, false);
        if (interaction.promptForValues(editInfo, attributes) == false)
            return;

        String attribute = editInfo.attribute;
        if (attribute == null)
            attribute = "value";
        String value = editInfo.getValue();
        String path = getXPath(property);

        // Saving an edit always resets the association type to Basic.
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
        // A link dialog passes true as the final flag, unlike the top-level association dialogs.
        // The enable-field choice from the dialog is stored on the link.
        PropertyAssociationInteraction.EditInfo editInfo = new PropertyAssociationInteraction.EditInfo("", "value", true, true);
        if (interaction.promptForValues(editInfo, property.getAttributeNames()) == false)
            return;

        String attribute = editInfo.attribute;
        if (attribute == null)
            attribute = "value";
        String value = editInfo.getValue();
        String path = getXPath(property);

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
        GQLExpressionInteraction.Values values = new GQLExpressionInteraction.Values("value", "");

        if (expressionInteraction.promptForValues(property.getAttributeNames(), values) == false) {
            return null;
        }

        String attribute = values.attribute;
        if (attribute == null)
            attribute = "value";
        // If the property and attribute already have a path translation, that entry is returned
        // unchanged and the newly entered expression is thrown away.
        EditorPathTranslationProperty pathTranslationProperty = getPathTranslationProperty(property, attribute);

        if (pathTranslationProperty != null) {
            return pathTranslationProperty;
        }
        
        String xPath = getXPath(property);
        // The GQLProperty is used only to pass the expression through its getter into the new
        // entry.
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
        Collections.sort( editorPathTranslationProperties, new Comparator(){
                public int compare(Object o1, Object o2) {
                    EditorPathTranslationProperty pathTranslation1 = (EditorPathTranslationProperty) o1;
                    EditorPathTranslationProperty pathTranslation2 = (EditorPathTranslationProperty) o2;

                    String gqlKey1 = pathTranslation1.getGqlExpression();
                    String gqlKey2 = pathTranslation2.getGqlExpression();

                    String gql1 = languageInfo.getText(gqlKey1);
                    String gql2 = languageInfo.getText(gqlKey2);

                    // Sorts by the localized text each expression key resolves to, not by the key
                    // itself. An entry whose text is null sorts after every entry with text. When
                    // both are null the result is 1 in either order, so the order among such
                    // entries is not stable.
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
        Path path = pathTranslationProperty.getPath();
        // The property is looked up again from the default properties by path, to get its
        // attribute names. If the path no longer resolves, the edit is skipped without any prompt.
        Hierarchy property = ExpressionParser.evaluateToHierarchy(defaultProperties, path.getPath(), false);

        if (property == null) {
            return;
        }

        GQLExpressionInteraction.Values values = new GQLExpressionInteraction.Values(pathTranslationProperty.getAttribute(), pathTranslationProperty.getGqlExpression());

        if (expressionInteraction.promptForValues(property.getAttributeNames(), values) == false)
            return;

        pathTranslationProperty.setGqlExpression(values.gqlExpression);
        // Unlike add, a null attribute from the dialog is stored as is, with no fallback to
        // "value".
        pathTranslationProperty.setAttribute(values.attribute);
        setIsModified();
        validatePathTranslationProperties();
        // This sends a visible-property structure change, not a path-translation change.
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.VISIBLE_PROPERTY_STRUCTURE_CHANGE);
    }

    //Get a property in the list of path translation properties if one already exists for the specified property and attribute.
    private EditorPathTranslationProperty getPathTranslationProperty(ImmutableProperty property, String attribute) {
        String xPath = getXPath(property);
        for (EditorPathTranslationProperty editorPathTranslationProperty : editorPathTranslationProperties) {
            Path path = editorPathTranslationProperty.getPath();
            // An entry matches only when both the xpath and the attribute are equal.
            if (xPath.equals(path.getPath()) && attribute.equals(path.getAttribute()))
                return editorPathTranslationProperty;
        }
        return null;

    }

    ///Remove a path translation property
    ///@param pathTranslationProperty an EditorPathTranslationProperty to delete
     public void removePathTranslationProperty(EditorPathTranslationProperty pathTranslationProperty) {
        editorPathTranslationProperties.remove(pathTranslationProperty);
        // Emptying the list by a removal counts as confirming there are no path translations. Any
        // removal that leaves entries clears the flag again.
        confirmedHasNoPathTranslations = editorPathTranslationProperties.isEmpty();
        setIsModified();
        validatePathTranslationProperties();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);
    }

    ///Move the selected path translation properties down.
    ///@return the indices of the moved properties after the move.
    public int[] movePathTranslationsPropertiesDown(List<Object> selectedIndices) {
        // The new positions are read after the move, so the indices returned point at where the
        // selection now sits.
        editorPathTranslationProperties.moveDown(selectedIndices);
        int[] indices = ListReorderer.getIndices(editorPathTranslationProperties, selectedIndices);
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PATH_TRANSLATION_PROPERTY_CHANGE);
        return indices;
    }

}
