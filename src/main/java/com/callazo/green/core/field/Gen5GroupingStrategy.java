/*
 * Decides whether two access specifiers can share one Gen5 request group, and orders them by
 * device and then by object.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.data.AccessSpecifier;

public class Gen5GroupingStrategy implements GroupingStrategy {
    private boolean fdsCacheAccess;
    Gen5GroupingStrategy(boolean fdsOp) {
        this.fdsCacheAccess = fdsOp;
    }

    public boolean isInSameGroup(AccessSpecifier accessA, AccessSpecifier accessB) {
        // In cache mode, pairs with different cached settings are never grouped; cached pairs need
        // only the same cache device, while others also need the same device, object and pre-fresh
        // setting.
        if(fdsCacheAccess) {
            if(FieldAccessCriteria.CACHED_SETTING.isSame(accessA, accessB)) {
                if ( accessA.getAccessMethodSpec().isCached())
                    return FieldAccessCriteria.CACHE_DEVICE.isSame(accessA, accessB);

                return ( FieldAccessCriteria.DEVICE.isSame(accessA, accessB)
                        && FieldAccessCriteria.OBJECT.isSame(accessA, accessB)
                        && FieldAccessCriteria.PRE_FRESH_SETTING.isSame(accessA, accessB)
                );
            }

            return false;
        } else {
            return  FieldAccessCriteria.DEVICE.isSame(accessA, accessB)
                    && FieldAccessCriteria.OBJECT.isSame(accessA, accessB)
            ;
        }
    }

    /**
     * Ignores the cached settings, so it can return 0 for a pair that isInSameGroup keeps apart.
     */
    public int compare(AccessSpecifier accessA, AccessSpecifier accessB) {
        if ( !FieldAccessCriteria.DEVICE.isSame(accessA, accessB) )
            return FieldAccessCriteria.DEVICE.getDiff(accessA, accessB);
        else if ( !FieldAccessCriteria.OBJECT.isSame(accessA, accessB))
            return FieldAccessCriteria.OBJECT.getDiff(accessA, accessB);
        else
            return 0;
    }

}
