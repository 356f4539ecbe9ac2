package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Process-wide cache of trend records keyed by trend source path. Entries expire by age only when
 * nothing holds a reference to them, and the static enable flag gates reference counting.
 */
public class TrendFieldCache {

    private long oldestCacheItem;

    /*
        -- CachedTrend Map Item
            * Has the system time the item was inserted (used for expiration)
            * List of CoreTrendRecords, or the failure met while reading them
    */
    public static class TrendFieldCacheItemContainer {
        private final long insertionTime; // Original system time cache item was created
        private List<CoreTrendRecord> fieldTrendList; // cached records once retrieve is performed
        private final CJException fieldAccessFailureReason; // failure to get cached records rather than doing retrieve
        private long accessCount = 0; // count of number of times the cache item is accessed
        private AtomicLong referenceCount; // counter for number of references against cache item.


        /**
         * Filled entry: the records are present and there is no failure.
         */
        public TrendFieldCacheItemContainer(long insertionTime, @NotNull List<CoreTrendRecord> fieldTrendList) {
            referenceCount = new AtomicLong(0);
            this.insertionTime = insertionTime;
            this.fieldTrendList = fieldTrendList;
            this.fieldAccessFailureReason = null;
        }

        /**
         * Failure entry: the record list is empty rather than null, so hasCachedFieldTrends
         * reports it as cached while the failure is read separately.
         */
        public TrendFieldCacheItemContainer(long insertionTime, @NotNull CJException fieldAccessFailureReason) {
            referenceCount = new AtomicLong(0);
            this.insertionTime = insertionTime;
            this.fieldTrendList = Collections.emptyList();
            this.fieldAccessFailureReason = fieldAccessFailureReason;
        }

        /**
         * Placeholder entry made when a reference is taken before any records exist; a null list
         * marks it as unfilled so addFieldTrends can fill it in place.
         */
        public TrendFieldCacheItemContainer(long insertionTime) {
            referenceCount = new AtomicLong(0);
            this.insertionTime = insertionTime;
            this.fieldTrendList = null;
            this.fieldAccessFailureReason = null;
        }

        protected List<CoreTrendRecord> getFieldTrendList() {
            return fieldTrendList;
        }

        public int getRecordCount() {
            return fieldTrendList == null ? 0 : fieldTrendList.size();
        }

        public void incrementAccessCount() { this.accessCount += 1L; }

        public void incrementReferenceCount() { this.referenceCount.incrementAndGet(); }

        public void decrementReferenceCount() { this.referenceCount.decrementAndGet(); }

        public long getReferenceCount() {
            return referenceCount.get();
        }

        /**
         * Integer division truncates, so 1999 ms of age reads as 1 second.
         */
        public long getAgeSecs() {
            return (System.currentTimeMillis() - insertionTime) / 1000L;
        }

        public long getAccessCount() {
            return accessCount;
        }

        public void setFieldTrendList(List<CoreTrendRecord> fieldTrendList) { this.fieldTrendList = fieldTrendList; }

        public CJException getFieldAccessFailureReason() {
            return fieldAccessFailureReason;
        }

        /**
         * Only data records count, and 0 doubles as the "unset" marker. A record stamped exactly
         * at epoch would therefore be replaced by any later data record.
         */
        public Date getOldestSampleTime() {
            // Oldest timestamp among the data records; epoch when there are none

            Date oldestSampleTime = new Date(0L);

            if (fieldTrendList != null) {
                for (CoreTrendRecord trendRecord : fieldTrendList) {
                    if (trendRecord.getIsTypeData()) {
                        if (trendRecord.getTimestamp().getTime() < oldestSampleTime.getTime() ||
                                oldestSampleTime.getTime() == 0L) {
                            oldestSampleTime = trendRecord.getTimestamp();
                        }
                    }

                }
            }
            return oldestSampleTime;
        }

    }

    public static boolean fieldCacheEnabled = true;

    public static void incrementReferenceCount(String trendSourcePathKey) {
        if(fieldCacheEnabled) {
            TrendFieldCache fieldCache = TrendFieldCache.getInstance();
            fieldCache.recordReference(trendSourcePathKey);
        }

    }

    public static void decrementReferenceCount(String trendSourcePathKey) {
        if(fieldCacheEnabled) {
            TrendFieldCache fieldCache = TrendFieldCache.getInstance();
            fieldCache.unRecordReference(trendSourcePathKey);
        }
    }

