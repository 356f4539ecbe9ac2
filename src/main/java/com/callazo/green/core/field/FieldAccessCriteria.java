/*
 * Criteria that compare two AccessSpecifiers on a single attribute, each getDiff returning a
 * negative, zero or positive value as in a comparator. isSame defaults to getDiff being zero. The
 * IS_CMNET, IS_BFILE, IS_BPROP and IS_GEN5 constants instead report sameness only when both
 * specifiers use that access method, while ordering through ACCESS_METHOD. The boolean criteria
 * place the true side first. Numeric criteria subtract fields, so site 5 against site 3 gives 2.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.CachedBACnetAccessMethod;
import com.callazo.green.core.data.AccessSpecifier;

enum FieldAccessCriteria {
    /**
     * Cached specifiers sort before uncached ones.
     */
    CACHED_SETTING () {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            if (accessA.getAccessMethodSpec().isCached() == accessB.getAccessMethodSpec().isCached())
                return 0;
            if (accessA.getAccessMethodSpec().isCached())
                return -1;
            else
                return 1;
        }
    },
    IS_CMNET () {
        boolean isSame(AccessSpecifier accessA, AccessSpecifier accessB) {
            // Two specifiers both using BFILE are not "same" here, even though getDiff would be
            // zero for them.
            return (accessA.getMethodAsEnum() ==AccessMethod.ACCESS_METHOD_CMNET) &&
                    (accessB.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_CMNET);
        }
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return ACCESS_METHOD.getDiff(accessA, accessB);
        }
    },
    IS_BFILE () {
        boolean isSame(AccessSpecifier accessA, AccessSpecifier accessB) {
            return (accessA.getMethodAsEnum() ==AccessMethod.ACCESS_METHOD_BFILE) &&
                    (accessB.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BFILE);
        }
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return ACCESS_METHOD.getDiff(accessA, accessB);
        }
    },
    IS_BPROP () {
        boolean isSame(AccessSpecifier accessA, AccessSpecifier accessB) {
            return (accessA.getMethodAsEnum() ==AccessMethod.ACCESS_METHOD_BPROP) &&
                    (accessB.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BPROP);
        }
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return ACCESS_METHOD.getDiff(accessA, accessB);
        }
    },
    SITE () {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return accessA.getSite() - accessB.getSite();
        }
    },
    GATEWAY () {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return accessA.getGcm() - accessB.getGcm();
        }
    },
    CM () {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return accessA.getCm() - accessB.getCm();
        }
    },
    FB () {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return accessA.getFb() - accessB.getFb();
        }

    },
    ACCESS_TYPE() {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            AccessType typeA = accessA.getTypeAsEnum();
            AccessType typeB = accessB.getTypeAsEnum();
            if(typeA == typeB)
                return 0;
            // Apart from the ISPC and OSPC pair, differing types compare as -1 when A is STAT and
            // as 1 otherwise.
            if((typeA == AccessType.ACCESS_TYPE_ISPC || typeA == AccessType.ACCESS_TYPE_OSPC) &&
                    (typeB == AccessType.ACCESS_TYPE_ISPC ||typeB == AccessType.ACCESS_TYPE_OSPC)) {
                // ISPC and OSPC types are treated as equal
                return 0;
            }

            if (accessA.getTypeAsEnum() == AccessType.ACCESS_TYPE_STAT) {
                return -1;
            } else {
                return 1;
            }
        }
    },
    OFFSET () {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return accessA.getOffset() - accessB.getOffset();
        }
    },
    CACHE_DEVICE() {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            // Both specifiers must have a CachedBACnetAccessMethod, or the cast throws
            // ClassCastException.
            CachedBACnetAccessMethod accessMethodA = (CachedBACnetAccessMethod) accessA.getAccessMethodSpec();
            CachedBACnetAccessMethod accessMethodB = (CachedBACnetAccessMethod) accessB.getAccessMethodSpec();
            return accessMethodA.getMyCacheAsInt() - accessMethodB.getMyCacheAsInt();
        }
    },
    DEVICE() {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return accessA.getDeviceAsInt() - accessB.getDeviceAsInt();
        }
    },
    OBJECT() {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return accessA.getObjectAsInt() - accessB.getObjectAsInt();
        }
    },
    UPLOADED_PARS() {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            // Specifiers whose owners are already uploaded sort first.
            boolean aIsUploaded = accessA.getOwner().getIsUploaded();
            boolean bIsUploaded = accessB.getOwner().getIsUploaded();

            if(aIsUploaded == bIsUploaded)
                return 0;

            if(aIsUploaded)
                return -1;
            else
                return 1;
        }
    },
    ACCESS_METHOD() {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            // Orders by enum declaration position, so the result is the difference of the two
            // ordinals.
            return accessA.getMethodAsEnum().compareTo(accessB.getMethodAsEnum());
        }
    },
    PRE_FRESH_SETTING() {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            // Specifiers needing a pre-fresh sort first.
            if(accessA.getNeedsPreFresh() == accessB.getNeedsPreFresh())
                return 0;
            if(accessA.getNeedsPreFresh())
                return -1;
            else
                return 1;
        }
    },
    PROP_SIZE() {
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return accessA.getPropSize() - accessB.getPropSize();
        }
    },
    IS_GEN5 () {
        boolean isSame(AccessSpecifier accessA, AccessSpecifier accessB) {
            return (accessA.getMethodAsEnum() ==AccessMethod.ACCESS_METHOD_GEN5) &&
                    (accessB.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_GEN5);
        }
        int getDiff(AccessSpecifier accessA, AccessSpecifier accessB) {
            return ACCESS_METHOD.getDiff(accessA, accessB);
        }
    };

    /**
     * Default sameness for the criteria that do not override it: zero difference means equal.
     */
    boolean isSame(AccessSpecifier accessA, AccessSpecifier accessB) {
        return getDiff(accessA, accessB) == 0;
    }

    abstract int getDiff(AccessSpecifier accessA, AccessSpecifier accessB);
}
