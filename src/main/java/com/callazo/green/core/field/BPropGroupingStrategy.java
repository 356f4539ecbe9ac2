package com.callazo.green.core.field;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AccessSpecifier;

/**
 * This <code>GroupingStrategy</code> groups access requests for BACnet properties by the device
 * they are reading from.
 *
 * When cache access is in use, cached and non-cached accesses are never grouped together, and
 * cached accesses are grouped by their cache device.
 */
public class BPropGroupingStrategy implements GroupingStrategy
{
    private static final CJTrace trace = new CJTrace(BPropGroupingStrategy.class);

    private boolean fdsCacheAccess;

    BPropGroupingStrategy(boolean cacheAccess)
    {
        this.fdsCacheAccess = cacheAccess;
    }

    /**
     * Without cache access, only the device decides the group.
     */
    public boolean isInSameGroup(AccessSpecifier accessA, AccessSpecifier accessB)
    {
        if (fdsCacheAccess)
        {
            // don't compare cache access to non cache access
            if (!FieldAccessCriteria.CACHED_SETTING.isSame(accessA, accessB))
            {
                return false;
            }
            // get cache mode
            if (accessA.getAccessMethodSpec().isCached())
            {
                return FieldAccessCriteria.CACHE_DEVICE.isSame(accessA, accessB);
            }
            // just a regular old field access in this mode
            return FieldAccessCriteria.DEVICE.isSame(accessA, accessB);
        }
        if (FieldAccessCriteria.DEVICE.isSame(accessA, accessB)) return true;
        return false;
    }

    /**
     * Orders by device, then object, then property size.
     */
    public int compare(AccessSpecifier accessA, AccessSpecifier accessB)
    {
        if (!FieldAccessCriteria.DEVICE.isSame(accessA, accessB))
        {
            return FieldAccessCriteria.DEVICE.getDiff(accessA, accessB);
        }
        if (!FieldAccessCriteria.OBJECT.isSame(accessA, accessB))
        {
            return FieldAccessCriteria.OBJECT.getDiff(accessA, accessB);
        }
        return FieldAccessCriteria.PROP_SIZE.getDiff(accessA, accessB);
        
    }

}