    /**
     * Turning the cache off drops every entry, including referenced ones. Turning it back on
     * starts empty.
     */
    public static boolean toggleFieldCacheEnabled() {
        fieldCacheEnabled = !fieldCacheEnabled;
        if(!fieldCacheEnabled && instance!=null) {
            instance.clearCache();
        }

        return fieldCacheEnabled;
    }

    private static TrendFieldCache instance = null;

    // Map key will be the trendSourcePath
    private final Map<String, TrendFieldCacheItemContainer> fieldTrendCacheMap;
    private final long fieldTrendCacheExpirationMillis;
    private final long fieldTrendCacheSizeLimit;


    /**
     * The limits apply only on the first call. Later calls return the existing instance whatever
     * arguments they pass.
     */
    protected static TrendFieldCache getInstance(long fieldTrendCacheExpirationSecs, long fieldTrendCacheSizeLimit) {
        synchronized (TrendFieldCache.class) {
            if (instance == null) {
                instance = new TrendFieldCache(fieldTrendCacheExpirationSecs, fieldTrendCacheSizeLimit);
            }
            return instance;
        }
    }
    /**
     * Defaults are 300 seconds expiry (5 * 60) and a 2048-entry size limit (2 * 1024), unless
     * product properties override them.
     */
    public static TrendFieldCache getInstance() {
        return TrendFieldCache.getInstance(CJProduct.getLongProperty("fieldTrendCacheExpirationSecs", 5L * 60L),
                CJProduct.getLongProperty("fieldTrendCacheSizeLimit", 2L*1024L));
    }

    /*
        fieldTrendCacheExpirationSecs - Trend Cache Expiration in seconds

    */
    protected TrendFieldCache(long fieldTrendCacheExpirationSecs, long fieldTrendCacheSizeLimit) {
        oldestCacheItem = 0L;
        fieldTrendCacheMap = new HashMap<>();
        this.fieldTrendCacheExpirationMillis = fieldTrendCacheExpirationSecs * 1000L;
        this.fieldTrendCacheSizeLimit = fieldTrendCacheSizeLimit;
    }

    private void clearCache() {
        fieldTrendCacheMap.clear();
    }

    public boolean isFieldCacheEnabled() {
        return fieldCacheEnabled;
    }

    /**
     * Expiration runs first, so an entry past its age with no references reads as absent. A
     * placeholder with a null list also reads as absent.
     */
    public synchronized boolean hasCachedFieldTrends(String trendSourcePath) {
        // Expire stale entries first, then check
        this.expireCacheItems();
        TrendFieldCacheItemContainer fieldTrendItem = fieldTrendCacheMap.get(trendSourcePath);
        return (fieldTrendItem != null) && (fieldTrendItem.getFieldTrendList() != null);

    }

    /**
     * Throws NullPointerException if the key is missing or its list is still null, so callers
     * check hasCachedFieldTrends first. Returns a copy, so callers cannot alter the cached list.
     */
    public synchronized List<CoreTrendRecord> findCachedFieldTrends(String trendSourcePath) {
        // Does not guard against the case where the trendSourcePath no longer exists in the cache
        TrendFieldCacheItemContainer fieldTrends = fieldTrendCacheMap.get(trendSourcePath);
        fieldTrends.incrementAccessCount();
        return fieldTrends.getFieldTrendList().stream().collect(Collectors.toList());
    }

    public synchronized CJException findCachedFieldTrendsException(String trendSourcePath) {
        return (fieldTrendCacheMap.get(trendSourcePath) != null ? fieldTrendCacheMap.get(trendSourcePath).getFieldAccessFailureReason() : null);
    }

    synchronized TrendFieldCacheItemContainer findTrendCacheFieldItem(String trendSourcePathKey) {

        return (fieldTrendCacheMap.get(trendSourcePathKey) != null ? fieldTrendCacheMap.get(trendSourcePathKey) : null);

    }

