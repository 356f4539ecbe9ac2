package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetColorPrimeReadContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.timemachine.ColorCacheDeviceRequestData;
import com.callazo.green.core.timemachine.ColorPrimeProgEntry;
import com.callazo.green.core.timemachine.TimeMachineMain;
import com.callazo.green.trendframework.TrendResponseStatus;

import java.util.List;

/**
 * Sends color/prime read requests to a cache device, one request for each prebuilt segment buffer.
 */
public class BACnetColorPrimeFieldAccess
{
    private static final CJTrace trace = new CJTrace(BACnetColorPrimeFieldAccess.class);

    /**
     * Reads the color/prime samples from the cache device for the TimeMachine, one request
     * per segmented buffer.
     *
     * @param cacheDeviceRequestData the data to be uploaded.
     * @param useBatch    not used.
     * @param waitForReturn wait on return from cache?
     * @param priority priority of request?
     * @throws CJException on bad data or communication exceptions.
     */
    public void uploadColorPrime(final ColorCacheDeviceRequestData cacheDeviceRequestData, boolean useBatch, boolean waitForReturn, int priority) throws CJException
    {
        CoreDataSession session = null;

        try
        {
            // With no devices, no session is opened and no connection is made.
            if(cacheDeviceRequestData.numDevices() == 0)
                return;

            // Opening a session will prevent deletion of any data we may read.
            session = CoreDataSession.open(8);

            // Service number passed in each read container.
            int serviceNumber = 6;

            // get the CacheDevice node from Core.
            CoreNode cacheDeviceNode = DeviceAndObjectCache.findDeviceNode(session, cacheDeviceRequestData.getCacheId().toString());

            // Need to connect to the CacheDevice.
            ConnectionSession cs = ConnectionManager.connectTo(cacheDeviceNode);

            // get our list of request buffers
            List<Buffer> asnBufferList = cacheDeviceRequestData.getSegmentedColorPrimeRequestBuffers();

            // get our list of the samples in our 'packets'
            List<List<ColorPrimeProgEntry>> subSourceLists = cacheDeviceRequestData.getSegmentedProgEntries();

            // now we want to iterate through the list of requests
            if(trace.general)
                trace.info("Initiating [" + asnBufferList.size() + "] color/prime read requests to device [ " + cacheDeviceRequestData.getCacheId() + "]");

            //check to see if we are still connected each time.
            for(int i = 0; i < asnBufferList.size(); i++)
            {
                Connection.State connState = cs.getConnection().getState();
                // Connection and polling state are checked before every segment. Once either
                // fails, the remaining segments are neither sent nor marked.
                if(cs.getConnection().getState() != Connection.CONNECTED || !TimeMachineMain.isPollingActive())
                {
                    if(trace.general)
                        trace.info("Poll of CacheDevice [" + cacheDeviceRequestData.getCacheId() + "] is being skipped" +
                            "Iteration:[" + i + "] " +
                            "Connection:[" + connState + "] " +
                            "TimeMachine:[" + TimeMachineMain.getState() + "]");
                    break;
                }

                // Should we read from this device?
                List<ColorPrimeProgEntry> myList = subSourceLists.get(i);
                Boolean deviceIsOutOfService = ((CoreHWDevice)cacheDeviceNode).isOutOfService();
                // An unreadable cache device marks this segment's samples as communications down
                // and moves to the next segment instead of stopping.
                if(deviceIsOutOfService || !DeviceEquipmentStatusList.canReadFromField(cacheDeviceNode))
                {
                    //  If the Cache Device can't be read then we cannot read samples... mark
                    //  the samples and continue.
                    if(trace.general)
                    {
                        if(deviceIsOutOfService)
                            trace.info("Color Cache device is marked as out-of-service, not requesting color samples.");
                        else
                            trace.info("Color Cache device is marked for download, not requesting color samples.");
                    }
                    markAllSamplesWithStatus(myList, TrendResponseStatus.COMMUNICATIONS_DOWN);
                    continue;
                }

                // Reset the buffer before it is sent.
                ASNBuffer myBuffer = (ASNBuffer)asnBufferList.get(i);
                // The buffer is reset because the same prebuilt buffer may be sent again on a
                // later poll.
                myBuffer.reset();

                // get our callback object with the data we built earlier
                UploadBACnetColorPrimeReadCallback fieldResultsCallback = new UploadBACnetColorPrimeReadCallback(cacheDeviceNode.getSession(), myList);
                BACnetColorPrimeReadContainer container = new BACnetColorPrimeReadContainer(cacheDeviceRequestData.getCacheId().toString(), serviceNumber, myBuffer);

                // now create our request and set our groupId
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_COLOR_PRIME_READ, priority, container, fieldResultsCallback);
                // Requests are grouped by the cache node's session id.
                request.setGroupId(cacheDeviceNode.getSession().getSessionId());

                // set requestor and use the default requestor monitor
                request.setRequester(session.getFieldDataSession());
                request.setRequestMonitor(null);

                if(trace.general)
                    trace.info("Making field color request [" + i + "] for: [" + cacheDeviceRequestData.getCacheId() + "]");

                try
                {
                    BACnetFieldAccess.commandHelper(cs.getConnection(), request, waitForReturn);
                }
                catch(CJException e)
                {
                    if(trace.general)
                        trace.info("Comm. Exception retrieving color values from field.", e);
                    // A failed send only marks this segment's samples; later segments are still
                    // tried.
                    markAllSamplesWithStatus(myList, TrendResponseStatus.COMMUNICATIONS_DOWN);
                }

                if(trace.general)
                    trace.info("Completed field color request [" + i + "] for: [" + cacheDeviceRequestData.getCacheId() + "]");
            }
        }

        finally
        {
            // The session is closed on every path, including early breaks and exceptions.
            if(session != null)
                session.close();
        }
    }

    /**
     * Keeps each sample's current value and changes only its status.
     */
    private void markAllSamplesWithStatus(List<ColorPrimeProgEntry> sampleList, TrendResponseStatus trendStatus)
    {
        for(ColorPrimeProgEntry entry : sampleList)
           entry.transitionSample(entry.getValue(), trendStatus) ;
    }
}
