/*
 * Tracks one BACnet meta property: which property of a mappable BACnet object is chosen, plus the
 * row, excel and property-path fields of the meta microblock's editor. Construction runs the base
 * setup, then init, which looks up those three fields, registers the initial selection with the
 * mappable object and composes an object name from the parent and object reference names. Every
 * selection change goes through changeInternal, which notifies the mappable object of the new and
 * previous property, rewrites the property-path field and calls the UI callback. The public setter
 * also records an undo memento whose restore reverses the change and pushes the inverse.
 */
package com.callazo.logicbuilder.foundation.pmt.editors;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DecoratorDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetMappableObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Class that holds information about and keeps track of the changes for a single bacnet metaproperty
 */
public class BACnetMetaPropertiesEditor extends AbstractMetaPropertiesEditor
{
    protected BACnetMappableObject baCnetMappableObject;
    protected BACnetObjectProperty selectedProperty;
    private DecoratorDisplayedField objectName;
    private PropertyDisplayedField rowIndex;
    private PropertyDisplayedField excelIndex;
    private PropertyDisplayedField propertyPath;
    private LanguageInfo languageInfo;

    /**
     * Callback refreshed after each selection change. changeInternal calls it without a null
     * check, so it must be set before setChosenBACnetPropertyChoice or
     * setSelectedPropertyAsNextAvailable is used.
     */
    private UIInteraction interaction;

    public BACnetMetaPropertiesEditor(MicroblockWithLogicList parent, MetaMicroblockInstance metaMicroblock, Foundation foundation, ControlProgram controlProgram, DisplayedFieldEditorInfo editorInfo,
                                      UndoLord localUndoLord, BACnetMappableObject baCnetMappableObject, BACnetObjectProperty selectedProperty, LanguageInfo languageInfo)
    {
        super(parent, metaMicroblock, foundation, controlProgram, editorInfo, localUndoLord);
        this.baCnetMappableObject = baCnetMappableObject;
        this.selectedProperty = selectedProperty;
        this.languageInfo = languageInfo;

        init();
    }

    public void setUIInteraction(UIInteraction interaction)
    {
        this.interaction = interaction;
    }

