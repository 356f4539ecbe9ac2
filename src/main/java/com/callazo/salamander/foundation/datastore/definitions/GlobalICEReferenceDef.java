/*
 * Pairs an ICEDef with an EquipmentDef, each side settable as an object or by ID; copy takes the
 * new equipment.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface GlobalICEReferenceDef extends Identifiable {
    void setICEDef(ICEDef iceDef);

    void setICEID(long ice);

    long getICEID();

    ICEDef getICEDef();

    void setEquipmentDef(EquipmentDef equipmentDef);

    void setEquipmentID(long equipment);

    long getEquipmentID();

    EquipmentDef getEquipmentDef();

    boolean delete();

    void save();

    GlobalICEReferenceDef copy(EquipmentDef newEquipment);
}
