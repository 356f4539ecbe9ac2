/*
 * Keys of the LonWorks network-variable table columns. The serializer passes each key() through
 * LanguageInfo.getText to find the matching header text, and it requires every one of them in a
 * file's header row.
 */
package com.callazo.logicbuilder.foundation.pmt;

public enum NetworkVarLonValues {
    NV_NUMBER              ("nv_number"),
    SNVT                   ("snvt"),
    NETWORK_VARIABLE_NAME  ("nv_name"),
    DIRECTION              ("direction"),
    ELEMENT_NAME           ("element_name"),
    REFRESH_TIME           ("refresh_time"),
    PRIORITY               ("priority"),
    ACKNOWLEDGE            ("acknowledge"),
    DISPLAY_NAME           ("display_name"),
    OBJECT_TYPE            ("object_type"),
    OBJECT_NAME            ("object_name"),
    BACNET_PROPERTY        ("bacnet-property"),
    UNITS                  ("units"),
    DEFAULT_VALUE          ("default_value");


    private String key;

    private NetworkVarLonValues(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * True only for the seven ordinals listed below. ELEMENT_NAME and the display, BACnet, units
     * and default-value columns give false, as does any number outside the enum. For example, 4
     * (ELEMENT_NAME) is false and 5 (REFRESH_TIME) is true.
     */
    public static boolean isSnvtProperty(int ordinal) {
        int[] snvtProperties = new int[]{
                NV_NUMBER.ordinal(),
                SNVT.ordinal(),
                NETWORK_VARIABLE_NAME.ordinal(),
                DIRECTION.ordinal(),
                REFRESH_TIME.ordinal(),
                ACKNOWLEDGE.ordinal(),
                PRIORITY.ordinal()
        };

        for (int snvtProperty : snvtProperties) {
            if (ordinal == snvtProperty) return true;
        }

        return false;
    }
}
