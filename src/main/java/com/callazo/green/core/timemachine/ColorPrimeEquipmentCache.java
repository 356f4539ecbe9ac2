package com.callazo.green.core.timemachine;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Cache of request data keyed by cache device; iteration yields the ColorCacheDeviceRequestData
 * entries.
 */
public interface ColorPrimeEquipmentCache extends Iterable<ColorCacheDeviceRequestData>
{
    interface Visitor<T> {
        void visit(T i) throws Exception;
    }

    ColorCacheDeviceRequestData getColorPrimeDevicesByCacheId(ColorCacheDeviceAddress cacheId);

    ColorPrimeDeviceIdEntry getColorPrimeDeviceByDeviceId(String id);

    /**
     * Adds the device entry to the request data if absent, then adds or replaces the program entry
     * of the given type.
     */
    ColorCacheDeviceRequestData addEntry(ColorCacheDeviceRequestData cacheDeviceRequestData, ColorPrimeDeviceIdEntry deviceIdEntry, int programNum, long eqDbid, ColorPrimeProgEntry.RequestType type);

    /**
     * Either or both flags may be set; when both are set, a color entry and a prime entry are
     * added for the same program number.
     */
    ColorCacheDeviceRequestData addEntry(ColorCacheDeviceRequestData cacheDeviceRequestData, ColorPrimeDeviceIdEntry deviceIdEntry, int programNum, long eqDbid, boolean color, boolean prime);

    /**
     * Insert an entry into the cache, if a matching entry is found it is replaced.
     * @param cacheDeviceRequestData The entry to insert.
     * @return The entry that was replaced if any.
     */
    ColorCacheDeviceRequestData insertEntry(ColorCacheDeviceRequestData cacheDeviceRequestData);

    int getCacheDeviceCount();

    List<ColorCacheDeviceAddress> getCacheIdList();

    int getDeviceCountByCacheDevice(ColorCacheDeviceAddress cacheId);

    int getTotalEntryCount();

    /**
     * Cause the given visitor to visit every child object of the cache request data entry that
     * matches the given cache id.
     */
    void visitAllProgEntries(ColorCacheDeviceAddress cacheId, Visitor<ColorPrimeProgEntry> progEntryVistor) throws Exception;
    
    /**
     * Cause the given visitor to visit every ProgEntry child object of the given ColorCacheDeviceRequestData object.
     */
    void visitAllProgEntries(ColorCacheDeviceRequestData cacheRequestData,  Visitor<ColorPrimeProgEntry> progEntryVistor) throws Exception;
    
    /**
     * Cause the given visitor to visit every entry in the cache.
     */
    void visitAllProgEntries(Visitor<ColorPrimeProgEntry> progEntryVistor) throws Exception;

    void visitAllColorCacheDeviceRequestEntries(Visitor<ColorCacheDeviceRequestData> colorCacheDeviceRequestDataVisitor) throws Exception;

    /**
     * Returns only group ids that do not start with the do-not-process prefix.
     */
    Set<String> getGroupdIds();
    
    List<ColorCacheDeviceRequestData> getColorCacheDeviceRequestDataList(String groupId);

    void clearValues();
    /**
     * With true, entries are kept and only their values are reset; with false, every entry is
     * removed.
     */
    void clear(boolean clearOnlyValues);
    void removeCacheDevice(ColorCacheDeviceAddress colorCacheDevId);
    boolean hasCacheDeviceEntry(ColorCacheDeviceAddress colorCacheDevId);
    ColorCacheDeviceAddress getCacheDeviceIdForDeviceId(String deviceId);

    boolean hasEntry(String deviceId);

    /**
     * Lists cache devices whose request data was marked stale when it was replaced.
     */
    List<ColorCacheDeviceAddress> getStaleCacheIdList();

    Iterator iterator();
}
