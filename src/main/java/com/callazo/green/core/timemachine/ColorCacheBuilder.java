package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.handler.OnCommitHandler;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Color Cache Builder - Provides method used to build the Time Machine cache.
 */
public class ColorCacheBuilder implements CoreEquipmentNode.EqChangeCallback
{

    private static final CJTrace trace = new CJTrace(ColorCacheBuilder.class);

    private ColorPrimeEquipmentCache cache = null; // Cached data structure

    private int leafEntryCount = 0;
    private int cacheDeviceCount = 0;

    private boolean equipmentChangeListenerRegistered = false; // Flag that indicates where callback for equipment changes has been registered

    private volatile boolean interrupted = false;  // Volatile flag that is signaled when worker threads should terminate.

    private static int STALE_CACHE_DELAY = TimeMachineStateManager.getStaleCacheDelay();

    private Lock buildLock = new ReentrantLock();
    private Condition buildAllDoneCondition = buildLock.newCondition();
    private boolean buildAllDonePredicate = false;
    private boolean buildAllInProcess = false;

    // Static Thread Names
    public static final String staleCacheBuilderThreadName = "Time Machine Stale Cache Worker";
    public static final String buildAllCacheThreadName = "Time Machine Color Cache Builder";

    /**
     * Constructor
     * @param eqCache the cache object to be built
     */
    ColorCacheBuilder(ColorPrimeEquipmentCache eqCache)
    {
        cache = eqCache;
    }

    /**
     * Builds the Time Machine Cache.  Stores the ColorPrime (cache) device addresses for the entire system and then calls the recursive function to build the cache.
     * Runs on own thread.
     */
    void buildAll(boolean registerEquipmentChangeListener)
    {
        final ColorCacheBuilder instance = this;
        Thread cacheBuilderThread = new Thread(new Runnable() {
            public void run() {

                try
                {
                    // The lock is held for the whole build, so isBuildAllInProcess's tryLock fails
                    // and reports true while the build runs, and waiters block on the lock until
                    // it is released.
                    buildLock.lock();
                    // Reset before the work so a waiter arriving after this point blocks until
                    // this run finishes rather than seeing a previous run's completion.
                    buildAllDonePredicate = false;
                    buildAllInProcess = true;

                    if(trace.verbose)
                        trace.info("Executing time machine cache builder build all thread.");

                    TimeInfo tInfo = null;

                    if(trace.detail) // Only build timing info when debugging
                    {
                        trace.info("Build all is being timed");
                        tInfo = new TimeInfo("Build all");
                    }

                    // Addresses must be gathered first; addProgramEntries iterates the cache's ID
                    // list that this walk fills.
                    storeCacheDeviceAddresses();
                    addProgramEntries();

                    if(trace.detail && tInfo != null)
                    {
                        tInfo.setEnd();
                        trace.info(tInfo.toString());
                    }

                    // The worker is started only after the initial build, so stale processing
                    // never overlaps the first full pass; a second call returns early once the
                    // worker exists.
                    startStaleCacheWorker();  // Start worker that refreshes stale entries

                    if(registerEquipmentChangeListener)
                    {
                        // Registered after the build, so equipment events arriving during the
                        // build do not queue stale marks against a half-built cache.
                        CoreEquipmentNode.registerChangeCallback(instance);
                        equipmentChangeListenerRegistered = true;
                    }

                }
                catch(Exception e)
                {
                    CJProduct.logFault("Cache builder thread failed while building all time machine cache entries.", e);
                    trace.error("Cache builder thread failed while building all time machine cache entries.", e);
                }
                finally
                {
                    // Runs even on failure so callers in waitForBuildAllDone are never left
                    // blocked; it reacquires buildLock, which is reentrant and already held here.
                    flagBuildAllDone();
                    // The lock is taken inside the try, so if lock() itself threw, this unlock
                    // would throw IllegalMonitorStateException.
                    buildLock.unlock();
                }
            }
        });

        cacheBuilderThread.setName(buildAllCacheThreadName);
        cacheBuilderThread.start();
    }

    /**
     *   Class that implements methods to timing information
     */
    public static class TimeInfo
    {
        private String timeWhat;
        private long begin;
        private long end;

