/*
 * Holds one network setting as a mutable NetworkSetting. The shorter constructors chain down to
 * the four-argument one, filling in port 1 and an empty MAC address. The with and allow methods
 * change one field and return the same object, so calls can be chained.
 */
package com.callazo.opentools.publicapi.executescript;

import com.callazo.opentools.publicapi.NetworkSetting;

public class NetworkSettingDetails implements NetworkSetting {
    private Integer port;
    private Integer number;
    private Type type;
    private String macAddress;
    /**
     * Starts false, so allowIPtoSC returns false until one of the allowIPToSCModem methods is
     * called.
     */
    private boolean allowIPtoSCModem;

    public NetworkSettingDetails(Integer number, Type type) {
        this(number, type, 1);
    }

    public NetworkSettingDetails(Integer number, Type type, Integer port) {
        this(number, type, port, "");
    }

    public NetworkSettingDetails(Integer number, Type type, Integer port, String macAddress) {
        this.number = number;
        this.type = type;
        this.port = port;
        this.macAddress = macAddress;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public Integer getNumber() {
        return number;
    }

    @Override
    public Integer getPortIdentifier() {
        return port;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public Boolean allowIPtoSC() {
        return allowIPtoSCModem;
    }

    public NetworkSettingDetails withPort(Integer portid) {
        this.port = portid;
        return this;
    }
    public NetworkSettingDetails withMacAddress(String macAddress){
        this.macAddress = macAddress;
        return this;
    }

    public NetworkSettingDetails allowIPToSCModem() {
        return this.allowIPToSCModem(true);
    }

    /**
     * Passing null throws NullPointerException, because the Boolean is unboxed into the primitive
     * field.
     */
    public NetworkSettingDetails allowIPToSCModem(Boolean setting) {
        this.allowIPtoSCModem = setting;
        return this;
    }
}
