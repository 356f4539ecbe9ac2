package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * BACnet Trending object for devices supporting Read Trend New.
 */
public class BACnetNewTrend extends BACnetTrend
{
    /**
     * Reads trend logs through the "by time" form of the New trend ReadRange service.
     */
    private static final CJTrace trace = new CJTrace(BACnetNewTrend.class);

    // Start date used for an interval request that has no start date.
    private static final Date EPOCH;
    /**
     * Built with the default time zone, so the exact instant depends on the host's zone.
     */
    static
    {
        GregorianCalendar epoch = new GregorianCalendar(1990, Calendar.JANUARY, 1, 0, 0, 0);
        EPOCH = epoch.getTime();
    }

    /**
     * Creates a trend for the given node.
     *
     * @param node the CoreNode for this trend.
     */
    protected BACnetNewTrend(CoreNode node)
    {
        super(node);
    }

    /**
     * Creates a trend for the given node, specifying
     * if we want raw points.
     *
     * @param node the CoreNode for this historian trend.
     * @param readRawData true if we want raw data points.
     */
    protected BACnetNewTrend(CoreNode node, boolean readRawData)
    {
        super(node, readRawData);
    }

    /**
     * Sets up the Trend read request using ReadRange "by time"
     * for the New trend service.
     *
     * @param container container for the trend log request
     * @param time the date used for this read.
     * @param count the expected number of samples requested.
     */
    @Override
    protected void setupCountTrendRequest(BACnetReadRangeContainer container, CJTimeStamp time, int count)
    {
        container.setByTimeNew(time, count);
    }

    /**
     * Sets up the Trend read request using ReadRange "by time"
     * for the New trend service.
     *
     * @param container container for the trend log request
     * @param start the start date/time used for this read.
     * @param end not used.
     */
    @Override
    protected void setupIntervalTrendRequest(BACnetReadRangeContainer container, CJTimeStamp start, CJTimeStamp end)
    {
        // Only the start time is used; the container's count limits the number of items requested.
        container.setByTimeNew(start, container.getCount());
    }

    /**
     * Process a request for a list of trended samples by time interval
     * for the New trend service.
     *
     * @param baseContainer the previously created interval container for this read request. A missing
     * start or end date is filled in before the read.
     * @return a list of trend samples.
     * @throws CJException if anything goes wrong.
     */
    @Override
    protected List processByInterval(TrendAdapter.BaseContainer baseContainer) throws CJException
    {
        // The cast assumes callers always pass an IntervalContainer; any other kind throws
        // ClassCastException.
        TrendAdapter.IntervalContainer intervalContainer = (TrendAdapter.IntervalContainer)baseContainer;
        CoreHWDevice deviceNode;
        final AccessSpecifier access = getAccess();

        // If we don't have a handle on the log, then we don't have anything to read.
        if (access == null || access.getType().length() == 0)
        {
            String tmpString = "Invalid access specifier \"" + getNode().getAttribute(CoreNode.ACCESS) + "\" for node " + getFullPath();
            if (trace.general)
                trace.error(tmpString);
            throw new CJException(tmpString);
        }

        // 131 is the log-buffer property
        BACnetReadRangeContainer container = new BACnetReadRangeContainer(access.getDevice(), access.getObject(), BACnet.PROPID_LOG_BUFFER);

        deviceNode = getCoreHWDevice(access);
        
        // Set the end date if the caller hasn't set it, using the device's local time
        // or, failing that, the local time of the host computer.
        if (intervalContainer.getEndDate() == null)
        {
            Date endDate;
            try
            {
                endDate = CoreNodeUtility.getCurrentLocalTime(deviceNode);
            }
            catch(CJException e)
            {
                String msg = "Could not determine local time for : " + deviceNode.getDisplayPath() + 
                             ", Reason: " + e.getMessage() + ". Using local time to retrieve trends from module";
                ErrorManager.logError(7002, msg);
                CJProduct.logFault(msg, e);
                // Falls back to the host clock; if the device clock differs, the end point shifts
                // by that difference.
                endDate = new Date();
            }

            if (trace.detail)
                trace.info("processByInterval setting end=" + endDate);

            intervalContainer.setEndDate(endDate);
        }

        // Default 120 items per request; Gen5 devices use their own property with a default of
        // 1440.
        int trendsToRead = CJProduct.getIntProperty("trends_to_read", 120);

        // Gen5 devices use their own number of trends to read
        if (deviceNode.isAccessTypeGen5())
        	trendsToRead = CJProduct.getIntProperty("gen5_trends_to_read", 1440);

        // This must come before setByTimeNew so the container uses the New trend service with this
        // count.
        container.setNewTrendsSupported(true, trendsToRead);

        if (trace.detail)
            trace.info("processByInterval requesting trends: " + intervalContainer + " For " + access.getObject());

        // If there is no start date for the interval request, start reading from the EPOCH.
        if (intervalContainer.getStartDate() == null)
        {
            if (trace.detail)
                trace.info("processByInterval setting start to EPOCH / " + EPOCH);
            // The start date is written back to the caller's container, so later reads see EPOCH
            // rather than null.
            intervalContainer.setStartDate(EPOCH);
        }


        // Read by time from the start date.
        container.setByTimeNew(new CJTimeStamp(intervalContainer.getStartDate()), trendsToRead);


        // Read by sequence number instead when the container knows the sequence number to start from.
        if (enableSequenceNumberReads &&
                intervalContainer instanceof TrendAdapter.SequenceContainer)
        {
            TrendAdapter.SequenceContainer seqContainer = (TrendAdapter.SequenceContainer)intervalContainer;
            // Sequence reads need both a known first sequence number (-1 means unknown) and an
            // expected start date.
            if (seqContainer.getFirstSequenceNumber() != -1 &&
                    seqContainer.getExpectedFirstStartDate() != null)
            {
            	if (trace.detail)
					trace.info("processByInterval switching to bySequence: start=" + seqContainer.getFirstSequenceNumber() + " count=" + trendsToRead);

                container.setBySequence(seqContainer.getFirstSequenceNumber(), trendsToRead);
            }
        }

        // Process the device request
        processMoreIntervalItems(intervalContainer, container);

        // processMoreIntervalItems fills the container's result list, which is returned as is.
        return intervalContainer.getResultList();
    }

    private CoreHWDevice getCoreHWDevice(AccessSpecifier access) throws CoreNotFoundException
    {
        CoreHWDevice deviceNode;
        try
        {
            // Looks the device up in the cache first; if it is not found there, the access owner's
            // own device is used.
            deviceNode = DeviceAndObjectCache.findDeviceNode(access.getOwner().getSession(), access.getDevice());
        }
        catch (CoreNotFoundException ex)
        {
            deviceNode = (CoreHWDevice)access.getOwner().findMyDevice();
        }
        return deviceNode;
    }
}
