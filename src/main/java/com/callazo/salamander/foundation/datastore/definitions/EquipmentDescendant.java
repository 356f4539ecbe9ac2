/*
 * Contract for records owned by an equipment record: read the owner and increment its versions.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface EquipmentDescendant {
    EquipmentDef getEquipment();
    void incrementEquipmentVersions();
}
