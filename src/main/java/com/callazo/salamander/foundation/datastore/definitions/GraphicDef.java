/*
 * Graphic symbol held as byte data with a symbol name and a large-size flag, tied to equipment and
 * optionally to an ICEDef and an OptionDef. It also carries comment, parent and source fields, and
 * update comes in overloads with and without an update comment.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

public interface GraphicDef extends EquipmentDescendant, Identifiable {
    long getID();

    boolean delete();

    GraphicDef copy(EquipmentDef newEquip, ICEDef newICE, OptionDef option);

    String getDBTableName();

    OptionDef getOption();

    void setOption(OptionDef optionDef);

    void setOptionID(Long optionID);

    Long getOptionID();

    byte[] getData();

    void setData(byte[] data);

    String getSymbolName();

    void setSymbolName(String symbolName);

    boolean isLargeSize();

    void setIsLargeSize(boolean isLargeSize);

    GraphicIdentifier getIdentifier();

    void setIdentifier(GraphicIdentifier identifier);

    void setICE(ICEDef iceDef);

    void setICEID(Long iceID);

    Long getICEID();

    ICEDef getICE();

    void setEquipment(EquipmentDef equipmentDef);

    void setEquipmentID(Long equipmentID);

    /**
     * Equipment, ICE and option IDs are boxed Long here, so each can be null by type; unboxing a
     * null into a long throws NullPointerException.
     */
    Long getEquipmentID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    void setComment(String comment);

    void setParentID(long parentID);

    void setParentName(String parentName);

    String getParentName();

    void setSourceID(String graphicID);

    void update(String symbol_sym_id, boolean hires, String updateComment);

    void update(String symbol_sym_id, boolean hires);

    void save();
}
