package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.CachedBACnetAccessMethod;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.main.Core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used for generating cache requests (device id, program number, cache item type) and decoding
 * the cache response (device id, program number, value) for cached BACnet accesses.
 * Each response entry is cross checked against the expected device id and program number to make sure that
 * the data appears to be what we expect.
 */
public class ASNCacheCoder extends Coder
{
    /**
     * Each cache entry is a device object id, a program number and a cache item type on the way
     * out. The reply gives a device object id, a program number and a value.
     */
    private static final CJTrace trace = new CJTrace(ASNCacheCoder.class);

    /**
     * Singleton instance for static access
     */
    private static ASNCacheCoder theCoder = new ASNCacheCoder();

    /**
     * Package-private constructor; the singleton should be retrieved via getCoder().
     */
    ASNCacheCoder()
    {
    }

    //
    // Public singleton access
    //

    /**
     * @return the basic static member for performing conversion
     */
    public static ASNCacheCoder getCoder()
    {
        return theCoder;
    }

    /**
     * Given an accessList and an accompanying ASN buffer, this method decodes the incoming data
     * into the spots we have given it.
     *
     * @param accessList - the list of access specifier nodes that the values will be written to.
     * @param buffer     - incoming packet.
     * @return list of accesses that didn't get any values from the cache.
     * @throws CJException - on communication data valid errors.
     */
    public List decode(List accessList, ASNBuffer buffer) throws CJException
    {
        // Accesses whose cache value came back null or the string NULL are collected here and
        // returned.
        List unsatisfiedList = new ArrayList();
        // take in a series of accesses, generally the decode will be an ACCESS specifier.        
        Iterator iter = accessList.iterator();
        while(iter.hasNext())
        {
            // The buffer is checked before each access is taken, so leftover accesses after the
            // buffer runs out are neither decoded nor added to the unsatisfied list.
            if(buffer.hasMore())
            {
                AccessSpecifier access = (AccessSpecifier)iter.next();
                // A non-cached access is skipped without reading from the buffer. This matches
                // encode, which writes no entry for such accesses, so the reply entries stay
                // aligned.
                if(!(access.getAccessMethodSpec() instanceof CachedBACnetAccessMethod))
                {
                    if(trace.general)
                        trace.error("Access specifier is not of method type CachedBACnetAccessMethod but of type " + access.getAccessMethodSpec() + ". Skipping this one.");
                    continue;
                }
                CoreNode node = access.getOwner();
                // decode from the buffer...
                int devid = buffer.decodeObjectId(-1);
                int fb = buffer.decodeUnsigned(-1);
                String value = buffer.decodeAnyIntoString(-1);
                // some basic valid data checks before we apply
                CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
                int orgDevid = BACnet.stringToInt(device.getDeviceId());
                // A device mismatch means the reply order differs from the access list. The entry
                // is dropped and not added to the unsatisfied list.
                if(orgDevid != devid)
                {
                    if(trace.general)
                        trace.error("Owner node device id " + BACnet.intToString(orgDevid) + " does not match device id (" + BACnet.intToString(devid) + ") returned in list.  Items might not be in the same order as our list. ");
                    continue;
                }
                if(((CoreEquipmentNode)node.findMyEquipment()).getProgramNumber() != fb)
                {
                    if(trace.general)
                        trace.error("Fb " + fb + " does not match equipment number of node " + node + ".  Items might not be in the same order as our list. ");
                    continue;
                }
                // apply the value to something that makes sense.
                if(value == null || value.equals("NULL"))
                    unsatisfiedList.add(access);
                else if(value.startsWith("DE AD"))
                {
                    // The transient value is cleared before the device may be put on the dead
                    // list.
                    node.setTransientValueString(null);
                    // The dead marker means the cache router did not get the color data.
                    // If the device is not affected by the network status, put the device
                    // in the dead list.
                    if(!(new NetworkStatus()).isDeviceAffected(device))
                    {
                        BACnetClientRequestProcessor client = (BACnetClientRequestProcessor )
                            ConnectionManager.getConnectionSession(node).getConnection().getClientService().getRequestProcessor();

                        // Dead-list timeout comes from the deadlist.timeout property, with 30000
                        // as the default.
                        int timeout = Core.getIntProperty("deadlist.timeout", 30000);
                        client.getClientHelper().getDeadList().putDevice(devid, timeout, new CommNoResponseException("Cache router has not received colors from module."));
                    }
                }
                else
                {
                    node.setTransientValueString(value);
                }
            }
            else
            {
                if(trace.general)
                    trace.error("Buffer emptied before our accessList did.");
                break;
            }
        }

        // done, return our list of unsatisfied
        return unsatisfiedList;
    }

    /**
     * Encode an ASNBuffer from the given access specifiers list.
     *
     * @param accessList - list of specifiers to encode.
     * @return encoded buffer.
     * @throws CJException - on communication data write errors.
     */
    public ASNBuffer encode(List accessList) throws CJException
    {
        // Reserve 15 bytes per entry.
        ASNBuffer buffer = new ASNBuffer(accessList.size() * 15);

        Iterator iter = accessList.iterator();
        while(iter.hasNext())
        {
            AccessSpecifier access = (AccessSpecifier)iter.next();
            // Only cached BACnet accesses are written, so the order of entries must match the
            // filtered order that decode walks.
            if(access.getAccessMethodSpec() instanceof CachedBACnetAccessMethod)
            {
                int itemType = ((CachedBACnetAccessMethod)access.getAccessMethodSpec()).getCacheItemType();
                int devid = access.getDeviceAsInt();
                int fb = ((CoreEquipmentNode)access.getOwner().findMyEquipment()).getProgramNumber();

                buffer.encodeObjectId(-1, devid);
                buffer.encodeUnsigned(-1, fb);
                buffer.encodeUnsigned(-1, itemType);
            }
        }
        return buffer;
    }
}
