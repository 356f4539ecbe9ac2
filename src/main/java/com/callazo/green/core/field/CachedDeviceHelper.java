package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.MediaTypeUtility;

/**
 * Resolves and remembers which device serves as the cache for the owner node, and which cache item
 * type the owner uses.
 */
public class CachedDeviceHelper
{
    private static final CJTrace trace = new CJTrace(CachedDeviceHelper.class);
    // index of the Gen5 cache service
    public static final int serviceNumber = 6;
    // cache item types
    public static final int ITEM_TYPE_COLOR =24;
    public static final int ITEM_TYPE_PRIME =25;

    CoreNode owner;
    int itemType;

    public CachedDeviceHelper(CoreNode owner, String mode)
    {
        this.owner = owner;
        // Any mode beginning with "color" selects the color item type; every other value,
        // including an empty string, selects the prime type. A null mode throws here.
        if (mode.startsWith("color")) itemType= ITEM_TYPE_COLOR;
        else itemType = ITEM_TYPE_PRIME;
    }

    // the cache device is looked up once and then remembered
    private String cachedDevice = "?";
    /**
     * Stays null when no usable cache device was found; knowsCacheDeviceNode tells that case apart
     * from "not looked up yet".
     */
    private CoreHWDevice cacheDeviceNode = null;
    private boolean knowsCacheDeviceNode = false;

    public boolean isCached()
    {
        // Returns false both when no cache device exists and when the device id does not convert
        // to an int, since either way the result is -1.
        if (getMyCacheAsInt() == -1) return false;
        return true;
    }

    public CoreHWDevice getMyCacheDevice()
    {
        if (knowsCacheDeviceNode)
        {
            return cacheDeviceNode;
        }
        // This is set before the lookup, so a failed or throwing lookup is never retried; this
        // helper keeps returning null afterwards.
        knowsCacheDeviceNode = true;
        try
        {
            // The result is only accepted when it supports caching and also has caching enabled. A
            // found node that is not a CoreBACnetHWDevice fails the cast and is swallowed by the
            // generic catch below.
            CoreBACnetHWDevice device= (CoreBACnetHWDevice) findMyCache(owner);
            if (device != null && device.supportsCache() && device.isCacheEnabled())
            {
                cacheDeviceNode = device;
            }
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general) trace.error("Could not find cache device for node " + owner.toString(), e);
        } catch (Exception ex)
        {
            if (trace.general) trace.error("Could not find cache device for node " + owner.toString(), ex);
        }
        return cacheDeviceNode;
    }


    public String getMyCache()
    {
        // "?" means no id is remembered. With no cache device the lookup runs again on every call,
        // although getMyCacheDevice then answers from its remembered state.
        if (!cachedDevice.equals("?")) return this.cachedDevice;
        CoreBACnetHWDevice device= (CoreBACnetHWDevice) getMyCacheDevice();
        if (device != null)
            this.cachedDevice = device.getDeviceId(false);
        return this.cachedDevice;
    }

    public int getMyCacheAsInt()
    {
        return BACnet.stringToInt(getMyCache());
    }

    public int getCacheItemType(){return itemType;}

    private CoreNode findMyCache(CoreNode node) throws CoreNotFoundException, ConnectionException
    {
        // if the device's network sits directly under a site node, the cache is the device itself
        // or the site's group cache; otherwise ask the parent device
        CoreNode device= node.findMyDevice();
        // Goes from device to network to the network's parent. A site node there (node type 105)
        // means the device sits on a top-level network.
        CoreNode grandPa= device.getParent().getParent();
        if (grandPa.getNodeType() == 105)
        {
            // what type of network?
            MediaType media= ((CoreNetwork) device.getParent()).getMediaType();
            // a device on a fast network is its own cache only if it supports caching
            if (MediaTypeUtility.isFastMediaType(media) && ((CoreBACnetHWDevice) device).supportsCache())
            {
                return device;
            }

            // see if there is a group cache
            CoreNode groupCache= ((CoreSiteNode) grandPa).getGroupCacheNode();
            if (groupCache != null)
            {
                // we found a group cache, have to see if our device is on the same connection point
                CoreNode cacheConnPoint= groupCache.findMyConnectionPoint();
                CoreNode cacheConnNode= ConnectionManager.getConnectionNode(cacheConnPoint);
                CoreNode deviceConnNode= ConnectionManager.getConnectionNode(device.getParent());
                // Compared by reference, so the cache counts only when both resolve to the very
                // same connection node object.
                if (cacheConnNode == deviceConnNode)
                {
                    return groupCache;
                }
            }
            return null;
        }

        // not a site node above us, so see if our container's parent device is cache able
        CoreNode parentDevice= device.getParent().getParent().findMyDevice();
        // Only nodes in category 4352 are treated as BACnet devices that can answer a cache
        // request; the cast below depends on this check.
        if (parentDevice.isInCategory(4352))
        {
            CoreBACnetHWDevice bacnetParentDevice= (CoreBACnetHWDevice)parentDevice;
            if (bacnetParentDevice.supportsCache())
            {
                return parentDevice;
            }
            else
            if (bacnetParentDevice.isForwardingCache())
            {
                // here we simply repeat the cache algorithm on our parent device
                return findMyCache(bacnetParentDevice);
            }
        }
        // else not a device we think can do a cache request
        return null;
    }

}
