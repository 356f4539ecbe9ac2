/*
 * Expression and conversion method attached to one ICEDef and set together by update; copy takes
 * only the new ICE, and the ICE ID is a primitive long.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface LogicUnitDef extends EquipmentDescendant, Identifiable {
    
    long getID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    LogicUnitDef copy(ICEDef newICE);

    void update(String expression, String conversionMethod);

    boolean delete();

    void save();

    String getExpression();

    void setExpression(String expression);

    String getConversionMethod();

    void setConversionMethod(String format);

    void setICE(ICEDef iceDef);

    void setICEID(long newICEID);

    long getICEID();

    ICEDef getICE();

}
