/*
 * Lists the columns of an N2 point table, each constant returning its fixed key string from key().
 * After the nine keys it shares with ModbusValues come point type and point address.
 */
package com.callazo.logicbuilder.foundation.pmt;

public enum N2Values {
    ROW_ID                  ("row_id"),
    DISPLAY_NAME            ("display_name"),
    READ_ONLY               ("Read_Write_Title"),
    UNITS                   ("units"),
    DEFAULT_VALUE           ("default_value"),
    OBJECT_NAME             ("object_name"),
    OBJECT_TYPE             ("object_type"),
    BACNET_PROPERTY         ("bacnet-property"),
    ENABLE                  ("is_enabled"),
    POINT_TYPE              ("point_type"),
    POINT_ADDRESS           ("point_address");

    private String key;

    private N2Values(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