        /**
         * Constructor
         *
         * @param timeWhat - String describing the entity being timed
         */
        public TimeInfo(String timeWhat)
        {
            this.timeWhat = timeWhat;
            this.begin = System.currentTimeMillis();
        }

        /**
         * Sets the instance end value to current system time in milliseconds
         */
        public void setEnd()
        {
            this.end = System.currentTimeMillis();
        }

        /**
         * Calculates and returns time difference between end and begin values in milliseconds.
         * @return millisecond elapsed time value
         */
        private long getMillis()
        {
            return this.end - this.begin;
        }

        /**
         * Calculates and returns time difference between end and begin values in seconds.
         * @return second elapsed time value
         */
        private long getSeconds()
        {
            // Integer division truncates, e.g. 1999 ms gives 1 second.
            return ( getMillis() / 1000 );
        }

        /**
         * Calculates and returns time difference between end and begin values in minutes.
         * @return minute elapsed time value formatted in string (###.##)
         */
        private String getMinutes()
        {
            DecimalFormat df = new DecimalFormat("0.##");

            // Built from whole seconds, so fractions below a second are lost: 90500 ms gives 90 s
            // and prints "1.5".
            return df.format( getSeconds() / 60.0f );
        }

        /**
         * Presents timing information in string format
         */
        @Override
        public String toString()
        {
            return this.timeWhat + " took " + getMinutes() + " minutes (in seconds=" + getSeconds() + "; in millis=" + getMillis() + ").";
        }
    }

    /**
     * Blocks and waits for the build all cache thread to finish construction.
     * @exception InterruptedException InterruptedException Thrown if the current thread or the build all cache thread is
     * interrupted while waiting for the build all to complete.
     */
    public void waitForBuildAllDone() throws InterruptedException
    {
        try
        {
            buildLock.lock();

            // Loop guards against spurious wakeups of await.
            while(!buildAllDonePredicate)
            {
                buildAllDoneCondition.await();
            }
        }
        finally
        {
            buildLock.unlock();
        }
    }

    /**
     * Blocks and waits for the build all cache thread to finish construction.
     *
     * @param retryCount number of times to retry to wait for build all to complete
     *
     * @exception InterruptedException Thrown if the current thread or the build all cache thread is
     * interrupted while waiting for the build all to complete.
     */
    public void waitForBuildAllDoneWithRetry(int retryCount) throws InterruptedException
    {
        InterruptedException excp = null;

        do
        {
            try
            {
                // Cleared each pass so a successful wait after earlier interruptions does not
                // rethrow.
                excp = null;
                waitForBuildAllDone();

                retryCount = 0; // No more retries, exit
            }
            catch(InterruptedException e)
            {
                --retryCount;
                excp = e;
            }
        } while(retryCount > 0);

        // Only reached with an exception when every attempt was interrupted; e.g. retryCount 3
        // allows three interrupted waits before the third is thrown.
        if(excp != null)  // Propagate the last interruption to the caller
        {
            throw excp;
        }

    }


    /**
     * Signals to waiters that build all task has completed.
     */
    public void flagBuildAllDone()
    {
        try
        {
            buildLock.lock();

            buildAllDonePredicate = true;
            buildAllInProcess = false;

            buildAllDoneCondition.signalAll();
        }
        finally
        {
            buildLock.unlock();
        }
    }

