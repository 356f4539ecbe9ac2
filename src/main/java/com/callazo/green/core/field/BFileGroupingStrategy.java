package com.callazo.green.core.field;

import com.callazo.green.core.data.AccessSpecifier;

/**
 * This <code>GroupingStrategy</code> splits access requests for BACnet Files into separate read calls
 * depending on whether their access criteria differ.
 */
class BFileGroupingStrategy implements GroupingStrategy
{
    private boolean fdsCacheAccess;
    private boolean useReadFileMultipleMode;
    private boolean usePrefresh;

    BFileGroupingStrategy(boolean cacheAccess, boolean useReadFileMultipleMode, boolean usePrefresh)
    {
        this.fdsCacheAccess = cacheAccess;
        this.useReadFileMultipleMode = useReadFileMultipleMode;
        this.usePrefresh = usePrefresh;
    }

    /**
     * Cached and uncached accesses never share a group when cache access is on. Cached ones group
     * only by cache device. Uncached ones group by device and object, plus uploaded parameters and
     * prefresh setting when those modes are enabled.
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
                // compare things that only matter for cache access
                return FieldAccessCriteria.CACHE_DEVICE.isSame(accessA, accessB);
            }
            // just a regular old field access in this mode
            return FieldAccessCriteria.DEVICE.isSame(accessA, accessB) &&
                    FieldAccessCriteria.OBJECT.isSame(accessA, accessB) && checkUDPars(accessA, accessB) &&
                    checkPrefresh(accessA, accessB);
        }
        // don't check anything that only matters for cache access
        return FieldAccessCriteria.DEVICE.isSame(accessA, accessB) &&
                    FieldAccessCriteria.OBJECT.isSame(accessA, accessB) &&
                    checkUDPars(accessA, accessB) &&
                    checkPrefresh(accessA, accessB);
    }

    private boolean checkPrefresh(AccessSpecifier accessA, AccessSpecifier accessB) {
        if (usePrefresh) {
            return FieldAccessCriteria.PRE_FRESH_SETTING.isSame(accessA, accessB);
        }
        else {
            return true;
        }
    }

    /**
     * Uploaded parameters only split groups in read-file-multiple mode; otherwise they always
     * count as equal.
     */
    private boolean checkUDPars(AccessSpecifier accessA, AccessSpecifier accessB)
    {
        if (useReadFileMultipleMode)
        {
            return FieldAccessCriteria.UPLOADED_PARS.isSame(accessA, accessB);
        }
        else
        {
            return true;
        }
    }

    /**
     * Sorts by device, then object, then uploaded parameters when that mode is on, then offset, so
     * grouped accesses end up adjacent and in offset order. Prefresh and cache settings do not
     * take part in the ordering.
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
        if (!this.checkUDPars(accessA, accessB)) {
            return FieldAccessCriteria.UPLOADED_PARS.getDiff(accessA, accessB);
        }
        return FieldAccessCriteria.OFFSET.getDiff(accessA, accessB);
    }

}
