package com.callazo.salamander.api.service;

/**
 * One entry of the equipment menu of a SAL library: a kind of equipment that can be generated.
 */
public interface SalamanderEquipmentItem
{
    String getReferenceName();

    String getDisplayName();

    /** Full version ("major.minor"); may be null. */
    String getVersion();

    /** Type of CCN controller (PIC) the equipment is for; null when it is not CCN equipment. */
    String getPicType();

    /**
     * getVersion may be null, so a true flag does not guarantee a version to show.
     */
    boolean isShowVersionInMenu();

    /** Restriction text of the library entry; "" for none. */
    String getRestriction();
}
