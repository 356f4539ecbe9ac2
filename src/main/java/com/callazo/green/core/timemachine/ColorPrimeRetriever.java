/*
 * Drives the retrieval of color and prime values from field devices and updates trends right after
 * each device is read. Subclasses supply the per-device fetch, either by cache address or by
 * request data. The static methods walk the Time Machine cache ungrouped by cache id, grouped one
 * group at a time, or grouped in parallel through ColorPrimeThreader, whose workers call back into
 * getAllColorPrimeByCacheRequestDataList. Trend updates use the last poll begin time from
 * TimeMachineMain.cpPollEvent. The grouped paths turn per-group failures into status objects
 * instead of throwing.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * Retrieves the color and prime values from field color devices
 */
public abstract class ColorPrimeRetriever {
    private static final CJTrace trace = new CJTrace(ColorPrimeRetriever.class);

    /**
     * Implemented per network type; the static walkers reach it through the device's request data
     * via getFieldRetriever.
     */
    public abstract void getAllColorPrimeByCacheIdKey(ColorCacheDeviceAddress cacheIdKey) throws CJException;

    public abstract void getAllColorPrimeByCacheRequestData(ColorCacheDeviceRequestData cacheRequestData) throws CJException;

    /**
     * Gets color&prime program entries for all color&prime devices stored in the Time Machine cache
     * without applying any grouping mechanism to the field retrieval.
     * @throws CJException
     */
    public static void getAllColorPrimeUnGrouped() throws CJException {
        if(trace.verbose)
            trace.info("Retrieveing all color values from field with grouping disabled.");

        List<ColorCacheDeviceAddress> cacheIdList = ColorCacheManager.getInstance().getCache().getCacheIdList();
        // Any CJException from a device aborts the remaining devices and propagates to the caller.
        getAllColorPrimeByCacheIdList(cacheIdList, TimeMachineMain.cpPollEvent.getLastPollBeginTime());
    }

    /**
     * Gets color&prime program entries for all color&prime devices stored in the Time Machine cache
     * @return List of per group status of the retrieval process. -- reports InterruptedException, ExecutionException and CJException
     */
    public static List<ColorPrimeThreader.ColorPrimeRetrievalStatus> getAllColorPrimeGrouped (){
        @NotNull List<ColorPrimeThreader.ColorPrimeRetrievalStatus> retStatusList;

        // The mode is chosen on every call from the state manager, so it can differ between polls.
        if (TimeMachineMain.stateManager.pollingConcurrencyEnabled()) {
            // new multi threaded way
            if(trace.verbose)
                trace.info("+++++ Retrieving all color values from field using the grouping mechanism - Parallel");
            retStatusList = getAllColorPrimeGroupedParallel();
            if(trace.verbose)
                trace.info("----- Completed Retrieving all color values from field using the grouping mechanism - Parallel");

        }else {
            // old school way.
            if(trace.verbose)
                trace.info("+++++ Retrieving all color values from field using the grouping mechanism - Sequential");

            ColorPrimeEquipmentCache colorCacheDeviceRef = ColorCacheManager.getInstance().getCache();
            Set<String> colorRetrievelGroupSet = colorCacheDeviceRef.getGroupdIds();
            List<ColorCacheDeviceRequestData> cacheRequestList;
            // In this branch the list gets entries only for groups that threw, one per group, so
            // an empty list means every group succeeded; the parallel branch instead returns one
            // status per dispatched group.
            retStatusList = new ArrayList<ColorPrimeThreader.ColorPrimeRetrievalStatus>();
            Iterator<String> stringIterator = colorRetrievelGroupSet.iterator();
            while (stringIterator.hasNext()) {
                String nextgroup = stringIterator.next();
                cacheRequestList = colorCacheDeviceRef.getColorCacheDeviceRequestDataList(nextgroup);
                try {
                    // A failure stops the rest of that group's devices, but the loop goes on with
                    // the next group.
                    getAllColorPrimeByCacheRequestDataList(cacheRequestList, TimeMachineMain.cpPollEvent.getLastPollBeginTime());
                }catch(CJException e) {
                    retStatusList.add(new ColorPrimeThreader.ColorPrimeRetrievalStatus(e));
                }
            }
            if (trace.verbose)
                trace.info("----- Completed Retrieving all color values from field using the grouping mechanism - Sequential");
        }

        return retStatusList;
    }

