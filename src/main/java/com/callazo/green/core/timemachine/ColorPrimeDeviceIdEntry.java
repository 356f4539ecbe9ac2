/*
 * Holds one field device's id string, its numeric field-response id and the list of program
 * entries requested for it. Equality and hash code use only the id string, so two entries with the
 * same id but different numeric ids or lists compare equal; the cache relies on this when it looks
 * a device up by id before adding programs. The static helper derives the numeric id from a
 * hardware device node.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.ArrayList;
import java.util.List;

public class ColorPrimeDeviceIdEntry
{
    private String deviceId;
    private int fieldResponseDeviceId;
    /**
     * Returned by reference from getColorPrimeEquList, so callers that change that list change
     * this entry.
     */
    private List<ColorPrimeProgEntry> colorPrimeEquList;

    public ColorPrimeDeviceIdEntry(String deviceId, int fieldResponseDeviceId)
    {
        this.deviceId = deviceId;
        this.fieldResponseDeviceId = fieldResponseDeviceId;
        colorPrimeEquList = new ArrayList<ColorPrimeProgEntry>();
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public int getFieldResponseDeviceId()
    {
        return fieldResponseDeviceId;
    }
    
    public List<ColorPrimeProgEntry> getColorPrimeEquList()
    {
        return colorPrimeEquList;
    }

    public void add(ColorPrimeProgEntry equEntry)
    {
        colorPrimeEquList.add(equEntry);
    }

    public void remove(ColorPrimeProgEntry equEntry)
    {
        colorPrimeEquList.remove(equEntry);
    }

    /**
     * A BACnet device's id string is converted with BACnet.stringToInt. A CMnet device gets 1 when
     * it is the cache device itself, otherwise its MAC address attribute, falling back to -1 when
     * the attribute is absent. Any other device type, or a null deviceNode, yields -1.
     */
    protected static int getFieldResponseDeviceId(CoreHWDevice deviceNode, CoreHWDevice cacheDeviceNode)
    {
        int devId = -1;
        if (deviceNode instanceof CoreBACnetHWDevice)
        {
            devId = BACnet.stringToInt(deviceNode.getDeviceId(false));
        }
        else if (deviceNode instanceof CoreCMnetHWDevice)
        {
            if (deviceNode.equals(cacheDeviceNode))
            {
                devId = 1;
            }
            else
            {
                devId = deviceNode.getIntAttribute(CoreNodeConstants.MAC_ADDRESS, -1);
            }
        }
        return devId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ColorPrimeDeviceIdEntry that = (ColorPrimeDeviceIdEntry) o;

        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return (deviceId != null ? deviceId.hashCode() : 0);
    }
}
