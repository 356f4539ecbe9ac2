/*
 * Lists the columns of a Modbus point table; each constant holds a fixed key string that key()
 * returns. The first nine keys are the same as the first nine in N2Values, followed by the
 * register type, register number and float keys.
 */
package com.callazo.logicbuilder.foundation.pmt;

public enum ModbusValues {
    ROW_ID                  ("row_id"),
    DISPLAY_NAME            ("display_name"),
    READ_ONLY               ("Read_Write_Title"),
    UNITS                   ("units"),
    DEFAULT_VALUE           ("default_value"),
    OBJECT_NAME             ("object_name"),
    OBJECT_TYPE             ("object_type"),
    BACNET_PROPERTY         ("bacnet-property"),
    ENABLE                  ("is_enabled"),
    REGISTER_TYPE           ("register_type"),
    REGISTER_NUMBER         ("register_number"),
    IS_FLOAT             ("is_float");

    private String key;

    private ModbusValues(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