    /**
     * Helper method - gets ColorPrime Device Addresses (ColorCacheDeviceAddress) from the network tree
     * and sets them on program specific member.  Then calls method to loop through and add
     * representations of the devices to the cache.
     */
    private void storeCacheDeviceAddresses()
    {
        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open();

            // The device-address walk always starts at the network tree root.
            String startPath = "/trees/network";
            CoreNode node = session.getExpectedNode(startPath);

            // execute recursive walk of specified tree path
            TreeWalker walker = new CacheDeviceAddressEntryBuilder(cache);

            TimeInfo tInfo = null;

            if(trace.detail)
            {
                trace.info("Store cache device addresses is being timed.");
                tInfo = new TimeInfo("Store cache device addresses");
            }

            // Failures here are only logged; addProgramEntries then works on whatever addresses
            // were stored.
            walker.start(node);

            if(trace.detail && tInfo != null)
            {
                tInfo.setEnd();
                trace.info(tInfo.toString());
            }

        }
        catch(Exception e)
        {
            CJProduct.logFault("Failed while storing time machine cache device addresses.", e);
            trace.error("Failed while storing time machine cache device addresses.", e);
        }
        finally
        {
            if(session != null)
                session.close();
        }
    }


    /**
     * Helper method - finds the database devices matching the ColorCacheDeviceAddresses loaded earlier
     * and then calls method to add representations of the devices to the cache.
     */
    private void addProgramEntries()
    {
        // Get list of cache IDs.
        List<ColorCacheDeviceAddress> cacheIdList = cache.getCacheIdList();

        TimeInfo tInfo = null;

        if(trace.detail)
        {
            trace.info("Add program entries is being timed");
            tInfo = new TimeInfo("Add program entries");
        }

        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open();

            // All devices are loaded once and searched linearly for each address, so the cost is
            // addresses times devices.
            List<CoreNode> devices = CoreHWDevice.getAllDevices(session);

            for(ColorCacheDeviceAddress addr : cacheIdList)
            {
                CoreHWDevice deviceNode = null;

                for(CoreNode device : devices)
                {
                    // Discovered devices are skipped; only a non-discovered device whose ID string
                    // equals the address is built.
                    if(!device.isDiscovered() && addr.toString().equals(((CoreHWDevice)device).getDeviceId(false)))
                    {
                        deviceNode = (CoreHWDevice) device;
                        break;
                    }
                }

                if(deviceNode != null)
                {
                    buildPartHelper(deviceNode);  // Build item in time machine cache
                }
                else
                {
                    if(trace.detail)
                        trace.info("Color cache device not found in database.  Address: " + addr.toString());
                }
            }
        }
        catch(CoreDatabaseException e)
        {
            // Database failures here are printed only, not logged as faults, and any remaining
            // addresses are skipped.
            e.printStackTrace();
        }
        finally
        {
            if(session != null)
            {
                session.close();
            }
        }

        if(trace.detail && tInfo != null)
        {
            tInfo.setEnd();
            trace.info(tInfo.toString());
        }
    }

    /**
     * Marks provided color cache device address stale.  Use when update is needed.
     *
     * @param addr new color cache device address
     */
    void markAddCacheDeviceStale(ColorCacheDeviceAddress addr)
    {
        ColorCacheDeviceRequestData reqData = cache.getColorPrimeDevicesByCacheId(addr);

        if(null == reqData)
        {
            reqData = new ColorCacheDeviceRequestData(addr);
            reqData.markStale();
            cache.insertEntry(reqData);
        }
        else
        {
            reqData.markStale();
        }
    }


    /**
     * Helper method - builds program specific cache entry from specified data.
     * Removes the device from the cache if it is no longer in the database.
     * @param addr ColorCacheDeviceAddress of specified device to build cache with
     */
    private void buildPartHelper(ColorCacheDeviceAddress addr)
    {
        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open();

            // Retrieve the ColorPrime device
            CoreHWDevice cacheDevice = (CoreHWDevice)CoreHWDevice.findDevice(session, addr.toString());

            if(null == cacheDevice)
            {
                // Remove current representation from the cache
                cache.removeCacheDevice(addr);

                trace.info("Time machine expected device with address: " + addr.toString() +
                        " to be present in database, but was not.  Device may have been deleted from network tree.  Device has been removed from Time Machine cache.");

                return;
            }

            buildPartHelper(cacheDevice);
        }
        catch(CoreDatabaseException e)
        {
            CJProduct.logFault("Time machine cache builder thread failed while building time machine cache entries for address:" + addr, e);
            trace.error("Time machine cache builder thread failed while building time machine cache entries for address:" + addr, e);
        }
        finally
        {
            if(session != null)
                session.close();
        }
    }


    /**
     * Helper method - builds program specific cache entry from specified data.
     * Always creates a new entry, overwriting any previous entry for the same device.
     * @param device CoreHWDevice of specified device to build cache starting with
     */
    private void buildPartHelper(CoreHWDevice device)
    {
        ColorCacheDeviceAddress addr = ColorCacheDeviceAddressFactory.create(device);

        try
        {
            CoreHWDevice cacheDevice = device;

            CoreSiteNode cacheSite = (CoreSiteNode)cacheDevice.findMySite();

            ColorCacheManager cacheMgr = ColorCacheManager.getInstance();
            String groupId = cacheMgr.getGroupIdCalculator().determineGroupId(cacheDevice.getDeviceId(false));

            // Build base request params
            ColorCacheDeviceRequestData reqData = new ColorCacheDeviceRequestData(groupId, ColorCacheDeviceAddressFactory.create(cacheDevice), 480, cacheMgr.getRetrieverFactory().create(cacheDevice), cacheSite.getTimeZoneForSite());

            // execute recursive walk of specified tree path
            CacheDeviceFullEntryBuilder walker = new CacheDeviceFullEntryBuilder(reqData, cache, addr);

            if(trace.verbose)
                trace.info("Color cache build starting from cache device id: " + addr.getDeviceInstanceId() + " Path: " + cacheDevice.getPath());

            // When the device sits two levels below its site, the walk starts at its parent so
            // siblings under that parent are included; otherwise only the device's own subtree is
            // walked.
            if(cacheDevice.getParent().getParent() == cacheSite)
            {
                walker.start(cacheDevice.getParent());
            }
            else
            {
                walker.start(cacheDevice);
            }

            // Add entry to the cache
            cache.insertEntry(reqData);

            if(trace.verbose)
                trace.info("Added cache device " + reqData.getCacheId() + " with " + reqData.getColorPrimeDeviceList().size() + " devices to cache.");

            // These counts are overwritten per device, so after a full build they reflect only the
            // last device built, not totals.
            leafEntryCount = walker.getTotalLeafEntries();
            cacheDeviceCount = walker.getTotalCacheDevices();
        }
        catch(Exception e)
        {
            CJProduct.logFault("Time machine cache builder thread failed while building time machine cache entries for address:" + addr, e);
            trace.error("Time machine cache builder thread failed while building time machine cache entries for address:" + addr, e);
        }
    }

    /**
     * Lazy creation / registration with the equipment change listener
     */
    void registerEquipmentChangeListener()
    {
        if ( !equipmentChangeListenerRegistered )
        {
            CoreEquipmentNode.registerChangeCallback(this);

            equipmentChangeListenerRegistered = true;
        }
    }


    /**
     * Deregister with the equipment change listener
     */
    void unregisterEquipmentChangeListener()
    {
        if(trace.verbose) trace.info("About to unregister equipment change listener");

        // Called unconditionally and always clears the flag, so a later register call registers
        // again.
        CoreEquipmentNode.unregisterChangeCallback(this);

        equipmentChangeListenerRegistered = false;
    }


    /**
     * Notifies stale cache worker to begin processing.  Worker will determine if processing is needed.
     */
    void processStaleCacheEntries()
    {

        processStaleLock.lock();  // Acquire lock for condition

        try
        {
            processStaleDonePredicate = false;  // signal stale cache worker is running

            if(trace.verbose) trace.info("About to signal request to process stale");

            processStaleCondition.signal();  // Notify worker
        }
        finally
        {
            processStaleLock.unlock();
        }

    }

    // Stale cache worker synchronization
    private Lock processStaleLock = new ReentrantLock();
    private Condition processStaleCondition = processStaleLock.newCondition();

    private Condition processStaleDoneCondition = processStaleLock.newCondition();
    /**
     * Volatile so the flags can be read for trace output without the lock; changes still happen
     * under processStaleLock.
     */
    private volatile boolean processStaleDonePredicate = true; // Start with true state

    private Condition stopStaleCondition = processStaleLock.newCondition();
    private volatile boolean staleWorkerDyingPredicate = false; // Start with false state

    private Thread staleWorker = null;


    /**
     * Implements worker thread to process stale entries in the cache.  Signal is used to notify worker of stale entries.
     * Entry is processed if STALE_CACHE_DELAY seconds have passed since stale cache entry timestamp.
     */
    private void startStaleCacheWorker()
    {

        if ( staleWorker != null )
            return;

        staleWorker = new Thread(new Runnable()
        {
            public void run()
            {
                try // Top level try / finally - forces thread exit regardless of fault condition in following inner try/finally
                {
                    if(trace.verbose)
                        trace.info("Executing time machine stale cache worker.  Thread Id: " + Thread.currentThread().getId());

                    // The volatile flag is checked only between passes and per entry; a pass in
                    // progress stops at the next entry.
                    while(!interrupted)  // Do work if stopping not needed
                    {
                        processStaleLock.lock(); // Acquire lock for condition

                        try
                        {
                            // !!!! Despite "processStale" in condition / method names, this is the STALE cache worker. !!!  (That is, the stale cache worker
                            // uses "processStale" condition instances to signal and wait for the purposes of updating the stale cache.

                            flagStaleCacheWorkerRunning();

                            TimeInfo tInfo = null;

                            if(trace.detail) // Only build timing info when debugging
                            {
                                trace.info("Process stale cache entries is being timed");
                                tInfo = new TimeInfo("Process stale cache entries");
                            }

                            List<ColorCacheDeviceAddress> cacheIdList = cache.getCacheIdList();

                            if(trace.detail)
                            {
                                trace.info("Stale cache worker found " + cacheIdList.size() + " cache entries to process.");
                            }


                            for(ColorCacheDeviceAddress addr : cacheIdList)
                            {
                                // Check interrupt flag
                                if(checkAndProcessInterrupt(interrupted))
                                {
                                    break;
                                }

                                if(staleTimeExpired(addr))
                                {
                                    // Process stale item
                                    buildPartHelper(addr);
                                }
                            }

                            if(trace.detail && tInfo != null)
                            {
                                tInfo.setEnd();
                                trace.info(tInfo.toString());
                            }
                            // !!!! Despite "processStale" in condition / method names, this is the STALE cache worker. !!!  (That is, the stale cache worker
                            // uses "processStale" condition instances to signal and wait for the purposes of updating the stale cache.

                            flagStaleCacheWorkerDone();  // Flag stale cache work done

                            if(checkAndProcessInterrupt(interrupted))  // If stopping, exit
                            {
                                break;
                            }

                            // !!!! Despite "processStale" in condition / method names, this is the STALE cache worker. !!!  (That is, the stale cache worker
                            // uses "processStale" condition instances to signal and wait for the purposes of updating the stale cache.

                            processStaleCondition.await();   // Wait for next processing notification
                        }
                        catch(InterruptedException e)
                        {
                            if(trace.general)
                            {
                                trace.info("Time machine stale cache worker thread has been rudely interrupted." +
                                        "  This may not be an error as time machine may be transitioning to enabled or disabled state or the" +
                                        " owning process may be shutting down.", e);
                            }

                            // Sets the shared flag so the outer loop exits and the finally signals
                            // dying.
                            interrupted = true;
                        }
                        catch(Exception e)
                        {
                            // Other failures end only the current pass; the worker flags done and
                            // waits for the next processing notification.
                            CJProduct.logFault("Failure has occured in time machine stale cache worker.", e);
                            trace.error("Failure has occured in time machine stale cache worker.", e);
                            flagStaleCacheWorkerDone();
                            if(!interrupted)
                            {
                                try
                                {
                                    processStaleCondition.await();
                                }
                                catch(InterruptedException ie)
                                {
                                    interrupted = true;
                                }
                            }
                        }
                        finally
                        {
                            processStaleLock.unlock();  // Release lock for condition
                        }
                    }
                }
                finally
                {
                    if(interrupted)
                    {
                        if(trace.verbose)
                            trace.info("Time machine stale cache worker politely interrupted.");
                    }

                    if(!interrupted)
                    {
                        if(trace.verbose)
                            trace.info("Time machine stale cache worker exiting for unknown reason.  Check for runtime exception.");
                    }

                    // Called with true regardless of the reason for exit, so
                    // waitForStaleCacheWorkerDying never hangs after the thread ends.
                    checkAndProcessInterrupt(true); // Make sure notification is sent to anyone waiting for worker to die.
                }
            }
        });

        staleWorker.setName(staleCacheBuilderThreadName);
        staleWorker.start();

        if(trace.verbose)
            trace.info(staleWorker.getName() + " thread started");
    }


    /**
     * Signals that stale cache worker is running.  Intended use is for the stale cache worker.
     * !!!  Assumes that calling thread is holding process stale lock.
     */
    private void flagStaleCacheWorkerRunning()
    {
        processStaleDonePredicate = false;  // signal stale cache worker is running
    }


    /**
     * The parameter shadows the field; callers pass the field's current value or true to force the
     * stop signals.
     */
    private boolean checkAndProcessInterrupt(boolean interrupted)
    {
        // Check interrupted flag
        if(interrupted)
        {
            flagStaleCacheWorkerDone();
            flagStaleCacheWorkerDying();

            return true; // exit
        }

        return false; // No stop requested, continue
    }


    /**
     * Used by other threads to wait for stale cache worker thread to finish processing stale cache entries
     */
    public void waitForStaleCacheWorkerDone()
    {
        if(trace.verbose) trace.info("Entered wait for stale cache worker dying.");

        processStaleLock.lock();

        try
        {
            if(trace.verbose) trace.info("While waiting for stale worker done, stale lock acquired.  State items - processStaleDonePredicate=" + processStaleDonePredicate + " staleWorkerDyingPredicate=" + staleWorkerDyingPredicate + ".");

            // Dying also releases the wait, so a stopped worker cannot leave callers blocked on an
            // unfinished pass.
            while(!processStaleDonePredicate && !staleWorkerDyingPredicate)
            {
                if(trace.verbose)
                    trace.info("Time machine wait for stale worker done attemping to wait.");

                processStaleDoneCondition.await();

                if(trace.verbose)
                    trace.info("Time machine stale worker done no longer waiting.");
            }
        }
        catch(InterruptedException e)
        {
            if(trace.general)
            {
                trace.info("Time machine wait for stale cache worker done has been rudely interrupted." +
                        "  This may not be an error as time machine may be transitioning to enabled or disabled state or the" +
                        " owning process may be shutting down.", e);
            }
        }
        finally
        {
            processStaleLock.unlock();
        }
    }

    /**
     *  Signals to other threads that stale cache worker is done.
     */
    private void flagStaleCacheWorkerDone()
    {
        if(trace.verbose) trace.info("About to flag stale cache worker done.");

        processStaleLock.lock();

        try
        {
            processStaleDonePredicate = true;

            if(trace.verbose) trace.info("While flagging stale cache worker done, stale lock acquired.  About to fulfill stale cache worker done condition.");

            processStaleDoneCondition.signalAll();
        }
        finally
        {
            processStaleLock.unlock();
        }
    }

    /**
     * Used by other threads to wait for stale cache worker thread to exit.
     */
    public void waitForStaleCacheWorkerDying()
    {
        if(trace.verbose) trace.info("Entered wait for stale cache worker dying.");

        processStaleLock.lock();

        try
        {
            if(trace.verbose) trace.info("While waiting for stale worker stopped, stale lock acquired.  State items - staleWorkerDyingPredicate=" + staleWorkerDyingPredicate + ".");

            while(!staleWorkerDyingPredicate)
            {
                if(trace.verbose)
                    trace.info("Time machine wait for stale worker dying attemping to wait.");

                stopStaleCondition.await();

                if(trace.verbose)
                    trace.info("Time machine stale worker dying no longer waiting.");
            }
        }
        catch(InterruptedException e)
        {
            if(trace.general)
            {
                trace.info("Time machine wait for stale cache worker dying has been rudely interrupted." +
                        "  This may not be an error as time machine may be transitioning to enabled or disabled state or the" +
                        " owning process may be shutting down.", e);
            }
        }
        finally
        {
            processStaleLock.unlock();
        }
    }


    /**
     *  Signals to other threads that stale cache working has stopped.
     */
    private void flagStaleCacheWorkerDying()
    {
        if(trace.verbose) trace.info("About to flag stale cache worker dying.");

        processStaleLock.lock();

        try
        {
            staleWorkerDyingPredicate = true;

            if(trace.verbose) trace.info("While flagging stale cache worker dying, stale lock acquired.  About to fulfill stop stale condition.");

            stopStaleCondition.signalAll();
        }
        finally
        {
            processStaleLock.unlock();
        }
    }

    /**
     * Signals threads to stop execution
     */
    void interruptThreads()
    {
        interrupted = true;

        processStaleLock.lock();

        try
        {
            processStaleCondition.signal();
        }
        finally
        {
            processStaleLock.unlock();
        }
    }


    /**
     * Helper method - checks if stale time has expired
     *
     * @param addr device address
     *
     * @return true if currently eligible for stale cache update, false if not.
     */
    private boolean staleTimeExpired(ColorCacheDeviceAddress addr)
    {
        // Assumes the address is present in the cache; a missing entry throws a
        // NullPointerException, caught by the worker's pass handler.
        long staleTime = cache.getColorPrimeDevicesByCacheId(addr).getStaleTime();

        if(trace.verbose)
            trace.info("Stale time for " + addr.getDeviceInstanceId() + " is " + staleTime);

        // A stale time of 0 means not marked stale.
        if(0 == staleTime)
        {
            //  entry has not been marked stale
            return false;  // do not process stale cache
        }

        long now = System.currentTimeMillis();
        // Elapsed whole seconds, truncated: a stale time 4500 ms ago gives 4.
        long elapsed = (long)((now - staleTime) / 1000.0);

        if(trace.verbose)
        {
            DecimalFormat myFormatter = new DecimalFormat("##########.###"); // 10 places before decimal, 3 after
            String eligibleSeconds = myFormatter.format((STALE_CACHE_DELAY - elapsed));

            trace.info("Stale time elapsed for " + addr.getDeviceInstanceId() + " is " + Long.toString(elapsed) + " seconds.  " +
                        ((elapsed < STALE_CACHE_DELAY) ? "Eligible for processing in " + eligibleSeconds + " seconds." : "Currently eligible for processing."));
        }

        // E.g. with a delay of 30, an entry marked 30 or more seconds ago is rebuilt on the next
        // pass.
        if(elapsed >= STALE_CACHE_DELAY)
            return true;

        return false;
    }

    /**
     * Called when an equipment object event happens.
     * @param node chaning equip node
     */
    public void attached(CoreEquipmentNode node)
    {
        // 1048576 is the driver equipment category
        if(null != node && !node.isInCategory(1048576))
        {
            try
            {
                if(trace.verbose)
                    trace.info("Updating time machine color cache for equipment change event 'attached'.  Equip: " + node.getPath() + ".");

                CoreHWDevice device = (CoreHWDevice)node.findMyDevice();

                // Events for driver equipment are ignored; only non-driver equipment triggers a
                // cache update.
                updateCacheWithEquipmentChangeEvent(device);
            }
            catch(CoreNotFoundException e)
            {
                if(trace.verbose)
                    trace.info("Time machine color cache not updated during 'equipment attached' event because there is no device for equipment: " + node.getPath());
            }
        }
    }

    /**
     * Called when an equipment object event happens.
     * @param node changing equip node
     * @param device previous hwd node
     */
    public void detached(CoreEquipmentNode node, CoreHWDevice device)
    {
        if(null != node && !node.isInCategory(1048576))
        {
            if(trace.verbose)
                trace.info("Updating time machine color cache for equipment change event 'detached'.  Equip: " + node.getPath() + ".");

            // Uses the device passed in, since the equipment is no longer attached to it.
            updateCacheWithEquipmentChangeEvent(device);
        }
    }

    /**
     * Called when an equipment object event happens.
     * @param node changing equip node
     * @param originalDefinition previous node ABD file
     */
    public void deleted(CoreEquipmentNode node, String originalDefinition)
    {
        if(null != node && !node.isInCategory(1048576))
        {
            try
            {
                if(trace.verbose)
                    trace.info("Updating time machine color cache for equipment change event 'deleted'.  Equip: " + node.getPath() + ".");

                CoreHWDevice device = (CoreHWDevice)node.findMyDevice();

                updateCacheWithEquipmentChangeEvent(device);
            }
            catch(CoreNotFoundException e)
            {
                if(trace.verbose)
                    trace.info("Time machine color cache not updated during 'equipment deleted' event because there is no device for equipment: " + node.getPath());
            }
        }
    }

    /**
     * Called when an equipment object event happens.
     * @param node changing equip node
     * @param originalDefinition previous node ABD file
     */
    public void reloaded(CoreEquipmentNode node, String originalDefinition)
    {
        if(null != node && !node.isInCategory(1048576))
        {
            try
            {
                if(trace.verbose)
                    trace.info("Updating time machine color cache for equipment change event 'reloaded'.  Equip: " + node.getPath() + ".");

                CoreHWDevice device = (CoreHWDevice)node.findMyDevice();

                updateCacheWithEquipmentChangeEvent(device);
            }
            catch(CoreNotFoundException e)
            {
                if(trace.verbose)
                    trace.info("Time machine color cache not updated during 'equipment reloaded' event because there is no device for equipment: " + node.getPath());
            }
        }
    }

    /**
     * Called when an equipment object event happens.
     * @param node changing equip node
     * @param originalDefinition previous node ABD file
     */
    public void definitionChanged(CoreEquipmentNode node, String originalDefinition)
    {
        if(null != node && !node.isInCategory(1048576))
        {
            try
            {
                if(trace.verbose)
                    trace.info("Updating time machine color cache for equipment change event 'change definition'.  Equip: " + node.getPath() + ".");

                CoreHWDevice device = (CoreHWDevice)node.findMyDevice();

                updateCacheWithEquipmentChangeEvent(device);
            }
            catch(CoreNotFoundException e)
            {
                if(trace.verbose)
                    trace.info("Time machine color cache not updated during 'equipment definition changed' event because there is no device for equipment: " + node.getPath());
            }
        }
    }

    /**
     * Called when an equipment object event happens.
     * @param node changing equip node
     */
    public void definitionSet(CoreEquipmentNode node)
    {
        // Only driver equipment is expected here
        if(!node.isInCategory(1048576))
            trace.error("Time machine color cache builder received equipment definition set for non-driver equipment.");
    }


    /**
     * Helper function - all device change event are handled in the same manner
     * @param device device affected by the equipment change
     */
    private void updateCacheWithEquipmentChangeEvent(CoreHWDevice device)
    {
        CoreHWDevice cacheDevice = device.getCacheDevice();  // Find the cache device serving this device

        if(null == cacheDevice)
            return; // short-circuit

        CommitListener handler = new CommitListener(cacheDevice);
        device.getSession().addNewOnCommitTask(handler);
    }

    /**
     * Runs after commit; marks the serving cache device stale for the worker to rebuild after the
     * stale delay.
     */
    class CommitListener implements OnCommitHandler
    {
        private CoreHWDevice cacheDevice;

        CommitListener(CoreHWDevice cacheDevice)
        {
            this.cacheDevice = cacheDevice;
        }

        public void doWork()
        {
            ColorCacheDeviceAddress addr = ColorCacheDeviceAddressFactory.create(cacheDevice);

            markAddCacheDeviceStale(addr);
        }
    }

    public int getTotalLeafEntries()
    {
        return this.leafEntryCount;
    }

    public int getTotalCacheDevices()
    {
        return this.cacheDeviceCount;
    }

    /**
     * Reports true when the lock cannot be taken at once, which includes other threads briefly
     * holding it, not only a running build.
     */
    boolean isBuildAllInProcess()
    {
        boolean inProc = true;

        if(buildLock.tryLock())
        {
            try
            {
                inProc = buildAllInProcess;
            }
            finally
            {
                buildLock.unlock();
            }
        }

        return inProc;
    }

    // TEST Methods
    void test_StoreCacheDeviceAddresses()
    {
        Thread cacheBuilderThread = new Thread(new Runnable()
        {
            public void run()
            {
                storeCacheDeviceAddresses();
            }
        });

        cacheBuilderThread.setName("Test - Store Cache Device Addresses");
        cacheBuilderThread.start();
    }


    void test_BuildPartHelper(ColorCacheDeviceAddress addr)
    {
        buildPartHelper(addr);
    }

    void test_StartStaleCacheWorker()
    {
        startStaleCacheWorker();
    }

    /**
     * Changes the static delay, affecting every builder instance.
     */
    void test_SetStaleCacheDelay(int value)
    {
        STALE_CACHE_DELAY = value;
    }

    boolean test_IsStaleWorkerAlive()
    {
        if(null == staleWorker)
            return false;

        return staleWorker.isAlive();
    }
}