    /**
     * The incoming list is copied. An unfilled placeholder is filled in place to keep its
     * reference count and insertion time. Otherwise a fresh entry replaces it, which resets the
     * count to zero.
     */
    public synchronized void addFieldTrends(String trendSourcePath, List<CoreTrendRecord> fieldTrendsList) {

        // check if there is already an item in the cache that can be filled in
        TrendFieldCacheItemContainer fieldCacheEntry = fieldTrendCacheMap.get(trendSourcePath);
        List<CoreTrendRecord> locFieldTrendsList = fieldTrendsList.stream().collect(Collectors.toList());
        // could have empty entry
        if(fieldCacheEntry!=null && fieldCacheEntry.getFieldTrendList() == null) {
            fieldCacheEntry.setFieldTrendList(locFieldTrendsList);
        } else {
            // Add a new entry into the cache as it appears to be missing or there is the case
            // where there was a previous field access failure
            fieldTrendCacheMap.put(trendSourcePath, new TrendFieldCacheItemContainer(System.currentTimeMillis(), locFieldTrendsList));
        }

    }

    /**
     * Replaces any existing entry, which discards its records and reference count.
     */
    public synchronized void addFieldAccessFailure(String trendSourcePath, @NotNull CJException fieldAccessFailureReason) {
        TrendFieldCacheItemContainer fieldCacheEntry = new TrendFieldCacheItemContainer(System.currentTimeMillis(), fieldAccessFailureReason);
        fieldTrendCacheMap.put(trendSourcePath, fieldCacheEntry);
    }

    /**
     * oldestCacheItem lets the full scan be skipped until the oldest surviving entry could have
     * expired. It starts at 0, so the first call always scans.
     */
    private synchronized void expireCacheItems() {
        long currentSystemTime = System.currentTimeMillis();
        // Make sure that we are only trolling the cache entries if we have reached at least one entry eligible for purge
        if((currentSystemTime - oldestCacheItem) >= fieldTrendCacheExpirationMillis) {
            long locOldestCacheTime = 0L;

            Iterator<Map.Entry<String,TrendFieldCacheItemContainer>> iter = fieldTrendCacheMap.entrySet().iterator();
            while(iter.hasNext() ) {
                Map.Entry<String, TrendFieldCacheItemContainer> entry = iter.next();
                // An entry is kept while referenced even when stale. Its insertion time then still
                // counts toward the next scan threshold.
                if(entry.getValue().insertionTime <= (currentSystemTime - fieldTrendCacheExpirationMillis) &&
                    entry.getValue().getReferenceCount() == 0L) {
                    // remove unreferenced entry from cache map as it is past its expiration time
                    iter.remove();
                } else {
                    // if part of in-use, then note the oldest remaining
                    if(locOldestCacheTime == 0L) {
                        locOldestCacheTime = entry.getValue().insertionTime;
                    } else if(entry.getValue().insertionTime < locOldestCacheTime) {
                        locOldestCacheTime = entry.getValue().insertionTime;
                    }
                }

            }

            // Zero when the map is empty, so the next call scans again.
            oldestCacheItem = locOldestCacheTime;

        }

    }

    public void triggerCacheExpiration() {
        this.expireCacheItems();
    }

    public Integer getCacheSize() {
        return fieldTrendCacheMap.size();
    }

    public Map<String, TrendFieldCacheItemContainer> getCacheMap() {
        return fieldTrendCacheMap;
    }


    /**
     * Taking a reference on an unknown key creates an empty placeholder, which protects the key
     * from expiry until the reference is released.
     */
    protected synchronized void recordReference(String trendSourcePathKey) {
        TrendFieldCacheItemContainer fieldCacheItem;

        fieldCacheItem = fieldTrendCacheMap.get(trendSourcePathKey);
        if(fieldCacheItem == null) {
            fieldCacheItem = new TrendFieldCacheItemContainer(System.currentTimeMillis());
            fieldTrendCacheMap.put(trendSourcePathKey, fieldCacheItem);
        }
        fieldCacheItem.incrementReferenceCount();
    }

    /**
     * Unknown keys are ignored. There is no floor at zero, so unbalanced decrements can drive the
     * count negative.
     */
    protected synchronized void unRecordReference(String trendSourcePathKey) {
        if(fieldTrendCacheMap.containsKey(trendSourcePathKey)) {
            fieldTrendCacheMap.get(trendSourcePathKey).decrementReferenceCount();
        }
    }

    // Capacity is valued with the expectation that new cache items can be added against the full capacity
    public boolean hasCapacity() {
        return this.getCacheSize() >= 0 && this.getCacheSize() < fieldTrendCacheSizeLimit;
    }

}
