/*
 * Cancelable properties editor that loads a basic filter's settings into form fields and writes
 * them back on save. On construction it walks every device and its objects and collects the
 * distinct device IDs, vendors, models, descriptions and object types, and whether anything is
 * invisible. Those collections become the options the fields offer. For models and vendors an
 * empty filter list shows as all options checked, and leaving all checked stores an empty list
 * again. Object types follow that rule only when the filter says empty means show all. Subclasses
 * add their own fields and extend saveSettings.
 */
package com.callazo.thirdparty.foundation.filters.editor;

import com.callazo.green.toolscommon.properties.foundation.AbstractCancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.thirdparty.foundation.DiscoveredDevice;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.DiscoveredObjectsEditor;
import com.callazo.thirdparty.foundation.filters.BasicFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BasicFilterEditor<B extends BasicFilter> extends AbstractCancelablePropertiesEditor {
    /**
     * Protected so that subclasses can write their own settings into the same filter in their
     * saveSettings.
     */
    protected B basicFilter;
    private DiscoveredObjectsEditor discoveredObjectsEditor;

    private boolean hasInvisibleItems;
    public boolean hasGroupedObjects;

    /**
     * Filled once in the constructor before any field is built, and handed to the fields as their
     * available options.
     */
    private List<String> usedDeviceIDs = new ArrayList<String>();
    private List<String> usedDescriptions = new ArrayList<String>();
    private List<BACnetObjectType> usedObjectTypes = new ArrayList<BACnetObjectType>();
    private List<String> usedVendors = new ArrayList<String>();
    private List<String> usedModels = new ArrayList<String>();

    private BasicBooleanEditorField showHiddenObjects;
    private DeviceIDEditorField deviceIDEditorField;
    private StringOptionsEditorField modelsEditorField;
    private ObjectTypesEditorField objectTypesEditorField;
    private StringOptionsEditorField vendorsEditorField;

    public BasicFilterEditor(B basicFilter, DiscoveredObjectsEditor discoveredObjectsEditor){
        super(true);

        this.basicFilter = basicFilter;
        this.discoveredObjectsEditor = discoveredObjectsEditor;

        // The used-value lists must be filled before the fields below are built from them.
        initializeImmutableSettings();
        initializeUserMutableSettings();

        showHiddenObjects = new BasicBooleanEditorField(true);
        showHiddenObjects.initialize(basicFilter.isShowHidden(), this);

        deviceIDEditorField = new DeviceIDEditorField(true, usedDeviceIDs);
        deviceIDEditorField.initializeFromInternalValue(basicFilter.getShowOnlyDeviceID(), this);

        // An empty model list shows every known model as checked. For example, a filter with
        // models [] and devices with models A and B shows both A and B checked.
        List<String> enabledModels = basicFilter.getShowOnlyModels();
        if (enabledModels.isEmpty()){
            enabledModels = usedModels;
        }
        modelsEditorField = new StringOptionsEditorField(true);
        modelsEditorField.initialize(enabledModels, usedModels, this);

        List<BACnetObjectType> enabledObjectTypes = basicFilter.getShowOnlyObjectTypes();
        // An empty type list is shown as all types checked only when the filter treats empty as
        // show-all. Otherwise no types are checked.
        if (enabledObjectTypes.isEmpty() && basicFilter.isEmptyObjectTypesMeansShowAll()){
            enabledObjectTypes = usedObjectTypes;
        }
        objectTypesEditorField = new ObjectTypesEditorField(true);
        objectTypesEditorField.initialize(enabledObjectTypes, usedObjectTypes, this);

        List<String> enabledVendors = basicFilter.getShowOnlyVendors();
        if (enabledVendors.isEmpty()){
            enabledVendors = usedVendors;
        }
        vendorsEditorField = new StringOptionsEditorField(true);
        vendorsEditorField.initialize(enabledVendors, usedVendors, this);
    }

    public BasicBooleanEditorField getShowHiddenObjects() {
        return showHiddenObjects;
    }

    public DeviceIDEditorField getDeviceIDEditorField() {
        return deviceIDEditorField;
    }

    public StringOptionsEditorField getModelsEditorField() {
        return modelsEditorField;
    }

    public ObjectTypesEditorField getObjectTypesEditorField() {
        return objectTypesEditorField;
    }

    public StringOptionsEditorField getVendorsEditorField() {
        return vendorsEditorField;
    }

    private void initializeImmutableSettings() {
        for(DiscoveredDevice discoveredDevice: discoveredObjectsEditor.getAllDevices()){
            initializeImmutableDeviceSettings(discoveredDevice);

            for (DiscoveredObject discoveredObject: discoveredDevice.getAllObjects()){
                initializeImmutableObjectSettings(discoveredObject);
            }
        }

        // Only the string lists are sorted, ignoring case, so "abc" comes before "Beta". Object
        // types keep their discovery order.
        sortStringListIgnoreCase(usedDeviceIDs);
        sortStringListIgnoreCase(usedVendors);
        sortStringListIgnoreCase(usedModels);
    }

    private void sortStringListIgnoreCase(List<String> strings) {
        Collections.sort(strings, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
    }

    private void initializeImmutableDeviceSettings(DiscoveredDevice discoveredDevice) {
        // Duplicates are dropped, so ten devices from one vendor add that vendor only once.
        addUniqueTextToList(usedDeviceIDs, discoveredDevice.getId());
        addUniqueTextToList(usedVendors, discoveredDevice.getVendorName());
        addUniqueTextToList(usedModels, discoveredDevice.getModel());

        if (!discoveredObjectsEditor.isVisible(discoveredDevice)){
            hasInvisibleItems = true;
        }
    }

    private void initializeImmutableObjectSettings(DiscoveredObject discoveredObject) {
        addUniqueTextToList(usedDescriptions, discoveredObject.getDescription());
        // Each object type is added once, however many objects share it.
        if (!usedObjectTypes.contains(discoveredObject.getObjectType())){
            usedObjectTypes.add(discoveredObject.getObjectType());
        }

        if (!discoveredObjectsEditor.isVisible(discoveredObject)){
            hasInvisibleItems = true;
        }

    }

    /**
     * Recomputes the invisible flag from scratch. The loops stop at the first invisible device or
     * object and leave the flag true; if none is found, the flag ends false.
     */
    private void initializeUserMutableSettings() {
        hasInvisibleItems = false;
        for(DiscoveredDevice discoveredDevice: discoveredObjectsEditor.getAllDevices()){
            if (hasInvisibleItems)
                break;

            hasInvisibleItems = !discoveredObjectsEditor.isVisible(discoveredDevice);

            for (DiscoveredObject discoveredObject: discoveredDevice.getAllObjects()){
                if (hasInvisibleItems)
                    break;
                
                hasInvisibleItems = !discoveredObjectsEditor.isVisible(discoveredObject);
            }
        }
    }

    private void addUniqueTextToList(List<String> listOfText, String textToAdd) {
        if (!listOfText.contains(textToAdd)){
            listOfText.add(textToAdd);
        }
    }

    @Override
    protected boolean saveSettings() {
        basicFilter.setShowHidden(showHiddenObjects.getValue());
        // The device ID field returns null for its show-all choice, so choosing show all stores
        // null.
        basicFilter.setShowOnlyDeviceID(deviceIDEditorField.getValueForFilter());

        // Leaving every model checked stores an empty list, which the constructor reads back as
        // all checked. Otherwise only the checked values are stored.
        if (modelsEditorField.areAllItemsSelected()){
            basicFilter.setShowOnlyModels(new ArrayList<String>());
        }
        else {
            basicFilter.setShowOnlyModels(modelsEditorField.getOptionValues(true));
        }


        // When empty does not mean show all, the checked types are stored as they are, even if all
        // are checked. Unchecking everything then stores an empty list, which the constructor
        // later shows as none checked.
        if (basicFilter.isEmptyObjectTypesMeansShowAll()){
            if (objectTypesEditorField.areAllItemsSelected()){
                basicFilter.setShowOnlyObjectTypes(new ArrayList<BACnetObjectType>());
            }
            else{
                basicFilter.setShowOnlyObjectTypes(objectTypesEditorField.getOptionValues(true));
            }
        }
        else{
            basicFilter.setShowOnlyObjectTypes(objectTypesEditorField.getOptionValues(true));
        }


        if (vendorsEditorField.areAllItemsSelected()){
            basicFilter.setShowOnlyVendors(new ArrayList<String>());
        }
        else{
            basicFilter.setShowOnlyVendors(vendorsEditorField.getOptionValues(true));
        }

        // Always reports success; no field value is rejected here.
        return true;
    }
}
