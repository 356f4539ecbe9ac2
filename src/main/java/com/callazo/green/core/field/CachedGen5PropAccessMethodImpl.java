/*
 * Gen5 access method that also answers cache questions: every cache call is passed straight to a
 * CachedDeviceHelper built for the same node, so the cache device lookup and its remembered result
 * live in that helper.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.CachedBACnetAccessMethod;
import com.callazo.green.core.access.Gen5Method;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

public class CachedGen5PropAccessMethodImpl extends Gen5Method implements CachedBACnetAccessMethod
{
    private static final CJTrace trace = new CJTrace(CachedGen5PropAccessMethodImpl.class);
    private CachedDeviceHelper cdh;

    public CachedGen5PropAccessMethodImpl(CoreNode node, String mode)
    {
        super(node, AccessMethod.ACCESS_METHOD_GEN5);
        // The mode string sets the helper's cache item type: a mode starting with "color" gives
        // the color type, and any other mode gives the prime type.
        this.cdh = new CachedDeviceHelper(node, mode);
    }

    @Override
    public boolean isCached()
    {
        return cdh.isCached();
    }

    @Override
    public CoreHWDevice getMyCacheDevice()
    {
        return cdh.getMyCacheDevice();
    }

    @Override
    public String getMyCache()
    {
        return cdh.getMyCache();
    }

    @Override
    public int getMyCacheAsInt()
    {
        return cdh.getMyCacheAsInt();
    }

    @Override
    public int getCacheItemType()
    {
        return cdh.getCacheItemType();
    }
}
