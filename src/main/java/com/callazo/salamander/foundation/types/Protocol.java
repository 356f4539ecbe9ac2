/*
 * Maps two protocol names to constants; toString gives each constant's lowercase name.
 */
package com.callazo.salamander.foundation.types;

public enum Protocol {
    BACNET("bacnet"),
    CCN("ccn");

    private String protocol;

    private Protocol(String protocol){
        this.protocol = protocol;
    }

    /**
     * Compares case-insensitively with toString, so BACNET or bacnet both give BACNET; other text,
     * including null, returns null.
     */
    public static Protocol fromString(String string){
        if (Protocol.BACNET.toString().equalsIgnoreCase(string))
            return Protocol.BACNET;
        if (Protocol.CCN.toString().equalsIgnoreCase(string))
            return Protocol.CCN;
        return null;
    }

    @Override
    public String toString(){
        return this.protocol;
    }
}
