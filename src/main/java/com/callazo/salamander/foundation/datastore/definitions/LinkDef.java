/*
 * Link from one ICEDef to another, with a type string and both ends settable as objects or by ID;
 * copy takes the two new ends.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface LinkDef extends EquipmentDescendant, Identifiable {

    long getID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    boolean delete();

    void save();

    LinkDef copy(ICEDef iceDef, ICEDef iceDef1);

    void setType(String type);

    String getType();

    void setLinkFrom(ICEDef linkFrom);

    void setLinkFromID(long linkFrom);

    long getLinkFromID();

    ICEDef getLinkFrom();

    void setLinkTo(ICEDef linkTo);

    void setLinkToID(long linkTo);

    long getLinkToID();

    ICEDef getLinkTo();

    /**
     * setType takes a String, so pass a constant's name; for example Type.exclude.name() gives
     * "exclude".
     */
    enum Type {
        include, exclude
    }
}
