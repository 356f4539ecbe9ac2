package com.callazo.green.comm.bacnet.service;

/**
 * Container for ReinitializeDevice: the state to reinitialize to (BACnet.REINIT_*) and the
 * password the device asks for (null for none).
 */
public class BACnetRemoteDeviceMgtContainer extends BACnetContainer
{
    private final int state;
    private final String password;

    public BACnetRemoteDeviceMgtContainer(String sdevid, int state, String password)
    {
        // The device id is given as the object id too; the request targets the device itself.
        super(sdevid, sdevid);
        this.state = state;
        this.password = password;
    }

    public int getState() { return state; }

    public String getPassword() { return password; }
}
