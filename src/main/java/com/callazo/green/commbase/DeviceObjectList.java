/*
 * Records an exception and the absolute time at which the record expires, for a device, a device
 * object or a network. Each put builds a Key whose unused ids stay -1 and stores a Data holding
 * the current clock plus the timeout. Lookups fill the shared testKey the same way, so a device
 * key and a device-object key with the same device id are separate entries. Every method
 * synchronizes on the list, which lets the one testKey be reused. clearExpired drops records whose
 * time has passed.
 */
package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DeviceObjectList
{
    private static final CJTrace trace = new CJTrace(DeviceObjectList.class);
    private Hashtable devObjTable = null;
    /**
     * Reused for every lookup instead of allocating a new Key; its fields are overwritten on each
     * find.
     */
    private Key testKey = null;

    public DeviceObjectList()
    {
        devObjTable = new Hashtable();
        testKey = new Key();
    }

    public synchronized void putNetwork(int network, int timeout, CommException ex)
    {
        put(-1, -1, network, timeout, ex);
    }

    public synchronized void putDevice(int device, int timeout, CommException ex)
    {
        put(device, -1, -1, timeout, ex);
    }

    public synchronized void putDeviceObject(int device, int object, int timeout, CommException ex)
    {
        put(device, object, -1, timeout, ex);
    }

    /**
     * A put with an equal key replaces the earlier Data, so the newest timeout and exception win.
     * For example, a timeout of 5000 at clock 1000 stores expiration 6000.
     */
    private synchronized void put(int devId, int objId, int network, int timeout, CommException ex)
    {
        Key key = new Key();
        key.setId(devId, objId, network);
        Data data = new Data(CJIO.currentTimeMillis() + timeout, ex);

        devObjTable.put(key, data);
    }


    public synchronized void clear()
    {
        if( trace.verbose ) trace.info("Clearing DeviceObject Table");
        devObjTable.clear();
    }

    /**
     * A record is removed only when its expiration is strictly before now; one expiring in the
     * current millisecond stays.
     */
    public synchronized void clearExpired()
    {
        Data myData;
        Key myKey;
        long expirationTime;
        long nowTime = CJIO.currentTimeMillis();

        Enumeration en = devObjTable.keys();
        while (en.hasMoreElements())
        {
            myKey = (Key)en.nextElement();
            myData = (Data)devObjTable.get(myKey);
            expirationTime = myData.getExpirationTime();
            if (expirationTime < nowTime) devObjTable.remove(myKey);
        }
    }

    public synchronized Data findDeviceObject(int devId, int objId)
    {
        testKey.setId(devId, objId, -1);
        return findKey(testKey);
    }

    public synchronized Data findNetwork(int network)
    {
        testKey.setId(-1, -1, network);
        return findKey(testKey);
    }


    public synchronized Data findDevice(int devId)
    {
        testKey.setId(devId, -1, -1);
        return findKey(testKey);
    }

    private synchronized Data findKey(Object key)
    {
        Data myData = (Data)devObjTable.get(key);
        return myData;
    }

    /**
     * Entries come back as Key.toString text, in the table's enumeration order, without their
     * Data.
     */
    public synchronized List getDeviceObjectList()
    {
        List devObjList = new ArrayList();
        // function does not return Data in list, make printable

        Key aKey;
        Enumeration en = devObjTable.keys();

        while (en.hasMoreElements())
        {
            aKey = (Key)en.nextElement();
            devObjList.add(aKey.toString());
        }
        return devObjList;
    }



    private static class Key
    {
        private int devId = -1;
        private int objId = -1;
        private int net   = -1;

        public Key() {}

        public boolean equals(Object obj)
        {
            if (obj == null) return false;

            if (obj instanceof Key)
            {
                Key objKey = (Key)obj;
                // All three ids must match, so a device key (objId -1) never equals a
                // device-object key for the same device.
                if ((objKey.devId == devId) && (objKey.objId == objId) && (objKey.net == net))
                {
                    return true;
                }
            }
            return false;
        }

        public int hashCode()
        {
            // Precedence groups this as (31*devId) ^ (objId - net). For device 2, object 3 and net
            // -1 it gives 62 ^ 4 = 58.
            return 31*devId^objId-net;
        }

        public void setId(int deviceId, int objectId, int net)
        {
            this.devId = deviceId;
            this.objId = objectId;
            this.net   = net;
        }

        public String toString()
        {
            StringBuffer result = new StringBuffer();
            // A network id takes precedence. Otherwise the text is device -- object, with UNKNOWN
            // for any id left at -1; a device-only key prints its id followed by " -- UNKNOWN".
            if(net != -1)
            {
                result.append("NET:" + CJIO.numToString(net));
            }
            else
            {
                if (devId != -1)
                {
                    result.append(CommUtility.intToString(devId));
                }
                else
                {
                    result.append("UNKNOWN");
                }
                result.append(" -- ");
                if (objId != -1)
                {
                    result.append(CommUtility.intToString(objId));
                }
                else
                {
                    result.append("UNKNOWN");
                }
            }

            return result.toString();
        }
    }

    /**
     * expireTime is an absolute clock value, the current time plus the timeout, not a duration.
     */
    public static class Data
    {
        private CommException myException;
        private long expireTime;

        public Data(long expirationTime, CommException ex)
        {
            this.expireTime = expirationTime;
            this.myException = ex;
        }

        public long getExpirationTime()
        {
            return expireTime;
        }

        public CommException getException()
        {
            return myException;
        }
    }
}
