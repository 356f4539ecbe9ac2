/*
 * Holds a BACnet device address as a network number and a device instance, and derives the device
 * object id from the instance once, at construction. Equality and hashing look only at network and
 * instance, so two addresses with the same pair match as map keys.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.CommUtility;

public class DeviceAddress
{
    private int network;
    private int instance;
    private int deviceObjectId;

    public DeviceAddress(int network, int instance)
    {
        this.network = network;
        this.instance = instance;

        deviceObjectId = CommUtility.makeObjid(BACnet.OBJTYPE_DEVICE, instance);
    }

    public int getNetwork()
    {
        return network;
    }

    public int getInstance()
    {
        return instance;
    }

    public int getDeviceObjectId()
    {
        return deviceObjectId;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof DeviceAddress that && network == that.network && instance == that.instance;
    }

    @Override
    public int hashCode()
    {
        int result = network;
        // Network 5, instance 10 gives 29 * 5 + 10 = 155.
        result = 29 * result + instance;
        return result;
    }

    @Override
    public String toString()
    {
        return network + ":" + instance;
    }
}
