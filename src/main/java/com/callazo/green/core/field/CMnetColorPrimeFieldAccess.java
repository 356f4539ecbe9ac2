/*
 * Requests the color and prime values for every program entry served by one CMnet color cache
 * device and routes the reply to UploadCMnetColorPrimeReadCallback. Before sending, it opens its
 * own data session, connects to the cache device, and checks the connection, the polling state,
 * the out-of-service flag and the field-read permission. When the device cannot be read, or the
 * command raises a CJException, all entries are marked COMMUNICATIONS_DOWN instead. The data
 * session it opens is closed on every exit path.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.service.CMnetColorPrimeContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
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
import com.callazo.green.core.timemachine.CMnetColorCacheDeviceAddress;
import com.callazo.green.core.timemachine.ColorCacheDeviceRequestData;
import com.callazo.green.core.timemachine.ColorPrimeProgEntry;
import com.callazo.green.core.timemachine.TimeMachineMain;
import com.callazo.green.trendframework.TrendResponseStatus;

import java.util.List;

public class CMnetColorPrimeFieldAccess {
    private static final CJTrace trace = new CJTrace(CMnetColorPrimeFieldAccess.class);

    public void uploadColorPrime(ColorCacheDeviceRequestData cacheDeviceRequestData, boolean useBatch,
                                                       boolean waitForReturn, int priority) throws CJException
    {
        CoreDataSession session = null;
        try
        {
            // With no devices there is nothing to read, so no session or connection is opened.
            if(cacheDeviceRequestData.numDevices()==0){
                return;
            }
            session = CoreDataSession.open(8);
            CoreNode cacheDeviceNode = DeviceAndObjectCache.findDeviceNode(session, cacheDeviceRequestData.getCacheId().toString());
            ConnectionSession cs = ConnectionManager.connectTo(cacheDeviceNode);
            // The cast requires the cache id to be a CMnetColorCacheDeviceAddress, and its site
            // and gateway address the request container.
            int site = ((CMnetColorCacheDeviceAddress)cacheDeviceRequestData.getCacheId()).getSite();
            int gateway = ((CMnetColorCacheDeviceAddress)cacheDeviceRequestData.getCacheId()).getGateway();
            if (trace.detail) trace.info("Upload CMnet in cache/batch mode for " + site + "," + gateway);
            Connection.State connState = cs.getConnection().getState();
            // When the connection is down or polling is inactive, the whole poll is skipped.
            // Unlike in the out-of-service case below, the samples are left without a new status.
            if ( (cs.getConnection().getState() != Connection.CONNECTED) || !TimeMachineMain.isPollingActive()) {
                if (trace.general) trace.info("Poll of CacheDevice ["+cacheDeviceRequestData.getCacheId()+
                                             "] is being skippedIteration:["+1+
                                             "] Connection:[" + connState + "] TimeMachine:["+ TimeMachineMain.getState()+"]");
                return;
            }
            List<ColorPrimeProgEntry> myList=cacheDeviceRequestData.getFlattenedProgramEntries();
                // A device that is out of service, or that DeviceEquipmentStatusList says cannot
                // be read from the field, gets no request, and its samples are marked as
                // communications down.
                Boolean deviceIsOutOfService = ((CoreHWDevice) cacheDeviceNode).isOutOfService();
                if (!deviceIsOutOfService && DeviceEquipmentStatusList.canReadFromField(cacheDeviceNode)) {
                    CMnetColorPrimeContainer container = new CMnetColorPrimeContainer(site, gateway);
                    CMnetServiceRequest request = new CMnetServiceRequest(118,
                            priority, container,
                            new UploadCMnetColorPrimeReadCallback(session, myList));
                    // Requests are grouped by the cache device node's session and attributed to
                    // that session's field data session.
                    request.setGroupId(cacheDeviceNode.getSession().getSessionId());
                    request.setRequester(cacheDeviceNode.getSession().getFieldDataSession());
                    request.setRequestMonitor(null);     // just get in line like everyone else
                    try {
                        // waitForReturn is handed to commandHelper. Only a CJException is turned
                        // into a status here; any other exception propagates after the session is
                        // closed.
                        CMnetFileFieldAccess.commandHelper(cs.getConnection(), request, waitForReturn);
                    } catch (CJException e) {
                        if (trace.general) {
                            trace.info("Comm. Exception retrieving color values from field.", e);
                        }
                        markAllSamplesWithStatus(myList,TrendResponseStatus.COMMUNICATIONS_DOWN);
                    }
                } else {
                    if (trace.general) {
                        if (deviceIsOutOfService) {
                            trace.info("Color Cache device is marked as out-of-service, not requesting color samples.");
                        } else {
                            trace.info("Color Cache device is marked for download, not requesting color samples.");
                        }
                    }
                    markAllSamplesWithStatus(myList,TrendResponseStatus.COMMUNICATIONS_DOWN);
                }
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    private void markAllSamplesWithStatus( List<ColorPrimeProgEntry> sampleList, final TrendResponseStatus trendStatus )
    {
        for ( ColorPrimeProgEntry entry : sampleList )
        {
            // Each entry keeps its current value, and only its status changes.
            entry.transitionSample( entry.getValue() , trendStatus );
        }
    }
}
