/*
 * Limits concurrent requests per BACnet device. Each request is keyed by the device instance taken
 * from its BACnetContainer args, and each positive key maps to a semaphore that is created on
 * first use. The permit count comes from the top-level device's max IP packets, and child devices
 * share their top-level device's semaphore. Devices the database lookup cannot find get the
 * "bacnet.ip.packets.unknown" property value, or 3.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class BACnetIPSemaphore extends SemaphoreRequestSelector<Integer>
{
    protected final Map<Integer, Semaphore> semaphores = new HashMap<Integer, Semaphore>();

    /**
     * Requests whose args are not a BACnetContainer get key 0, which findSemaphore turns into
     * null.
     */
    protected Integer findSemKey(CJServiceRequest r)
    {
        Object args = r.getArgs();
        if(args instanceof BACnetContainer)
        {
            BACnetContainer c = (BACnetContainer)args;
            int devId = c.getDevid();
            return BACnet.getObjidInstance(devId);
        }

        return 0;
    }

    // One semaphore per device instance, created on first use.
    protected Semaphore findSemaphore(Integer dev)
    {
        // Keys of zero or below get no semaphore.
        if(dev > 0)
        {
            synchronized(semaphores)
            {
                Semaphore rval = semaphores.get(dev);

                if(rval == null)
                {
                    rval = createSemaphore(dev);
                    semaphores.put(dev, rval);
                }
                return rval;
            }
        }

        return null;
    }

    /**
     * Runs under findSemaphore's lock, so reading semaphores here is serialized. If device 5 sits
     * under top-level device 2, the semaphore is stored under 2 here and under 5 by the caller,
     * and both keys share it. An existing top-level semaphore is reused.
     */
    protected Semaphore createSemaphore(int devIdKey)
    {
        CoreDataSession session = null;
        Semaphore rval;


        try
        {
            session = CoreDataSession.open();
            CoreNode devNode = DeviceAndObjectCache.findDeviceNode(session, "8:" + devIdKey);
            CoreHWDevice topDev = (CoreHWDevice)findTopLevelDevice(devNode);
            int topDevId = topDev.getDeviceNumber();

            rval = semaphores.get(topDevId);
            if(rval == null)
            {
                rval = new Semaphore(topDev.getDeviceMaxIpPackets());
                if(devIdKey != topDevId)
                    semaphores.put(topDevId, rval);
            }
        }
        catch(CoreDatabaseException e)      // ignore missing devices
        {
            // If the device doesn't exist, fall back to the configured packet limit for unknown devices.
            rval = new Semaphore(CJProduct.getIntProperty("bacnet.ip.packets.unknown", 3));
        }
        finally
        {
            if(session != null)
                session.close();
        }

        return rval;
    }

    /**
     * Climbs two levels at a time while the grandparent is in category 4096, and returns the last
     * node whose grandparent is not.
     */
    protected CoreNode findTopLevelDevice(CoreNode devNode)
    {
        while(true)
        {
            CoreNode grandParent = devNode.getParent().getParent();
            if(grandParent.isInCategory(4096))
                devNode = grandParent;
            else
                return devNode;
        }
    }
}
