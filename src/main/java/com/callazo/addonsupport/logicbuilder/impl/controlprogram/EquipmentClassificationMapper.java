package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;

/**
 * Provides a light wrapper on CSC classifications to help provide less surprising names when using
 * the API.
 * <p>
 * CSC Serialization keys start with "compile-" which the API is trying to hide from its users.
 *
 */
public class EquipmentClassificationMapper {
    private static final String PREFIX = "compile-";

    private final String licensedClassifications;

    public EquipmentClassificationMapper(String licensedClassifications) {
        this.licensedClassifications = licensedClassifications;
    }

    /**
     * Gets the name used in the API to describe equipment classifications
     */
    public String getUserName(EquipmentClassification equipmentClassification) {
        // Keys are compared in lower case. For example "Compile-AHU" becomes "ahu".
        String userName = equipmentClassification.getSerializationKey().toLowerCase();
        if (userName.startsWith(PREFIX)) {
            userName = userName.substring(PREFIX.length());
        }
        return userName;
    }

    /**
     * Lookup of the equipment classification based on the API facing name of the classification
     */
    public EquipmentClassification getEquipmentClassification(String userName) {
        // The name is matched both bare and with the prefix, so keys stored with or without the
        // prefix are both found.
        final String internalName = PREFIX + userName;

        // Look through all the actual classifications and compare them with our API names so we can return the CSC ones
        for (EquipmentClassification equipmentClassification : EquipmentClassification.getAll(licensedClassifications)) {
            final String serializationKey = equipmentClassification.getSerializationKey().toLowerCase();
            if (serializationKey.equals(userName) || serializationKey.equals(internalName)) {
                return equipmentClassification;
            }
        }

        throw new IllegalArgumentException(userName + " is not a valid equipment classification");
    }
}
