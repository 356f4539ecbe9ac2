/*
 * Identifies a CMnet cache device by three ints (device instance, gateway and site) for use as a
 * hash-map key. Equality requires all three to match, and hashCode mixes all three. toString shows
 * only the device instance after a fixed tag.
 */
package com.callazo.green.core.timemachine;

public class CMnetColorCacheDeviceAddress implements ColorCacheDeviceAddress
{
    int deviceInstanceId;
    int gateway;
    int site;

    public CMnetColorCacheDeviceAddress(int deviceInstand, int gateway, int site) {
        this.deviceInstanceId = deviceInstand;
        this.gateway = gateway;
        this.site = site;
    }

    @Override
    public int getDeviceInstanceId()
    {
        return deviceInstanceId;
    }

    public int getGateway()
    {
        return gateway;
    }

    public int getSite()
    {
        return site;
    }

    @Override
    public String toString()
    {
        return "65:" + deviceInstanceId;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        CMnetColorCacheDeviceAddress that = (CMnetColorCacheDeviceAddress)o;

        if(deviceInstanceId != that.deviceInstanceId)
            return false;
        if (gateway != that.gateway)
            return false;
        if (site != that.site)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = deviceInstanceId;
        // This is the usual 31-multiplier combination; for example, device 5, gateway 2 and site 1
        // give (5*31+2)*31+1 = 4868.
        result = 31 * result + gateway;
        result = 31 * result + site;
        return result;
    }
}
