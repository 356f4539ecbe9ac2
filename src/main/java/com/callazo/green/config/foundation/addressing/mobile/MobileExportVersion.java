package com.callazo.green.config.foundation.addressing.mobile;

public enum MobileExportVersion {
    VERSION_1, // This is the first version.
    VERSION_2; // This version does not support dial addresses, and includes the devices device instance number / device instance value

    /**
     * The version number is derived from the declaration order, so VERSION_1 is 1 and VERSION_2 is
     * 2. Reordering the constants changes the numbers written to files.
     */
    public int version(){
        return ordinal() + 1;
    }

    /**
     * Dynamic and dial addressing are mutually exclusive. Each version supports exactly one of
     * them.
     */
    public boolean isDynamicAddressingSupported(){
        return this == VERSION_1 ? false : true;
    }

    public boolean isDialAddressingSupported(){
        return this == VERSION_1 ? true : false;
    }
}
