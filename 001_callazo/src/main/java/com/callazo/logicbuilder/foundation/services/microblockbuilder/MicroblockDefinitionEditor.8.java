package com.callazo.logicbuilder.foundation.services.microblockbuilder;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MetricProperty;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.editorder.PropertyEditOrderField;
import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.CommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.EditingPrivilegeCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.NameCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.ObjectIdentifierCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.PropertyPageTextCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.ShowOnPropertyPageCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonproperty.UnusedEikonCommonPropertyToAdd;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MicroblockDefinitionEditor
    implements Evaluator
{
    private boolean confirmedHasNoEditOrderProperties = false;
    private boolean confirmedHasNoMetricProperties = false;
    private boolean showsUpOnLogicPage = true;
    private boolean showsUpOnPropertyPage = true;
    private boolean showsUpInGeographicTree = false;
    private boolean isAllowedInMultiblocks = false;
    private boolean hasOwnDisplayName = false;
    private boolean hasOwnCoreProperties = false;
    private boolean isBACnet = false;
    private boolean isInProgress = false;
    private boolean writeOutPreviewImage = false;

    private ResourceDefinitionEditor resourceEditor;

    private ReorderableList<EditorEditOrderField> editOrderProperties;
    private List<EditorMetricProperty> editorMetricProperties;
    private Property logicBuilderPropertiesRoot;

    public interface AddPropertyInteraction
    {

        public Property getParentProperty(Property rootProperty);

        public String getTagName(List<String> strings);

        public void reportTagNameIsNotValid();

        /**
         * A different, contextual error reported during add.
         */
        public void reportParentPropertyMustBeUnderneathLogicBuilderProperties();
    }

    public interface AddCommonPropertyInteraction
    {
        public CommonPropertyToAdd selectCommonPropertyToAdd(List<CommonPropertyToAdd> propertyChoices);

        /**
         * Some common properties require additional user input.
         * Prompt the user for the input and return the response.
         *
         * @return The string entered. Cancel if null.
         */
        public String promptUserForInput(String prompt);

        public void reportError(String errorMessage);
    }

    public void addLogicBuilderProperty(AddPropertyInteraction interaction)
    {
        Property parentProperty = interaction.getParentProperty(logicBuilderPropertiesRoot);
        if (parentProperty == null)
            return; // cancel

        // The chosen parent must be the root or lie beneath it. This keeps user additions inside
        // the logic builder subtree.
        if (!isAncestor(logicBuilderPropertiesRoot, parentProperty))
        {
            interaction.reportParentPropertyMustBeUnderneathLogicBuilderProperties();
            return;
        }

        String tagName = getTagName(interaction);
        if (tagName == null)
            return; // cancel

        Property newProperty = new Property();
        newProperty.setName(tagName);

        parentProperty.addChild(newProperty);

        // The definition is synchronized before the change is announced, so listeners see the new
        // child.
        synchronizeDefinitionWithOurValues();
        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    /**
     * The chosen common property adds itself under the root. A false result means it was cancelled
     * or failed, and then nothing is synchronized, marked or announced.
     */
    public void addCommonLogicBuilderProperty(AddCommonPropertyInteraction interaction)
    {
        // Allow user to choose a property
        List<CommonPropertyToAdd> propertyChoices = getPropertyChoices();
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

    /**
     * Builds a fresh list each call, so each selection gets new instances in this fixed order.
     */
    private List<CommonPropertyToAdd> getPropertyChoices()
    {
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
        return isAncestor(logicBuilderPropertiesRoot, property);
    }

    /**
     * Returns true when the property is the ancestor itself, so the root counts as its own
     * descendant. It walks parent links up to the top, where a null parent means the property is
     * not in that subtree. propertyInQuestion must be non-null.
     */
    private boolean isAncestor(Property possibleAncestor, Property propertyInQuestion)
    {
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
        boolean keepAsking = true;
        List<String> context = new ArrayList<String>();
        List<EditorType> allEditorTypes = EditorType.getAllEditorTypes();
        for (EditorType editorType : allEditorTypes)
        {
            context.add(editorType.getText().toUpperCase());
        }

        // Every entry was upper-cased above, so the case-insensitive sort orders the same way as a
        // plain sort.
        Collections.sort(context, new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                return o1.compareToIgnoreCase(o2);
            }
        });
        String tagName = null;

        // Repeats until the user cancels or types an exact entry. Because contains is
        // case-sensitive, lowercase input is rejected even when it spells a listed type.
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
        Property propertyToRemove = interaction.getPropertyToRemove(logicBuilderPropertiesRoot);
        if (propertyToRemove == null)
            return;

        if (!isAncestor(logicBuilderPropertiesRoot, propertyToRemove))
        {
            interaction.reportPropertyMustBeUnderneathLogicBuilderProperties();
            return;
        }

        // The null check and the ancestor check come first, so a property reaching this line is at
        // or below the root. Choosing the root itself gives a null parent here.
        Property parent = (Property)propertyToRemove.getParent();
        // Unlike addLogicBuilderProperty, this does not synchronize the definition.
        parent.getChildren().remove(propertyToRemove);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    public interface RemovePropertyInteraction
    {
        public Property getPropertyToRemove(Property root);

        public void reportPropertyMustBeUnderneathLogicBuilderProperties();
    }

    public void addLogicBuilderPropertyAttribute(AddAttributeInteraction interaction)
    {
        // Does nothing when no root is set, because every interaction starts by choosing a
        // property under the root.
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

        // Any attribute name is accepted, and an existing value with the same name is overwritten.
        property.setAttribute(attribute, value);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    public interface EditAttributeInteraction
    {
        public Property getProperty(Property root);
        
        public String getAttribute(List<String> attributes);

        public String getAttributeValue(String currentAttributeValue);
    }

    public void editLogicBuilderPropertyAttribute(EditAttributeInteraction interaction)
    {
        if (logicBuilderPropertiesRoot == null)
            return;

        Property property = interaction.getProperty(logicBuilderPropertiesRoot);
        if (property == null)
            return;

        List<String> attributeNames = property.getAttributeNames();
        String attribute = interaction.getAttribute(attributeNames);
        if (attribute == null)
            return;

        // Guards against a name that was not in the offered list, so only existing attributes are
        // changed.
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

        List<String> attributeNames = property.getAttributeNames();
        String attribute = interaction.getAttribute(attributeNames);
        if (attribute == null)
            return;

        // Only attributes that already exist on the property can be removed.
        if (!attributeNames.contains(attribute))
            return;

        property.removeAttribute(attribute);

        setIsModified();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE);
    }

    public interface AddAttributeInteraction
    {
        public Property getProperty(Property root);

        public String getAttribute();

        public String getAttributeValue();
    }

    public interface RemoveAttributeInteraction
    {
        public Property getProperty(Property root);

        public String getAttribute(List<String> attributeNames);
    }

    private ErrorLevelInfo editOrderErrorLevel = new ErrorLevelInfo("Edit Order Properties");
    private ErrorLevelInfo editOrderPropertiesNonExistantErrorLevel = new ErrorLevelInfo("Edit Order Properties Confirmed Empty");

    private ErrorLevelInfo metricPropertiesErrorLevel = new ErrorLevelInfo("Metric Properties");
    private ErrorLevelInfo metricPropertiesNonExistantErrorLevel = new ErrorLevelInfo("Metric Properties Confirmed Empty");

    void validateEditOrder()
    {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;
        // The emptiness check is a warning both ways. An empty list that was never confirmed empty
        // warns, and so does a non-empty list whose confirmed-empty flag is still set, so the flag
        // and the contents must agree.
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

        // Duplicate flags and per-field checks are recomputed here before the loop reads isValid
        // and hasDuplicates. Reading them first would give results from the previous pass.
        resetEditOrderValidation();

        // Any single bad field makes the whole edit order FATAL. The continue skips only the
        // further checks for that field, since the level is already at its worst.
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

            if (editOrderField.isMissingCorrespondingDisplayedField())
            {
                newErrorLevel = ErrorLevel.FATAL;
            }
            
        }

        // Notifies only when either level differs from the stored one, so repeated validation with
        // no change raises no event. The reported level is the more severe of the two, so an empty
        // list that was never confirmed still reports at least WARNING when every field is valid.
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
        // All duplicate flags are cleared in a separate pass before any comparison. Otherwise a
        // flag set earlier in this pass could be wiped when its partner is reached later.
        for (EditorEditOrderField editOrderField : editOrderProperties)
        {
            editOrderField.clearDuplicateFlags();
        }

        for (EditorEditOrderField editOrderField : editOrderProperties)
        {
            editOrderField.validateThisSingly();
            // The inner loop also pairs each field with itself, so checkForDuplicates must ignore
            // identical instances. Otherwise every field would be marked as a duplicate. The cost
            // is quadratic: 20 fields make 400 comparisons.
            for (EditorEditOrderField otherEditOrderField : editOrderProperties)
            {
                editOrderField.checkForDuplicates(otherEditOrderField);
            }
        }
    }

    void validateMetricProperties()
    {
        ErrorLevel newErrorLevel = ErrorLevel.NONE;
        ErrorLevel newNonExistantErrorLevel = ErrorLevel.NONE;
        // Follows the same confirmed-empty rule as the edit order. A warning is raised when the
        // list is empty without confirmation, or non-empty while confirmed empty.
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

        // Recomputes the duplicate and single-field state before the loop reads it.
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
        for (EditorMetricProperty metricProperty : editorMetricProperties)
        {
            metricProperty.clearDuplicateFlags();
        }

        // Mirrors resetEditOrderValidation. Flags are cleared first, then every pair is compared,
        // including each property with itself.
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
        // Stops when no attribute is chosen, before the user is asked for a display name.
        String attribute = promptForAttribute(selectAttributeInteraction, "value", property);
        if (attribute == null)
            return;

        String propertyXPath = getXPath(property);

        String displayNameKey = renameInteraction.promptForNewDisplayNameKey("Select a display name:", "", resourceEditor);
        if (displayNameKey == null)
            return;

        // The field points at the property's XPath plus the chosen attribute.
        EditorEditOrderField editOrderField = new EditorEditOrderField(this, new PropertyEditOrderField(displayNameKey, new PathInstance(propertyXPath, attribute)));

        editOrderProperties.add(editOrderField);

        setIsModified();
        // Validation runs after the add and before the change is announced, so listeners see the
        // updated error level.
        validateEditOrder();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.EDIT_ORDER_DEFINITION_CHANGE);
    }

    public void moveEditOrderPropertiesUp(List<EditorEditOrderField> selectedEditOrderFields)
    {
        // An empty selection returns early, so no modification is recorded and no event is raised.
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
        // Unlike the move methods, this has no empty check. An empty selection still marks the
        // definition modified and revalidates.
        editOrderProperties.removeAll(selectedEditOrderFields);
        
        setIsModified();
        validateEditOrder();
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.EDIT_ORDER_DEFINITION_CHANGE);
    }

    public void setShowsUpOnLogicPage(boolean showsUpOnLogicPage)
    {
        // Each setter returns early when the value is unchanged, so setIsModified fires only on a
        // real change.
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
        String attribute = promptForAttribute(selectAttributeInteraction, "value", property);
        if (attribute == null)
            return;

        Path path = new PathInstance(getXPath(property), attribute);
        // The metric starts with a placeholder default string.
        MetricProperty metricProperty = new MetricProperty(path, "[no default set]");

        EditorMetricProperty editorMetricProperty = new EditorMetricProperty(this, metricProperty);
        editorMetricProperties.add(editorMetricProperty);

        // Metric changes announce the change before validation runs and do not call setIsModified,
        // unlike edit order changes.
        notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.METRIC_PROPERTY_CHANGE);

        validateMetricProperties();
    }

    public void removeMetricProperty(EditorMetricProperty selectedValue)
    {
        editorMetricProperties.remove(selectedValue);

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
}
