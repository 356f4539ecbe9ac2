package com.callazo.green.addonsupport.bacnet.data;

/**
 * Represents the BACnet null value; a single shared instance is used.
 */
public final class BACnetNull implements BACnetAny {

    /**
     * The only instance, since the constructor is private. BACnetNull does not override equals, so
     * identity comparison is enough.
     */
    public static final BACnetNull instance = new BACnetNull();

    private BACnetNull() {
    }

    @Override
    public String toString() {
        return "BACnetNull";
    }
}
