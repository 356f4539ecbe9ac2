/*
 * Logic symbol held as byte data with a symbol name and a Type, tied to equipment and optionally
 * to an ICEDef and an OptionDef, with comment, parent and source fields. Its members parallel
 * GraphicDef's, with Type in place of the large-size flag, and update has overloads with and
 * without a comment.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;

public interface LogicDef extends EquipmentDescendant, Identifiable {
    /**
     * Compile-time constant naming the table.
     */
    String TABLE_NAME = "logic";

    long getID();

    void update(String symName, Type type);

    void update(String symbolName, Type type, String updateComment);

    boolean delete();

    void save();

    void setEquipment(EquipmentDef equipmentDef);

    void setEquipmentID(Long equipmentID);

    Long getEquipmentID();

    EquipmentDef getEquipment();

    byte[] getData();

    void setData(byte[] data);

    void incrementEquipmentVersions();

    LogicDef copy(EquipmentDef newEquip, ICEDef newICE, OptionDef option);

    Type getType();

    void setType(Type type);

    OptionDef getOption();

    void setOption(OptionDef optionDef);

    void setOptionID(Long optionID);

    Long getOptionID();

    String getSymbolName();

    void setSymbolName(String symbolName);

    LogicIdentifier getIdentifier();

    void setIdentifier(LogicIdentifier identifier);

    void setICE(ICEDef iceDef);

    void setICEID(Long iceID);

    Long getICEID();

    ICEDef getICE();

    void setComment(String comment);

    void setParentID(long parentID);

    void setParentName(String parentName);

    String getParentName();

    void setSourceID(String logicID);

    /**
     * Only one constant exists, so any non-null Type is logicsymbol, and valueOf accepts only
     * "logicsymbol".
     */
    enum Type {
        logicsymbol
    }
}
