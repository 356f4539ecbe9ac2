/*
 * Immutable holder for one Equipment Builder result: the view file, the equipment definition text,
 * the model name and the description. The no-argument form stands for a builder call that failed.
 * isLoaded distinguishes a real result by a non-empty equipment definition.
 */
package com.callazo.green.ccn.discovery.equipmentbuilder;

import com.callazo.green.ccn.discovery.CcnEquipmentBuilderData;

import java.io.File;

/**
 *
 * This implementation is immutable.
 */
public class StandardCcnEquipmentBuilderData implements CcnEquipmentBuilderData {
    private final File view;
    private final String equipment;
    private final String modelName;
    private final String description;

    public StandardCcnEquipmentBuilderData() {
        // A null view with empty strings makes isLoaded return false.
        this(null, "", "", "");    //A bit of a kludge - this represents failure to call equipment builder
    }

    public StandardCcnEquipmentBuilderData(File view, String equipment, String modelName, String description) {
        this.view = view;
        this.equipment = equipment;
        this.modelName = modelName;
        this.description = description;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDescription() {
        return description;
    }

    public String getEquipmentDefinition() {
        return equipment;
    }

    public File getView() {
        return view;
    }

    public boolean isLoaded() {
        // Both null and "" count as not loaded. For example, the default constructor sets "" and
        // so gives false.
        return equipment != null && !equipment.isEmpty();
    }
}
