/*
 * Pairs a PgroupPath with either an explicit list of PropRef entries or a recurse flag. The list
 * constructor sets recurse to false. The path-only constructor sets recurse to true and uses an
 * empty list, so getPropertyRefList then yields an empty BACnetList.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.data;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;

import java.util.Collections;
import java.util.List;

public class PgroupPathGroup implements BACnetAny{
    private final PgroupPath pgroupPath;
    private final boolean recurse;
    private final List<PropRef> propRefList;

    public PgroupPathGroup(PgroupPath pgroupPath, List<PropRef> propRefList) {
        this.pgroupPath = pgroupPath;
        this.propRefList = propRefList;
        this.recurse = false;
    }

    @SuppressWarnings("unchecked")
    public PgroupPathGroup(PgroupPath pgroupPath) {
        this.pgroupPath = pgroupPath;
        this.propRefList = Collections.EMPTY_LIST;
        this.recurse = true;
    }

    /**
     * Wraps the stored list in a new BACnetList on each call.
     */
    public BACnetList<PropRef> getPropertyRefList() {
        return new BACnetList<>(propRefList);
    }

    public boolean isRecurse() {
        return recurse;
    }

    public PgroupPath getGroupPath() {
        return pgroupPath;
    }
}
