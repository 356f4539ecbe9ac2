package com.callazo.green.core.access;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.CachedDeviceHelper;

/**
 * A BACnet file method that hands all cache queries to a CachedDeviceHelper built for the point
 * and its cache attribute.
 */
public class CachedBACnetAccessMethodImpl extends BACnetFileMethod implements CachedBACnetAccessMethod {
    private static final CJTrace trace = new CJTrace(CachedBACnetAccessMethodImpl.class);

    private CachedDeviceHelper cdh;

    /**
     * Constructor for point with BACnet cachable types.
     * @param node CoreNode point.
     * @param cacheAttribute how point is cached as prime or color.
     * @param type access type
     */
    public CachedBACnetAccessMethodImpl(CoreNode node, String cacheAttribute, AccessType type) {
        super(node, type);
        // The helper is bound to this node and attribute for the object's lifetime, and every
        // cache query delegates to it.
        cdh = new CachedDeviceHelper(node, cacheAttribute);
    }

    @Override
    public boolean isCached() {
        return cdh.isCached();
    }

    @Override
    public int getCacheItemType() {
        return cdh.getCacheItemType();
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
    public CoreHWDevice getMyCacheDevice() {
        return cdh.getMyCacheDevice();
    }

}
