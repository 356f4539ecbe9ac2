/*
 * Adds cache queries to a BACnet property access method by delegating each of them to a
 * CachedDeviceHelper built from the owning node and a mode string. The access behaviour itself
 * comes from BACnetMethod.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.BACnetMethod;
import com.callazo.green.core.access.CachedBACnetAccessMethod;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

/**
 * This class represents a BACnet access method with caching
 */
public class CachedBACnetPropAccessMethodImpl extends BACnetMethod implements CachedBACnetAccessMethod {
    private static final CJTrace trace = new CJTrace(CachedBACnetPropAccessMethodImpl.class);

    private CachedDeviceHelper cdh;

    public CachedBACnetPropAccessMethodImpl(CoreNode node, String mode, AccessMethod method, AccessType type) {
        super(node, method, type);
        // The helper is created once per instance, so isCached, the cache device, its name and
        // integer form, and the item type all reflect the node and mode given here.
        cdh = new CachedDeviceHelper(node, mode);
    }

    @Override
    public boolean isCached() {
        return cdh.isCached();
    }

    @Override
    public CoreHWDevice getMyCacheDevice() {
        return cdh.getMyCacheDevice();
    }

    @Override
    public String getMyCache() {
        return cdh.getMyCache();
    }

    @Override
    public int getMyCacheAsInt() {
        return cdh.getMyCacheAsInt();
    }

    @Override
    public int getCacheItemType() {
        return cdh.getCacheItemType();
    }
}
