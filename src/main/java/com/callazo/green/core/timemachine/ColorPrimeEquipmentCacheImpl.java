/*
 * Stores request data for each cache device in a map keyed by the device instance id of its
 * address, in three levels: request data, then the devices under it, then each device's program
 * entries. addEntry fills a request data object that the caller then hands to insertEntry, which
 * stores it and carries the stale state over from any entry it replaces. Queries, counts and
 * visitors walk those three levels, and lookups by device id scan every stored entry in turn.
 * Returned objects are the stored entries themselves, so changes made through them show up in the
 * cache.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

public class ColorPrimeEquipmentCacheImpl implements ColorPrimeEquipmentCache
{
    private static final CJTrace trace = new CJTrace(ColorPrimeEquipmentCacheImpl.class);

    /**
     * Keyed by Integer instance id, so iteration is in ascending id order and, being a concurrent
     * skip list, iteration does not throw when the map changes during a walk.
     */
    ConcurrentSkipListMap<Integer,ColorCacheDeviceRequestData> colorProgCacheMap = new ConcurrentSkipListMap<>();

    static ColorPrimeEquipmentCache createInstance()
    {
        return new ColorPrimeEquipmentCacheImpl();
    }

    static ColorPrimeEquipmentCache createLockedInstance()
    {
        // Wraps a fresh unlocked instance in ColorPrimeEquipmentCacheLockedImpl.
        return new ColorPrimeEquipmentCacheLockedImpl(new ColorPrimeEquipmentCacheImpl());
    }
    
    protected ColorPrimeEquipmentCacheImpl()
    {
    }

    /**
     * If found, the returned object is the actual entry in the cache, not a copy.
     */
    public ColorCacheDeviceRequestData getColorPrimeDevicesByCacheId(ColorCacheDeviceAddress cacheId)
    {
        // Only the device instance id of the address is used, so two addresses with the same
        // instance id share one slot. A null cacheId throws a NullPointerException.
        return colorProgCacheMap.get(cacheId.getDeviceInstanceId());
    }

    /**
     * Returns the first device with an equal id, scanning cache devices in ascending instance-id
     * order, or null when none matches. A null devId throws a NullPointerException.
     */
    public ColorPrimeDeviceIdEntry getColorPrimeDeviceByDeviceId(String devId)
    {
        // note add method maps by cache device id, so a linear search for the device id is required
        for (ColorCacheDeviceRequestData gatewayEntry : colorProgCacheMap.values())
        {
            for (ColorPrimeDeviceIdEntry deviceEntry : gatewayEntry.getColorPrimeDeviceList())
            {
                if (devId.equals(deviceEntry.getDeviceId()))
                {
                    return deviceEntry;
                }
            }
        }
        if (trace.detail) {
            trace.info("Device id: " + devId + " not found in cache.");
        }
        return null;
    }
        
    /*
     * Adds the device and a program entry of the given type to the given request data.
     */
    public ColorCacheDeviceRequestData addEntry(ColorCacheDeviceRequestData cacheDeviceRequestData,
                                                ColorPrimeDeviceIdEntry newDeviceId,
                                                int programNum,
                                                long eqDbid,
                                                ColorPrimeProgEntry.RequestType type)
    {
        // The enum is turned into the two flags, so Color adds only a color entry and Prime only a
        // prime entry. If type is neither value, no program entry is added.
        return addEntry(cacheDeviceRequestData, newDeviceId, programNum, eqDbid, type == ColorPrimeProgEntry.RequestType.Color, type == ColorPrimeProgEntry.RequestType.Prime);
    }

    /**
     * Does not touch the map; the returned object must still be passed to insertEntry to be
     * stored. When a device with the same id is already present, that existing entry is reused and
     * newDeviceId, including its field-response id, is dropped. With both color and prime true,
     * two program entries are added for the same program number.
     */
    public ColorCacheDeviceRequestData addEntry(ColorCacheDeviceRequestData cacheDeviceRequestData,
                                                ColorPrimeDeviceIdEntry newDeviceId,
                                                int programNum,
                                                long eqDbid,
                                                boolean color,
                                                boolean prime)
    {
        // first check if this device already exists
        ColorPrimeDeviceIdEntry deviceIdEntry = cacheDeviceRequestData.getColorPrimeDeviceIdEntry(newDeviceId.getDeviceId());

        ColorPrimeProgEntry programNumEntry;

        // It doesn't exists so add it
        if (deviceIdEntry == null)
        {
            cacheDeviceRequestData.add(newDeviceId);
            deviceIdEntry = newDeviceId;
        }

        // replace any matching entry for this program num
        if (color)
        {
            programNumEntry = new ColorPrimeProgEntry(deviceIdEntry.getFieldResponseDeviceId(), programNum,
                                                     eqDbid, ColorPrimeProgEntry.RequestType.Color);
            // Removing before adding means an entry that ColorPrimeProgEntry.equals treats as
            // equal is replaced rather than duplicated, and the new entry goes to the end of the
            // list.
            deviceIdEntry.remove(programNumEntry);
            deviceIdEntry.add(programNumEntry);
        }

        if (prime)
        {
            programNumEntry = new ColorPrimeProgEntry(deviceIdEntry.getFieldResponseDeviceId(), programNum,
                                                     eqDbid, ColorPrimeProgEntry.RequestType.Prime);
            deviceIdEntry.remove(programNumEntry);
            deviceIdEntry.add(programNumEntry);
        }

        return cacheDeviceRequestData;
    }

    public ColorCacheDeviceRequestData insertEntry(ColorCacheDeviceRequestData newCacheDeviceRequestData)
    {
        ColorCacheDeviceRequestData oldCacheDeviceRequestData;
        // replace succeeds only when the key is already present; otherwise it returns null and the
        // entry is put in as new, which leaves its stale state as it was built.
        oldCacheDeviceRequestData = colorProgCacheMap.replace(newCacheDeviceRequestData.getCacheId().getDeviceInstanceId(), newCacheDeviceRequestData);
        if (oldCacheDeviceRequestData == null)
        {
            colorProgCacheMap.put(newCacheDeviceRequestData.getCacheId().getDeviceInstanceId(), newCacheDeviceRequestData);
        } else
        {
            // set the stale flag if necessary
            long oldTime =  oldCacheDeviceRequestData.getStaleTime();
            // The newer data stays stale when the old entry's stale time is later. For example,
            // old 5000 and new 3000 calls markStale(5000), while old 3000 and new 5000, or equal
            // times, clear the stale state.
            if (oldTime > newCacheDeviceRequestData.getStaleTime())
            {
                if (trace.verbose)
                {
                    trace.info("Marking stale: " + newCacheDeviceRequestData.getCacheId());
                }
                newCacheDeviceRequestData.markStale(oldTime);
            } else {
                if (trace.verbose)
                {
                    trace.info("Clearing stale: " + newCacheDeviceRequestData.getCacheId());
                }
                newCacheDeviceRequestData.clearStale();
            }
        }
        return oldCacheDeviceRequestData;
    }

    public int getCacheDeviceCount()
    {
        return colorProgCacheMap.size();
    }
    
    public List<ColorCacheDeviceAddress> getCacheIdList ()
    {
        List<ColorCacheDeviceAddress> cacheIdList = new ArrayList<ColorCacheDeviceAddress>();
        for (ColorCacheDeviceRequestData gatewayEntry : colorProgCacheMap.values())
        {
            cacheIdList.add(gatewayEntry.getCacheId());
        }

        return cacheIdList;
    }

    public int getDeviceCountByCacheDevice(ColorCacheDeviceAddress cacheId)
    {
        ColorCacheDeviceRequestData cacheDeviceRequestData;
        cacheDeviceRequestData = getColorPrimeDevicesByCacheId(cacheId);
        
        if (cacheDeviceRequestData != null)
        {
            return cacheDeviceRequestData.getColorPrimeDeviceList().size();
        }

        return 0;
    }

    /**
     * Sums the program entries of every device under every cache device. For example, two cache
     * devices whose devices hold 2 and 3 program entries give 5.
     */
    public int getTotalEntryCount()
    {
        Iterator iter = colorProgCacheMap.values().iterator();
        ColorCacheDeviceRequestData entry;
        int totalEntryCount = 0;
            
        while (iter.hasNext())
        {
            entry = (ColorCacheDeviceRequestData)iter.next();
            Iterator innerIter = entry.getColorPrimeDeviceList().iterator();

            while (innerIter.hasNext())
            {
                ColorPrimeDeviceIdEntry innerEntry = (ColorPrimeDeviceIdEntry) innerIter.next();
                totalEntryCount += innerEntry.getColorPrimeEquList().size();
            }
        }
        
        return totalEntryCount;
    }

    /**
     * Any exception from the visitor propagates and ends the walk at that entry.
     */
    private void visitAllRequestDataEntries(ColorPrimeEquipmentCache.Visitor<ColorCacheDeviceRequestData> requestDataVistor) throws Exception
    {
        Iterator iter = colorProgCacheMap.values().iterator();

        while (iter.hasNext())
        {
            requestDataVistor.visit((ColorCacheDeviceRequestData)iter.next());
        }
    }

    public void visitAllProgEntries(ColorCacheDeviceAddress cacheDeviceId, ColorPrimeEquipmentCache.Visitor<ColorPrimeProgEntry> progEntryVistor) throws Exception
    {
        visitAllProgEntries(getColorPrimeDevicesByCacheId(cacheDeviceId), progEntryVistor);
    }
    
    /**
     * A null argument, such as from an unknown cache id passed to the overload above, visits
     * nothing.
     */
    public void visitAllProgEntries(ColorCacheDeviceRequestData cacheRequestData,  ColorPrimeEquipmentCache.Visitor<ColorPrimeProgEntry> progEntryVistor) throws Exception
    {
        if (cacheRequestData == null)
        {
            return;
        }
        
        Iterator innerIter = cacheRequestData.getColorPrimeDeviceList().iterator();
        while (innerIter.hasNext())
        {
            ColorPrimeDeviceIdEntry innerEntry = (ColorPrimeDeviceIdEntry) innerIter.next();
            Iterator innerInnerIter = innerEntry.getColorPrimeEquList().iterator();
            while (innerInnerIter.hasNext())
            {
                progEntryVistor.visit((ColorPrimeProgEntry) innerInnerIter.next());
            }
        }

    }

    public void visitAllProgEntries(ColorPrimeEquipmentCache.Visitor<ColorPrimeProgEntry> progEntryVistor) throws Exception
    {
        for (ColorCacheDeviceRequestData entry : colorProgCacheMap.values())
        {
            for (ColorPrimeDeviceIdEntry innerEntry : entry.getColorPrimeDeviceList())
            {
                Iterator innerInnerIter = innerEntry.getColorPrimeEquList().iterator();
                while (innerInnerIter.hasNext())
                {
                    progEntryVistor.visit((ColorPrimeProgEntry) innerInnerIter.next());
                }
            }
        }
    }

    public void visitAllColorCacheDeviceRequestEntries(ColorPrimeEquipmentCache.Visitor<ColorCacheDeviceRequestData> colorCacheDeviceRequestDataVisitor) throws Exception
    {
        for (ColorCacheDeviceRequestData entry : colorProgCacheMap.values())
        {
            colorCacheDeviceRequestDataVisitor.visit(entry);
        }
    }

    /**
     * Group ids that start with the configured calculator's do-not-process prefix are skipped. The
     * TreeSet sorts and removes duplicates, so group ids B, A, B give [A, B]. If anything throws,
     * the error is logged and whatever was collected so far is returned.
     */
    public Set<String> getGroupdIds()
    {
        // a sorted set of the group ids that are to be processed
        final Set<String> groupIdSet = new TreeSet<>();
        try
        {
            ColorPrimeGroupIdCalculator groupIdCalculator = TimeMachineMain.getTmConfigContext().getGroupIdCalculator();
            final String dnpIndicator = (String) groupIdCalculator.getDoNotProcessIndicator();
            visitAllRequestDataEntries(new ColorPrimeEquipmentCache.Visitor<ColorCacheDeviceRequestData>()
            {
                public void visit (ColorCacheDeviceRequestData cacheEntry)
                {
                    if (!cacheEntry.getGroupId().startsWith(dnpIndicator))
                    {
                        groupIdSet.add(cacheEntry.getGroupId());
                    }
                }
            });
        }
        catch (Exception e)
        {
            trace.error("Unexpected while generating group id set.", e);
            e.printStackTrace();
        }
        return groupIdSet;
    }

    /**
     * Matches group ids exactly. A null groupId throws inside the visitor, which is logged, and an
     * empty list is returned.
     */
    public List<ColorCacheDeviceRequestData> getColorCacheDeviceRequestDataList(final String groupId)
    {
        final List<ColorCacheDeviceRequestData> requestDataList = new ArrayList<ColorCacheDeviceRequestData>();

        try
        {
            visitAllRequestDataEntries(new ColorPrimeEquipmentCache.Visitor<ColorCacheDeviceRequestData>()
            {
                public void visit (ColorCacheDeviceRequestData cacheEntry)
                {
                    if (groupId.equals(cacheEntry.getGroupId()))
                    {
                        requestDataList.add(cacheEntry);
                    }
                }
            });
        }
        catch (Exception e)
        {
            trace.error("Unexpected while generating request data list.", e);
        }
        return requestDataList;
    }

    /**
     * Sets every program entry's value to null while leaving the cache devices, devices and
     * program entries in place. An exception from setValue ends the pass and is ignored.
     */
    public void clearValues()
    {
        try
        {
            visitAllProgEntries(new ColorPrimeEquipmentCache.Visitor<ColorPrimeProgEntry>(){
                public void visit (ColorPrimeProgEntry cacheEntry) throws Exception
                {
                    cacheEntry.setValue(null);
                }
            });
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Clears all the color cache data for every equipment being tracked.
     * @param clearOnlyValues if true only the values are cleared, otherwise all entries are removed
     */
    public void clear(boolean clearOnlyValues)
    {
        if (trace.detail)
        {
            trace.info("Clearing color cache.");
        }
        
        if (clearOnlyValues)
        {
            clearValues();
        }
        else
        {
            // Removes every cache device entry, and with them all their devices and program
            // entries.
            colorProgCacheMap.clear();
        }
    }

    public void removeCacheDevice(ColorCacheDeviceAddress colorCacheDevId)
    {
        // Removal is by device instance id, matching how entries are stored.
        colorProgCacheMap.remove(colorCacheDevId.getDeviceInstanceId());
    }
    
    public boolean hasCacheDeviceEntry(ColorCacheDeviceAddress cacheDeviceId)
    {
        return getColorPrimeDevicesByCacheId(cacheDeviceId) != null;
    }

    /**
     * Each cache device is checked first against its own address string, then against the ids of
     * its devices. The first match in ascending instance-id order wins, and null means no match.
     */
    public ColorCacheDeviceAddress getCacheDeviceIdForDeviceId(String devId)
    {
        for (ColorCacheDeviceRequestData reqData : colorProgCacheMap.values())
        {
            // the id may be that of the cache device itself
            if (reqData.getCacheId().toString().equals(devId))
            {
                return reqData.getCacheId();
            }

            // search each color prime device looking for a match
            // note add method maps by cache device id, so a linear search for the device id is required
            for (ColorPrimeDeviceIdEntry deviceEntry : reqData.getColorPrimeDeviceList())
            {
                if (deviceEntry.getDeviceId().equals(devId))
                {
                    return reqData.getCacheId();
                }
            }
        }
        return null;
    }

    public boolean hasEntry(String devId)
    {
        return getCacheDeviceIdForDeviceId(devId) != null;
    }
    
    /**
     * Output is produced only when verbose tracing is on. Program numbers below 10 get an extra
     * space so the type column lines up.
     */
    void dumpAllToTrace()
    {
        if (trace.verbose) {
            for (ColorCacheDeviceRequestData cacheEntry : colorProgCacheMap.values())
            {
                trace.info("gateway: " + cacheEntry.getGroupId() + " " + cacheEntry.getCacheId() + " " + cacheEntry.getMaxApduSize());
                for (ColorPrimeDeviceIdEntry deviceEntry : cacheEntry.getColorPrimeDeviceList())
                {
                    trace.info("  |- device: " + deviceEntry.getDeviceId());
                    for (ColorPrimeProgEntry programEntry : deviceEntry.getColorPrimeEquList())
                    {
                        if (trace.verbose) {
                            trace.info("       |- program#: " + programEntry.getProgNumber() + (programEntry.getProgNumber() < 10 ? " " : "")
                                            + " type: " + programEntry.getType() + " value: " + programEntry.getValue());
                        }
                    }
                }
            }
        }
    }

    public Iterator iterator()
    {
        // A view over the live values, so it reflects later changes to the map, in ascending
        // instance-id order.
        return colorProgCacheMap.values().iterator();
    }

    /**
     * Collects the addresses of entries whose stale state is set, for example one marked stale by
     * insertEntry.
     */
    public List<ColorCacheDeviceAddress> getStaleCacheIdList()
    {
        List<ColorCacheDeviceAddress> addressList = new ArrayList<>();
        for (ColorCacheDeviceRequestData reqData : colorProgCacheMap.values())
        {
            if (reqData.isStale())
            {
                addressList.add(reqData.getCacheId());
            }
        }
        return addressList;
    }

    public interface Visitor<T> {
        void visit(T item) throws Exception;
    }
}
