/*
 * Maps a CMnet module address (site, gateway, module) to its device id, keeping found ids in a
 * static map shared by every caller. getDeviceIdAndLookup answers from the map and otherwise opens
 * a data session to find the hardware device in the node tree, then stores the result; addDeviceId
 * can fill the map directly. Every method that reads or changes the map is synchronized and
 * static, so the class lock guards it. The map is emptied by reset, which also runs when the
 * database server reports a close.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks up the device id of a CMnet module from its address (site, gateway, module), the way
 * {@link CMnetObjectLookUp} does for objects; results are cached in memory and cleared when the
 * database closes or on {@link #reset()}. An address not in the database is not cached.
 */
public class CMnetDeviceLookUp
{
    private static final CJTrace trace = new CJTrace(CMnetDeviceLookUp.class);

    private static final Map<AddressKey, String> deviceMap = new HashMap<AddressKey, String>();

    static
    {
        // Registered once, when the class is initialized, so ids cached from a database are
        // dropped when it closes.
        CoreDatabaseServer.addListener(new CoreDatabaseListener()
        {
            public void databaseClose()
            {
                reset();
            }
        });
    }

    private static class AddressKey
    {
        private final int site;
        private final int gateway;
        private final int module;

        AddressKey(int site, int gateway, int module)
        {
            this.site = site;
            this.gateway = gateway;
            this.module = module;
        }

        public int hashCode()
        {
            // Combines the three numbers so that equal keys hash equally; for example site 1,
            // gateway 2, module 3 gives (1*31+2)*31+3 = 1026.
            return (site * 31 + gateway) * 31 + module;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof AddressKey))
                return false;
            AddressKey that = (AddressKey) o;
            return site == that.site && gateway == that.gateway && module == that.module;
        }

        public String toString()
        {
            return "site=" + site + " gateway=" + gateway + " module=" + module;
        }
    }

    private CMnetDeviceLookUp() {}

    public static synchronized void addDeviceId(String deviceId, int site, int gateway, int module)
    {
        AddressKey key = new AddressKey(site, gateway, module);
        if (trace.detail)
            trace.info("Putting in CMnetDevice cache. key = " + key + ", value = " + deviceId);
        // Replaces any id already stored for the same address.
        deviceMap.put(key, deviceId);
    }

    /**
     * The device id of the module, from the cache or else from the network tree.
     *
     * @throws CMnetException if no device has that address
     */
    public static synchronized String getDeviceIdAndLookup(int site, int gateway, int module) throws CMnetException
    {
        AddressKey key = new AddressKey(site, gateway, module);
        String deviceId = deviceMap.get(key);
        // lookupDeviceId throws when no device matches, so the put is skipped and a missing
        // address is looked up again on each call.
        if (deviceId == null)
        {
            deviceId = lookupDeviceId(site, gateway, module);
            deviceMap.put(key, deviceId);
        }
        return deviceId;
    }

    private static String lookupDeviceId(int site, int gateway, int module) throws CMnetException
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreNode device = CMnetBindingUtility.getDevice(session, site, gateway, module);
            // A node that is not a CoreHWDevice raises ClassCastException, which is reported like
            // a missing device.
            return ((CoreHWDevice) device).getDeviceId(false);
        }
        catch (CJException | ClassCastException e)
        {
            if (trace.general)
                trace.error("DeviceId could not be found for (" + site + "," + gateway + "," + module + "): " + e.getMessage());
            // Both failure kinds become a CMnetException with code BINDING_NOT_FOUND, carrying the
            // underlying message.
            throw new CMnetException("No device at (" + site + "," + gateway + "," + module + "): " + e.getMessage(),
                                     CMnetException.BINDING_NOT_FOUND);
        }
        finally
        {
            // session stays null when open itself failed; otherwise it is closed on both the
            // return path and the exception path.
            if (session != null)
                session.close();
        }
    }

    public static synchronized void reset()
    {
        deviceMap.clear();
    }

    /**
     * A snapshot of "key => id" strings, in no fixed order.
     */
    public static synchronized List<String> enumDeviceMap()
    {
        // Entries are copied while the lock is held, so the caller can use the list while other
        // threads change the map.
        List<String> list = new ArrayList<String>(deviceMap.size());
        for (Map.Entry<AddressKey, String> entry : deviceMap.entrySet())
            list.add(entry.getKey() + " => " + entry.getValue());
        return list;
    }
}