    private void init()
    {
        // Each comparable-property key must map to at least one path; only the first path is used
        // for each field.
        ComparableProperties comparableProperties = ((MicroblockDefinition) metaMicroblock.getDefinition()).getComparableProperties();

        List<PathWithDisplayName> paths = comparableProperties.get(Names.ROW_ID.key());
        rowIndex = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.EXCEL_ID.key());
        excelIndex = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.PROPERTY_PATH.key());
        propertyPath = editor.getPropertyDisplayedField(paths.get(0));

        // Registers the starting selection with the mappable object, passing null as the previous
        // property.
        baCnetMappableObject.propertyChanged(selectedProperty, null);

        objectName = new DecoratorDisplayedField(languageInfo);

        String objectReferenceName = baCnetMappableObject.getReferenceName();
        Microblock parentMicroblock = parent.getMicroblock();
        String definitionName = parentMicroblock.getDefinitionName();
        // A parent whose definition name is in the ignored list contributes no prefix to the name.
        String objectRefName = isIgnored(definitionName) ? "" : parentMicroblock.getReferenceName();

        // A non-blank object reference name is appended after an underscore, e.g. parent "AHU1"
        // and object "SAT" give "AHU1_SAT". Otherwise the object-name property may supply the
        // suffix.
        if(!"".equals(objectReferenceName.trim()))
            objectRefName += "_" + objectReferenceName;
        else
            objectRefName = addObjectNameIfSpecified(objectRefName);

        objectName.setValue(objectRefName);
    }

    private boolean isIgnored(String definitionName)
    {
        // The list is rebuilt on every call and checked by exact string match.
        List<String> ignored = new ArrayList<String>();

        ignored.add("m$bspt");
        ignored.add("m$bsptcs");
        ignored.add("m$ccnsptcs");

        return ignored.contains(definitionName);
    }

    /**
     * The input comes back unchanged when the object defines no name path. Otherwise the property
     * value is read from the parent microblock for the current value set. A blank input is
     * replaced by that value as read. A non-blank input gets "_" plus the value only when the
     * value is non-blank, e.g. "AHU1" and "Fan" give "AHU1_Fan".
     */
    private String addObjectNameIfSpecified(String objectRefName)
    {
        Path objectNamePath = baCnetMappableObject.getObjectNamePath();
        if(objectNamePath != null)
        {
            String propertyValue = parent.getMicroblock().getPropertyValue(objectNamePath, valueSetIdentifier);
            if("".equals(objectRefName.trim()))
                objectRefName = propertyValue;
            else
                if(propertyValue != null && !"".equals(propertyValue.trim()))
                    objectRefName += "_" + propertyValue;
        }
        return objectRefName;
    }

    public PropertyDisplayedField getRowIndex()
    {
        return rowIndex;
    }

    public PropertyDisplayedField getExcelIndex()
    {
        return excelIndex;
    }

    public PropertyDisplayedField getPropertyPath()
    {
        return propertyPath;
    }

    /**
     * Builds a fresh meta microblock instance from the same definition for this value set, then a
     * new editor that shares parent, mappable object, selected property and undo lord. The new
     * editor's init registers the selection with the mappable object again. The UI callback is not
     * carried over.
     */
    public BACnetMetaPropertiesEditor copy()
    {
        MetaMicroblockInstance instance = (MetaMicroblockInstance) ((MetaMicroblockDefinitionInstance) metaMicroblock.getDefinition())
                .createMicroblock(valueSetIdentifier);
        return new BACnetMetaPropertiesEditor(parent, instance, foundation, controlProgram, editorInfo, localUndoLord, baCnetMappableObject, selectedProperty,
                languageInfo);
    }

    public Path getBACnetObjectNetworkVisiblePath()
    {
        return baCnetMappableObject.getNetworkVisiblePath();
    }

    public Path getPropertyUnitsPath()
    {
        return selectedProperty.getUnitsPath();
    }

    public Path getPropertyDefaultValuePath()
    {
        return selectedProperty.getDefaultValuePath();
    }

    public boolean isSelectedPropertyReadOnly(Microblock microblock)
    {
        return selectedProperty.getReadOnly().isReadOnly(microblock, valueSetIdentifier);
    }

    /**
     * Does nothing when both old and new are null or the new choice equals the current one.
     * Otherwise it applies the change and records a memento holding the new and previous
     * properties, so undo can swap them back.
     */
    public void setChosenBACnetPropertyChoice(@Nullable BACnetObjectProperty baCnetPropertyChoice)
    {
        if(baCnetPropertyChoice == null && selectedProperty == null)
            return;

        if(selectedProperty != null && selectedProperty.equals(baCnetPropertyChoice))
            return;

        BACnetObjectProperty previousProperty = changeInternal(baCnetPropertyChoice);

        localUndoLord.add(new BACnetPropertyChangedMemento(baCnetPropertyChoice, previousProperty));
    }

    /**
     * Picks the first available property, if there is one, and records no undo entry.
     */
    public void setSelectedPropertyAsNextAvailable()
    {
        List<BACnetObjectProperty> availableProperties = baCnetMappableObject.getAvailableProperties();

        if(availableProperties.size() > 0)
            changeInternal(availableProperties.get(0));
    }

    /**
     * The mappable object is told of the change before selectedProperty is overwritten, because
     * the old value is passed as the previous property. The previous property is returned for the
     * caller's memento.
     */
    private BACnetObjectProperty changeInternal(BACnetObjectProperty baCnetPropertyChoice)
    {
        baCnetMappableObject.propertyChanged(baCnetPropertyChoice, selectedProperty);

        BACnetObjectProperty previousProperty = selectedProperty;
        selectedProperty = baCnetPropertyChoice;
        updateMetaProperty();
        interaction.update();
        return previousProperty;
    }

    /**
     * Writes the selected property's path string into the property-path field, or an empty string
     * when nothing is selected. The write is skipped when that field was not found.
     */
    public void updateMetaProperty()
    {
        String path = "";
        if(selectedProperty != null)
            path = selectedProperty.getPropertyPath().getPath();

        if(propertyPath != null)
            propertyPath.setValue(path);
    }

    public BACnetObjectProperty getSelectedProperty()
    {
        return selectedProperty;
    }

    /**
     * When discarding, the mappable object is told the selected property is released: null is
     * passed as the new property and the current one as previous.
     */
    @Override
    public void save(boolean shouldSave)
    {
        super.save(shouldSave);
        if(!shouldSave)
            baCnetMappableObject.propertyChanged(null, selectedProperty);
    }

    public List<BACnetObjectProperty> getAvailableProperties()
    {
        return baCnetMappableObject.getAvailableProperties();
    }

    public boolean hasMultipleMappableProperties()
    {
        return baCnetMappableObject.hasMultipleMappableProperties();
    }

    /**
     * This getter and the others that read selectedProperty require a selection.
     */
    public boolean isPropertyDefault()
    {
        return selectedProperty.isDefault();
    }

    public int getObjectIndex()
    {
        return baCnetMappableObject.getObjectIndex();
    }

    public String getPropertyDisplayNameKey()
    {
        return selectedProperty.getDisplayNameKey();
    }

    public Path getSelectedPropertyPath()
    {
        return selectedProperty.getPropertyPath();
    }

    public Path getObjectInstancePath()
    {
        return baCnetMappableObject.getObjectInstancePath();
    }

    public DecoratorDisplayedField getObjectReferenceName()
    {
        return objectName;
    }

    public String getObjectTypeAsString()
    {
        return baCnetMappableObject.getType().getTypeAsString();
    }

    /**
     * True only when a property is selected and its localized display name, the object type string
     * and the current object-name field value all equal the given arguments. Any exception during
     * the comparison yields false. The parameter objectName shadows the field, hence
     * this.objectName.
     */
    public boolean isBACnetProperty(String objectType, String objectName, String propertyName, LanguageInfo languageInfo)
    {
        boolean isProperty = false;
        if(selectedProperty != null)
        {
            try
            {
                isProperty = languageInfo.getText(selectedProperty.getDisplayNameKey()).equals(propertyName) &&
                             baCnetMappableObject.getType().getTypeAsString().equals(objectType) &&
                             this.objectName.getValue().equals(objectName);
            }
            catch(Exception ignore) // returns default value (false)
            {
            }
        }
        return isProperty;
    }

    /**
     * Takes the last node reference name of the selected property's path and swaps underscores for
     * hyphens, e.g. "present_value" becomes "present-value".
     */
    public String getSelectedPropertyAsString()
    {
        String s = PathInstance.getLastNodeReferenceName(getSelectedPropertyPath());
        return s.replace('_', '-');
    }

    /**
     * Lets the UI refresh after the selection changes.
     */
    public interface UIInteraction
    {
        void update();
    }

    /**
     * Undo record for one selection change; as an inner class it updates this editor's selection
     * and mappable object directly.
     */
    private class BACnetPropertyChangedMemento implements Memento
    {
        private BACnetObjectProperty newProperty;
        private BACnetObjectProperty previousProperty;

        private BACnetPropertyChangedMemento(BACnetObjectProperty newProperty, BACnetObjectProperty previousProperty)
        {
            this.newProperty = newProperty;
            this.previousProperty = previousProperty;
        }

        @Override
        public void restore(UndoList undoList, Modifiable modifiable)
        {
            // Reverses the change: the previous property becomes selected again and the newer one
            // is released in the mappable object.
            baCnetMappableObject.propertyChanged(previousProperty, newProperty);
            selectedProperty = previousProperty;
            updateMetaProperty();

            // interaction might not be set
            if(interaction != null)
                interaction.update();

            // Pushes the inverse memento so the reverted change can itself be reverted.
            undoList.add(new BACnetPropertyChangedMemento(previousProperty, newProperty));
        }

        @Override
        public String getDescription(LanguageInfo languageInfo)
        {
            String previous = "";

            if(previousProperty != null)
                previous = languageInfo.getText(previousProperty.getDisplayNameKey());

            String next = "";

            if(newProperty != null)
                next = languageInfo.getText(newProperty.getDisplayNameKey());

            return languageInfo.getText("Changed_Bacnet_Property_from_0_to_1", new Object[]{previous, next});
        }
    }

    /**
     * Comparable-property keys used to find the meta microblock's fields. keys() returns them in
     * declaration order: excel_id, row_id, object-id, property_path.
     */
    public enum Names
    {
        EXCEL_ID("excel_id"), ROW_ID("row_id"), OBJECT_ID("object-id"), PROPERTY_PATH("property_path");
        String name;

        Names(String name)
        {
            this.name = name;
        }

        public String key()
        {
            return name;
        }

        public static List<String> keys()
        {
            List<String> values = new ArrayList<String>();
            for(Names name : values())
                values.add(name.key());
            return values;
        }
    }

}
