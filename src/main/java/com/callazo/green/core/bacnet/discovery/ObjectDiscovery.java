/*
 * Reads BACnet object metadata from a device through a Connection: the property identifiers an
 * object reports, path and max-APDU info for a device, and the device's object list. getObjectList
 * first tries one ReadProperty of the whole list. If the device answers with a BACnet error, it
 * reads the array length at index 0. It then fetches the elements either in ReadPropertyMultiple
 * chunks or with one ReadProperty per index. The two static request lists are built once and
 * shared by every call.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer.PropertyData;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ObjectDiscovery
{
    /**
     * Single-entry request lists that ask for the REQUIRED and OPTIONAL pseudo-properties with -1
     * in both numeric fields; they are only read after the static block.
     */
    private static List<PropertyData> reqPropList = new ArrayList<>();
    private static List<PropertyData> optPropList = new ArrayList<>();

    static
    {
        reqPropList.add(new PropertyData(BACnet.PROPID_REQUIRED, -1, -1));
        optPropList.add(new PropertyData(BACnet.PROPID_OPTIONAL, -1, -1));
    }


    /**
     * Sends two ReadPropertyMultiple requests. The result holds the keys of the required answer
     * followed by those of the optional answer; the values are dropped.
     */
    public static List<PropertyData> getObjectPropertyList(Connection conn, String devId, String objId) throws CJException
    {
        Map<PropertyData, Object> reqProps = readPropertyMult(conn, devId, objId, reqPropList);
        Map<PropertyData, Object> optProps = readPropertyMult(conn, devId, objId, optPropList);
        List<PropertyData> rval = new ArrayList<>();
        rval.addAll(reqProps.keySet());
        rval.addAll(optProps.keySet());
        return rval;
    }

    public static Map<PropertyData, Object> readPropertyMult(Connection conn, String devId, String objId, List<PropertyData> propList) throws CJException
    {
        return RPMUtility.readPropertyMult(conn, devId, objId, propList, true);
    }

    public static DeviceInfo getDeviceInformation(Connection conn, int devid)
    {
        // Assumes the connection's request processor is a BACnetClientRequestProcessor; any other
        // kind fails with ClassCastException.
        BACnetClientRequestProcessor rp = (BACnetClientRequestProcessor) conn.getClientService().getRequestProcessor();

        DeviceInfo myDeviceInfo = rp.getClientHelper().determinePathMaxAPDU(devid, false);

        return myDeviceInfo;
    }

    public static List<Integer> getObjectList(Connection conn, String devid) throws CJException
    {
        return getObjectList(conn, devid, true);
    }

    /**
     * With use_rpm false, the array path goes straight to per-index reads.
     */
    public static List<Integer> getObjectList(Connection conn, String devid, boolean use_rpm) throws CJException
    {
        ASNBuffer buffer = null;

        try
        {
            buffer = RPUtility.readProperty(conn, devid, devid, BACnet.PROPID_OBJECT_LIST, -1);
        }
        catch (CJException e)
        {
            // A BACnetException (the device refused the whole-list read) is swallowed, so buffer
            // stays null and the array path below runs. Any other CJException is tagged with the
            // device id and rethrown.
            if (!(e instanceof BACnetException))
            {
                e.addInfo("Failed to get Object list for " + devid);
                throw e;
            }
        }

        if (buffer == null)
        {
            //Try again with array version of readProperty
            buffer = RPUtility.readProperty(conn, devid, devid, BACnet.PROPID_OBJECT_LIST, 0);
            // BACnet array index 0 holds the element count, so this read gives the range for every
            // later index; for example, 12 means indices 1 to 12.
            int size = RPMUtility.decodeSize(buffer);

            List<Integer> objectlist = new ArrayList<>(size);

            if (use_rpm)
            {
                try
                {
                    // Values arrive as strings and are converted with BACnet.stringToInt. Entries
                    // whose value is not a String are skipped, so the list can be shorter than
                    // size.
                    Map<PropertyData, Object> objresults = RPMUtility.getListChunkHelper(conn, devid, devid, BACnet.PROPID_OBJECT_LIST, 1, size);
                    for (PropertyData key : objresults.keySet())
                    {
                        Object value = objresults.get(key);
                        if (value instanceof String)
                        {
                            objectlist.add(BACnet.stringToInt((String) value));
                        }
                    }
                }
                catch (CJException e)
                {
                    // Falls back only when no object id has been collected yet. After a partial
                    // result the exception is rethrown, and the partial list is not returned.
                    if (objectlist.size() == 0)
                    {
                        //RPMList is not supported on some devices
                        BACnetClientRequestProcessor rp = (BACnetClientRequestProcessor) conn.getClientService().getRequestProcessor();
                        //Try without RPMList
                        rp.clearAllDead(); // Devices may have come back alive (this happens if RPMList returned some errors)
                        // clearAllDead runs before the retry so that devices marked dead during
                        // the failed chunked read are asked again.
                        return getObjectListByReadProperty(conn, devid, size);
                    }
                    else
                    {
                        throw e; // Actual failure.
                    }
                }
            }
            else
            {
                return getObjectListByReadProperty(conn, devid, size);
            }
            return objectlist;
        }
        else //Single read Property works
        {
            List<Integer> objectlist = new ArrayList<>();
            // Decodes object identifiers one after another until isClose(3) sees closing tag 3,
            // which ends the property value.
            while (!buffer.isClose(3))
            {
                int objectId = buffer.decodeObjectId(-1); //Dummy context
                objectlist.add(objectId);
            }
            return objectlist;
        }
    }

    /**
     * Sends size separate requests, for indices 1 through size. A failure on any index propagates
     * and discards the results gathered so far.
     */
    private static List<Integer> getObjectListByReadProperty(Connection conn, String devid, int size) throws CJException
    {
        List<Integer> objectlist = new ArrayList<>();
        for (int i = 1; i <= size; i++)
        {
            ASNBuffer buffer = RPUtility.readProperty(conn, devid, devid, BACnet.PROPID_OBJECT_LIST, i);
            int objectId = buffer.decodeObjectId(-1); //Dummy context
            objectlist.add(objectId);
        }
        return objectlist;
    }
}
