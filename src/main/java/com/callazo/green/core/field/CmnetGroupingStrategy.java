package com.callazo.green.core.field;

import com.callazo.green.core.data.AccessSpecifier;

import java.util.Comparator;

/**
 * If fdsCacheAccess is true, this strategy will be used to group cache uploads.
 * Otherwise it will group properties and other upload and download requests.
 */
class CmnetGroupingStrategy implements GroupingStrategy, Comparator<AccessSpecifier>
{
    /**
     * Selects between the two grouping rules described in the class comment.
     */
    private boolean fdsCacheAccess;

    /**
     * This constructor specifies whether this grouping strategy will be used for cache uploads or
     * properties and other so-called download requests.
     *
     * @param cacheAccess true if this grouping is for cache uploads; false for properties and other downloads
     */
    CmnetGroupingStrategy(boolean cacheAccess)
    {
        fdsCacheAccess = cacheAccess;
    }

    /**
     * This method determines whether the two provided AccessSpecifier objects belong in the same group.
     * @param accessA the first access specifier object to consider
     * @param accessB the second access specifier object to consider
     * @return true if the two objects should be in the same group; false otherwise
     */
    @Override
    public boolean isInSameGroup(AccessSpecifier accessA, AccessSpecifier accessB)
    {
        if (!FieldAccessCriteria.SITE.isSame(accessA, accessB)) return false;
        if (!FieldAccessCriteria.GATEWAY.isSame(accessA, accessB)) return false;
        // if properties, everything must be the same
        if (!fdsCacheAccess)
        {
            // For properties and downloads, two specifiers share a group only when site, gateway,
            // CM, FB and access type all match.
            return FieldAccessCriteria.CM.isSame(accessA, accessB) && FieldAccessCriteria.FB.isSame(accessA, accessB) && FieldAccessCriteria.ACCESS_TYPE.isSame(accessA, accessB);
        }
        else
        {
            // both must have the same cached setting
            if (!FieldAccessCriteria.CACHED_SETTING.isSame(accessA, accessB)) return false;
            // if one of them requires a cache node, then they both are the same
            if (accessA.getAccessMethodSpec().isCached()) return true;

            // the basic hardware must all be the same
            return FieldAccessCriteria.CM.isSame(accessA, accessB) && FieldAccessCriteria.FB.isSame(accessA, accessB) && FieldAccessCriteria.ACCESS_TYPE.isSame(accessA, accessB);
        }
    }

    /**
     * Orders access specifiers by site, gateway, CM, FB, access type and offset.
     *
     * @param accessA the first access specifier object to consider
     * @param accessB the second access specifier object to consider
     * @return the difference of the first criterion on which the two objects differ
     */
    @Override
    public int compare(AccessSpecifier accessA, AccessSpecifier accessB)
    {
        // Sorting goes from the coarsest criterion to the finest, so specifiers that can be
        // grouped end up next to each other, ordered by offset.
        if (!FieldAccessCriteria.SITE.isSame(accessA, accessB)) return FieldAccessCriteria.SITE.getDiff(accessA, accessB);
        if (!FieldAccessCriteria.GATEWAY.isSame(accessA, accessB)) return FieldAccessCriteria.GATEWAY.getDiff(accessA, accessB);
        if (!FieldAccessCriteria.CM.isSame(accessA, accessB)) return FieldAccessCriteria.CM.getDiff(accessA, accessB);
        if (!FieldAccessCriteria.FB.isSame(accessA, accessB)) return FieldAccessCriteria.FB.getDiff(accessA, accessB);
        if (!FieldAccessCriteria.ACCESS_TYPE.isSame(accessA, accessB)) return FieldAccessCriteria.ACCESS_TYPE.getDiff(accessA, accessB);
        return FieldAccessCriteria.OFFSET.getDiff(accessA, accessB);
    }
}
