/*
 * Orders and groups AccessSpecifiers for batched field access. It first splits them on shared
 * criteria, then delegates to a per-protocol GroupingStrategy for BFILE, CMNET and BPROP, and for
 * grouping alone to Gen5. isInSameGroup requires the same access method before a protocol strategy
 * is consulted. When the session caches field access, compare sorts cached specifiers apart from
 * uncached ones and then orders each side by its own rules.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.data.AccessSpecifier;

public class FieldAccessStrategy implements GroupingStrategy
{
    private GroupingStrategy bFile_groupStrategy;
    private GroupingStrategy cmnet_groupStrategy;

    private GroupingStrategy bProp_groupStrategy;
    private Gen5GroupingStrategy gen5_groupStrategy;

    /**
     * When false, compare ignores the cached setting and every pair goes through the uncached
     * ordering.
     */
    private boolean fdsCacheAccess;

    /**
     * @param fdsCacheAccess <code>true</code> means that the FieldDataSession has been opened to cache field access.
     *                       The groups created by this strategy will then be used to perform batch field access reads.
     * @param useReadFileMultiple <code>true</code> indicates that the new ReadFileMultiple service has been enabled.
     */
    FieldAccessStrategy(boolean fdsCacheAccess, boolean useReadFileMultiple, boolean usePrefresh)
    {
        this.fdsCacheAccess = fdsCacheAccess;

        // Only the BFILE strategy receives the ReadFileMultiple and prefresh flags; the other
        // strategies see just the caching flag.
        bFile_groupStrategy = new BFileGroupingStrategy(fdsCacheAccess, useReadFileMultiple, usePrefresh);
        cmnet_groupStrategy = new CmnetGroupingStrategy(fdsCacheAccess);
        bProp_groupStrategy = new BPropGroupingStrategy(fdsCacheAccess);

        gen5_groupStrategy = new Gen5GroupingStrategy(fdsCacheAccess);
    }

    @Override
    public boolean isInSameGroup(AccessSpecifier accessA, AccessSpecifier accessB)
    {
        // Specifiers with different access methods are never grouped; with the same method, a kind
        // that has no branch here also yields false.
        if (FieldAccessCriteria.ACCESS_METHOD.isSame(accessA, accessB))
        {
            if (FieldAccessCriteria.IS_BFILE.isSame(accessA,accessB))
            {
                return bFile_groupStrategy.isInSameGroup(accessA, accessB);
            }
            else if (FieldAccessCriteria.IS_CMNET.isSame(accessA,accessB))
            {
                return cmnet_groupStrategy.isInSameGroup(accessA, accessB);
            }
            else if (FieldAccessCriteria.IS_BPROP.isSame(accessA,accessB))
            {
                return bProp_groupStrategy.isInSameGroup(accessA, accessB);
            }
            else if (FieldAccessCriteria.IS_GEN5.isSame(accessA,accessB))
            {
                return gen5_groupStrategy.isInSameGroup(accessA, accessB);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public int compare(AccessSpecifier accessA, AccessSpecifier accessB)
    {
        // Cached setting is the outermost sort key, so cached specifiers sort apart from uncached
        // ones; within the same setting, A's flag alone decides the path because both flags match.
        if (fdsCacheAccess)
        {
            if (FieldAccessCriteria.CACHED_SETTING.isSame(accessA, accessB))
            {
                if (accessA.getAccessMethodSpec().isCached())
                {
                    return compareCachedAccessSpecifiers(accessA, accessB);
                }
                else
                {
                    return compareNotCachedAccessSpecifiers(accessA, accessB);
                }
            }
            else
            {
                return FieldAccessCriteria.CACHED_SETTING.getDiff(accessA, accessB);
            }
        }
        else
        {
            return compareNotCachedAccessSpecifiers(accessA, accessB);
        }
    }

    /**
     * CMNET pairs go straight to their strategy. BFILE and BPROP pairs are first ordered by cache
     * device, and only same-device pairs reach the protocol strategy. Any other pair, Gen5
     * included, is ordered by access method difference alone.
     */
    private int compareCachedAccessSpecifiers(AccessSpecifier accessA, AccessSpecifier accessB)
    {
        if (FieldAccessCriteria.IS_CMNET.isSame(accessA, accessB))
        {
            return cmnet_groupStrategy.compare(accessA, accessB);
        }
        else if (FieldAccessCriteria.IS_BFILE.isSame(accessA, accessB))
        {
            if (!FieldAccessCriteria.CACHE_DEVICE.isSame(accessA, accessB))
            {
                return FieldAccessCriteria.CACHE_DEVICE.getDiff(accessA, accessB);
            }
            else
            {
                return bFile_groupStrategy.compare(accessA, accessB);
            }
        }
        else if (FieldAccessCriteria.IS_BPROP.isSame(accessA, accessB))
        {
            if (!FieldAccessCriteria.CACHE_DEVICE.isSame(accessA, accessB))
            {
                return FieldAccessCriteria.CACHE_DEVICE.getDiff(accessA, accessB);
            }
            else
            {
                return bProp_groupStrategy.compare(accessA, accessB);
    }
        }
        else
        {
            return FieldAccessCriteria.ACCESS_METHOD.getDiff(accessA, accessB);
        }
    }

    private int compareNotCachedAccessSpecifiers(AccessSpecifier accessA, AccessSpecifier accessB)
    {
        // Order is access method, then pre-fresh setting, then protocol strategy; a pair with the
        // same method and setting but no protocol branch, such as Gen5, falls to the pre-fresh
        // difference.
        if (FieldAccessCriteria.ACCESS_METHOD.isSame(accessA, accessB))
        {
            if (FieldAccessCriteria.PRE_FRESH_SETTING.isSame(accessA, accessB))
            {
                if (FieldAccessCriteria.IS_BFILE.isSame(accessA, accessB))
                {
                    return bFile_groupStrategy.compare(accessA, accessB);
                }
                else if (FieldAccessCriteria.IS_CMNET.isSame(accessA, accessB))
                {
                    return cmnet_groupStrategy.compare(accessA, accessB);
                }
                else if (FieldAccessCriteria.IS_BPROP.isSame(accessA, accessB))
                {
                    return bProp_groupStrategy.compare(accessA, accessB);
                }
            }
            return FieldAccessCriteria.PRE_FRESH_SETTING.getDiff(accessA, accessB);
        }
        return FieldAccessCriteria.ACCESS_METHOD.getDiff(accessA, accessB);
    }
}