    /**
     * Gets color&prime program entries for all color&prime devices stored in the Time Machine cache
     * in a threading multi-group fashion.
     */
    public static List<ColorPrimeThreader.ColorPrimeRetrievalStatus> getAllColorPrimeGroupedParallel(){
        if(trace.verbose)
            trace.info("Retrieveing all color values from field using the grouping mechanism.");

        ColorPrimeEquipmentCache colorCacheDeviceRef = ColorCacheManager.getInstance().getCache();
        ColorPrimeThreader cpThreader = new ColorPrimeThreader();
        Set<String> colorRetrievelGroupSet = colorCacheDeviceRef.getGroupdIds();
        List<ColorCacheDeviceRequestData> cacheRequestList;
        Iterator<String> stringIterator = colorRetrievelGroupSet.iterator();
        while(stringIterator.hasNext()){
            String nextgroup = stringIterator.next();
            cacheRequestList = colorCacheDeviceRef.getColorCacheDeviceRequestDataList(nextgroup);
            // Groups whose request list is empty are not dispatched, so they produce no task and
            // no status.
            cpThreader.dispatchFutureRetrieval(cacheRequestList);
        }

        @NotNull List<ColorPrimeThreader.ColorPrimeRetrievalStatus> retStatusList = new ArrayList<ColorPrimeThreader.ColorPrimeRetrievalStatus>();

        // Future.get blocks, in dispatch order, so this method returns only after every group's
        // task has finished.
        List<Future> colorPrimeRetrievalFutures = cpThreader.getTaskList();
        for (Future colorPrimeRetrievalFuture : colorPrimeRetrievalFutures)
        {
            try {
                // A task that completes normally returns its callable's status, which holds either
                // the thrown CJException or the empty-message placeholder exception.
                ColorPrimeThreader.ColorPrimeRetrievalStatus cpStatus = (ColorPrimeThreader.ColorPrimeRetrievalStatus) colorPrimeRetrievalFuture.get();
                retStatusList.add(cpStatus);
            } catch (InterruptedException e) {
                // Interruption and task-level failures are wrapped into CJException statuses so
                // that callers see one uniform list.
                retStatusList.add(new ColorPrimeThreader.ColorPrimeRetrievalStatus(new CJException("Task Interrupted", e)));
            } catch (ExecutionException e) {
                 retStatusList.add(new ColorPrimeThreader.ColorPrimeRetrievalStatus(new CJException("Task System Level Excecution Failure", e)));
            }
        }
        return retStatusList;
    }


    /**
     * This is the equivalent of the field request sender.
     *
     * @param cacheIdList  The list of field devices
     * @param lastPollBeginTime
     * @throws CJException
     */
    public static void getAllColorPrimeByCacheIdList(List<ColorCacheDeviceAddress> cacheIdList, Date lastPollBeginTime) throws CJException {
        // Request data is looked up again for each id; ids with no request data in the cache are
        // skipped. A CJException from either the fetch or the trend update ends the loop.
        for (int i = 0; i < cacheIdList.size(); i++)
        {
            ColorCacheDeviceAddress cacheIdKey = cacheIdList.get(i);
            if (trace.verbose)
                trace.info("Retrieveing color/prime values for [" + cacheIdKey + "]");

            ColorPrimeEquipmentCache tmCache = ColorCacheManager.getInstance().getCache();
            ColorCacheDeviceRequestData cacheRequestData = tmCache.getColorPrimeDevicesByCacheId(cacheIdKey);
            if (cacheRequestData != null)
            {
                // The fetch must come before updateTrends so that the trend helper reads the
                // values just retrieved for this device.
                cacheRequestData.getFieldRetriever().getAllColorPrimeByCacheIdKey(cacheIdKey);
                //Update the trends here
                TimeMachineTrendHelper trendHelper = new TimeMachineTrendHelper(lastPollBeginTime, tmCache);
                trendHelper.updateTrends(cacheRequestData);
            }
        }
    }

    /**
     * This is the equivalent of the field request sender.
     *
     * @param cacheRequestDataList The list of cache request data.
     * @param lastPollBeginTime
     * @throws CJException
     */
    public static void getAllColorPrimeByCacheRequestDataList(List<ColorCacheDeviceRequestData> cacheRequestDataList, Date lastPollBeginTime) throws CJException {
        // No null check is made, so every element must be non-null and have a field retriever.
        for (int i = 0; i < cacheRequestDataList.size(); i++)
        {
            ColorCacheDeviceRequestData cacheRequestData = cacheRequestDataList.get(i);
            if (trace.verbose)
                trace.info("Retrieveing color/prime values for [" + cacheRequestData + "]");

            cacheRequestData.getFieldRetriever().getAllColorPrimeByCacheRequestData(cacheRequestData);
            //Update the trends here
            ColorPrimeEquipmentCache tmCache = ColorCacheManager.getInstance().getCache();
            TimeMachineTrendHelper trendHelper = new TimeMachineTrendHelper(lastPollBeginTime, tmCache);
            trendHelper.updateTrends(cacheRequestData);
        }
    }
}
