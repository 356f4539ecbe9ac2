/*
 * Forwards every ColorPrimeEquipmentCache call to a wrapped cache while holding a
 * ReentrantReadWriteLock. Lookups, counts, list getters and most visits take the shared read lock,
 * so they can run at the same time as each other. addEntry, insertEntry, clearValues, clear and
 * removeCacheDevice take the exclusive write lock. Each locked method takes the lock, delegates,
 * and releases it in a finally block. The visit over a supplied request data and iterator run with
 * no lock. The wrapper holds no cache data of its own.
 */
package com.callazo.green.core.timemachine;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Wraps a ColorPrimeEquipmentCache and guards its calls with a read/write lock.
 */
public class ColorPrimeEquipmentCacheLockedImpl implements ColorPrimeEquipmentCache {
    /**
     * Uses the default non-fair policy. A thread that holds the write lock may also take the read
     * lock, but a thread that holds only the read lock cannot get the write lock.
     */
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Receives every delegated call. It is not null-checked, so a null instance fails on the first
     * call.
     */
    private ColorPrimeEquipmentCache protectedInstance;
    public ColorPrimeEquipmentCacheLockedImpl(ColorPrimeEquipmentCache protectedInstance)
    {
        this.protectedInstance = protectedInstance;
    }

    private void readLock()
    {
        lock.readLock().lock();
    }
    private void readUnlock()
    {
        lock.readLock().unlock();
    }
    private void writeLock()
    {
        lock.writeLock().lock();
    }
    private void writeUnlock()
    {
        // The holder check means this finally-block helper never throws
        // IllegalMonitorStateException when the current thread does not hold the write lock.
        if(lock.writeLock().isHeldByCurrentThread())
            lock.writeLock().unlock();
    }
    /**
     * noLock and noUnlock are empty. They keep the try/finally shape of the other methods for the
     * one call that runs without the lock.
     */
    private void noLock()
    {

    }
    private void noUnlock()
    {

    }
    @Override
    public ColorCacheDeviceRequestData getColorPrimeDevicesByCacheId(ColorCacheDeviceAddress cacheId) {
        // The lock guards only the delegated call. A returned object is used by the caller after
        // the finally has released the lock.
        try{
            readLock();
            return protectedInstance.getColorPrimeDevicesByCacheId(cacheId);
        }
        finally {
            readUnlock();
        }        
    }

