/*
 * Maps each Lonworks/BACnet PMT field constant to the string key that identifies it in PMT data,
 * which callers read through key().
 */
package com.callazo.logicbuilder.foundation.pmt;

/**
 * Enumeration of keywords used in Lonworks/BACnet-based PMT.
 */
public enum BACnetLonValues
{
    ROW_ID("row_id"),
    DISPLAY_NAME("display_name"),
    READ_ONLY("Read_Write_Title"),
    UNITS("units"),
    DEFAULT_VALUE("default_value"),
    OBJECT_NAME("object_name"),
    OBJECT_TYPE("object_type"),
    BACNET_PROPERTY("bacnet-property"),
    ENABLE("is_enabled"),
    NETWORK_VARIABLE_NAME("nv_name"),
    DIRECTION("direction"),
    SNVT("snvt"),
    ELEMENT_NAME("element_name"),
    REFRESH_TIME("refresh_time"),
    PRIORITY("priority"),
    ACKNOWLEDGE("acknowledge"),
    NV_NUMBER("nv_number"),
    ;

    private String key;
    private BACnetLonValues(String key)
    {
        this.key = key;
    }

    /**
     * Returns the exact text given to the constant, which can differ in case and spelling from the
     * constant's name (READ_ONLY gives "Read_Write_Title"), so match against key() rather than
     * name().
     */
    public String key() {
        return key;
    }
}
