/*
 * Records at most one MetaDataObjectBean per tid, which callers can later test for or fetch by
 * that tid.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.core.trend.MetaDataObjectBean;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

 class BadMetaDataHandler {
    private Map<Integer, MetaDataObjectBean> badMdobMap = new HashMap<>();

     boolean hasBadMetaData(int tid){ return badMdobMap.containsKey(tid);}
     MetaDataObjectBean getBadMetaData(int tid) { return badMdobMap.get(tid); }

    void addBadMetaData(@NotNull MetaDataObjectBean metaDataObjectBean) {
        // The first bean added for a tid is kept; later beans with the same tid are dropped, not
        // replaced.
        if (!hasBadMetaData(metaDataObjectBean.getTID())) {
            badMdobMap.put(metaDataObjectBean.getTID(), metaDataObjectBean);
        }
    }
}