    @Override
    public ColorPrimeDeviceIdEntry getColorPrimeDeviceByDeviceId(String devId) {
        try{
            readLock();
            return protectedInstance.getColorPrimeDeviceByDeviceId(devId);
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public ColorCacheDeviceRequestData addEntry(ColorCacheDeviceRequestData cacheDeviceRequestData, ColorPrimeDeviceIdEntry newDeviceId, int programNum, long eqDbid, ColorPrimeProgEntry.RequestType type) {
        // Waits until every reader and writer has released the lock, so no concurrent read sees an
        // add that is only half applied.
        try{
            writeLock();
            return protectedInstance.addEntry(cacheDeviceRequestData, newDeviceId,  programNum, eqDbid,  type);
        }
        finally {
            writeUnlock();
        }
    }

    @Override
    public ColorCacheDeviceRequestData addEntry(ColorCacheDeviceRequestData cacheDeviceRequestData, ColorPrimeDeviceIdEntry newDeviceId, int programNum, long eqDbid, boolean color, boolean prime) {
        try{
            writeLock();
            return protectedInstance.addEntry(cacheDeviceRequestData, newDeviceId, programNum, eqDbid,  color, prime);

        }
        finally {
            writeUnlock();
        }

    }

    @Override
    public ColorCacheDeviceRequestData insertEntry(ColorCacheDeviceRequestData newCacheDeviceRequestData) {
        try{
            writeLock();
            return protectedInstance.insertEntry(newCacheDeviceRequestData);
        }
        finally {
            writeUnlock();
        }
    }

    @Override
    public int getCacheDeviceCount() {
        try{
            readLock();
            return protectedInstance.getCacheDeviceCount();
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public List<ColorCacheDeviceAddress> getCacheIdList() {        
        try{
            readLock();
            return protectedInstance.getCacheIdList();
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public int getDeviceCountByCacheDevice(ColorCacheDeviceAddress cacheId) {
        try{
            readLock();
            return protectedInstance.getDeviceCountByCacheDevice(cacheId);
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public int getTotalEntryCount() {
        try{
            readLock();
            return protectedInstance.getTotalEntryCount();
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public void visitAllProgEntries(ColorCacheDeviceAddress cacheDeviceId, Visitor<ColorPrimeProgEntry> progEntryVistor) throws Exception {
        // The visitor runs while the read lock is held, and writers wait until the whole walk
        // ends. A visitor that calls a write method on this wrapper would block its own thread,
        // because the read lock cannot be upgraded.
        try{
            readLock();
            protectedInstance.visitAllProgEntries(cacheDeviceId, progEntryVistor);
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public void visitAllProgEntries(Visitor<ColorPrimeProgEntry> progEntryVistor) throws Exception {
        try{
            readLock();
            protectedInstance.visitAllProgEntries(progEntryVistor);
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public void visitAllProgEntries(ColorCacheDeviceRequestData cacheRequestData, Visitor<ColorPrimeProgEntry> progEntryVistor) throws Exception {
        // Visits the given request data directly, without taking the cache lock.
        try{
            noLock();
            protectedInstance.visitAllProgEntries(cacheRequestData, progEntryVistor);
        }
        finally {
            noUnlock();
        }
    }

    @Override
    public void visitAllColorCacheDeviceRequestEntries(Visitor<ColorCacheDeviceRequestData> colorCacheDeviceRequestDataVisitor) throws Exception {
        // The read lock is held across every visitor callback, so no write through this wrapper
        // can change the set of entries during the walk.
        try{
            readLock();
            protectedInstance.visitAllColorCacheDeviceRequestEntries(colorCacheDeviceRequestDataVisitor);
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public Set<String> getGroupdIds() {
        try{
            readLock();
            return protectedInstance.getGroupdIds();
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public List<ColorCacheDeviceRequestData> getColorCacheDeviceRequestDataList(String groupId) {
        try{
            readLock();
            return protectedInstance.getColorCacheDeviceRequestDataList(groupId);
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public void clearValues() {
        try{
            // With the write lock held, no reader sees a cache that is only partly cleared.
            writeLock();
            protectedInstance.clearValues();
        }
        finally {
            writeUnlock();
        }
    }

    @Override
    public void clear(boolean clearOnlyValues) {
        try{
            writeLock();
            // The flag is passed through unchanged. Whatever clear does with it, the whole call
            // runs under the exclusive lock.
            protectedInstance.clear(clearOnlyValues);
        }
        finally {
            writeUnlock();
        }
    }

    @Override
    public void removeCacheDevice(ColorCacheDeviceAddress colorCacheDevId) {
        try{
            // The removal is exclusive, so a concurrent read either sees the device before it is
            // removed or sees it fully gone.
            writeLock();
            protectedInstance.removeCacheDevice(colorCacheDevId);
        }
        finally {
            writeUnlock();
        }

    }

    @Override
    public boolean hasCacheDeviceEntry(ColorCacheDeviceAddress cacheDeviceId) {
        try{
            readLock();
            return protectedInstance.hasCacheDeviceEntry(cacheDeviceId);

        }
        finally {
            readUnlock();
        }
    }

    @Override
    public ColorCacheDeviceAddress getCacheDeviceIdForDeviceId(String devId) {
        try{
            readLock();
            return protectedInstance.getCacheDeviceIdForDeviceId(devId);
        }
        finally {
            readUnlock();
        }
    }

    @Override
    public boolean hasEntry(String devId) {
        try{
            readLock();
            return protectedInstance.hasEntry(devId);
        }
        finally {
            readUnlock();
        }
    }

    /*Returns the wrapped cache's iterator without locking*/
    @Override
    public Iterator iterator() {
        return protectedInstance.iterator();
    }

    @Override
    public List<ColorCacheDeviceAddress> getStaleCacheIdList() {
        try{
            readLock();
            return protectedInstance.getStaleCacheIdList();
        }
        finally {
            readUnlock();
        }
    }
}
