/*
 * Handles a buffer-ready notification for a trend source by resolving the container's device and
 * object IDs to a node in a data session. It rejects missing sources, disabled points,
 * out-of-service devices and devices busy with a download. Otherwise it reads the trend log into
 * the database or, for program nodes, queues new notifications for sibling trend logs that look
 * overdue. Rejections write a reason into the request's stat, and a busy device also gets its
 * container re-submitted later through a timed event. Two instances compare equal when their
 * containers do.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.RequestStat;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.trend.FieldTrendDatabaseLogger;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.NotifyBufferReadyContainer;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianProcessor;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class BufferReadyNotificationProcessor implements TrendRequestProcessor {

    private static final CJTrace trace = new CJTrace(BufferReadyNotificationProcessor.class);
    /**
     * Shared by all instances; each constructor call takes the next value (1, 2, 3, ...), which
     * process uses as the request number when the request has none.
     */
    private static AtomicLong counter = new AtomicLong(0);
    /**
     * Minimum gap, 300000 ms, between a CMnet log's newest sample and the module's current time
     * before the log counts as having unread trends.
     */
    private static long MIN_ELAPSED_TIME = 5 * 60 * 1000; //ms (5 minutes)
    /**
     * Delay before a busy device's notification is re-submitted, read from the trends.requeue_wait
     * property in milliseconds with a 30000 default.
     */
    private static int requeue_trend_wait = CJProduct.getIntProperty("trends.requeue_wait", 30 * 1000);  //30 seconds

    private final TrendRecordManager trendRecordManager;
    private final ServiceUserSession serviceUserSession;
    private final CJServiceRequest request;
    private final NotifyBufferReadyContainer container;
    private final long myRecordNumber;
    private final FieldTrendDatabaseLogger fieldTrendDatabaseLogger;

    /**
     * Timed event that re-submits its stored container as a new buffer-ready request on the
     * container's own connection; a failed re-submission is only traced, and the notification is
     * then dropped.
     */
    private static class RequeueTrendEvent extends TimedEvent {
        NotifyBufferReadyContainer container;

        public RequeueTrendEvent(NotifyBufferReadyContainer c) {
            container = c;
        }

        public String getName() {
            return "Requeue Trend Event";
        }

        public void run() {
            try {
                TrendHistorianAPIs.requestBufferReadyEvent(container, container.getConnection());
                if (trace.detail) {
                    trace.info("Done re-queuing trend.");
                }
            } catch (TrendHistorianServiceException ex) {
                trace.error("Could not re-queue buffer ready event.");
            }
        }
    }

    private void reQueueNotificationOnThread(NotifyBufferReadyContainer container) {
        if (trace.detail) {
            trace.info("Starting thread to re-queue buffer ready notification.  Waiting " +
                    (requeue_trend_wait / 1000) + " seconds.");
        }
        RequeueTrendEvent t = new RequeueTrendEvent(container);
        // The millisecond wait is divided by 1000 before scheduling; for example, the default
        // 30000 becomes 30, matching the seconds shown in the trace.
        t.schedule(requeue_trend_wait / 1000);
    }

    public BufferReadyNotificationProcessor(CJServiceRequest request, ServiceUserSession serviceUserSession,
                                            TrendRecordManager trendRecordManager, FieldTrendDatabaseLogger fieldTrendDatabaseLogger) {
        this.serviceUserSession = serviceUserSession;
        this.trendRecordManager = trendRecordManager;
        this.request = request;
        this.fieldTrendDatabaseLogger = fieldTrendDatabaseLogger;
        // The request arguments must be a NotifyBufferReadyContainer; any other type fails here
        // with a ClassCastException.
        container = (NotifyBufferReadyContainer) request.getArgs();
        myRecordNumber = counter.incrementAndGet();
    }

    public Boolean process() throws CJException {
        try {
            try (CoreDataSession session = CoreDataSession.open(serviceUserSession)) {
                final CoreNode trendObject = findTrendObject(session);
                // findTrendObject returns null whenever the source is not found, whether or not
                // the error was logged; the reason is recorded and false returned.
                if (trendObject == null) {
                    recordFailure("Trend Source for Device ID=" + container.getDeviceID() +
                        " Object ID=" + container.getObjectID() + " doesn't exist in the database");
                    return false;
                }
                CoreHWDevice device;
                // Only nodes in this category are cast to CoreObjectNode and checked for a
                // disabled point; every path then resolves the owning device, cast to
                // CoreHWDevice.
                if (trendObject.isInCategory(16384)) {
                    CoreObjectNode objNode = (CoreObjectNode) trendObject;
                    if (TrendHistorianAPIs.isDisabledPoint(objNode)) {
                        recordFailure("Point " + objNode+" is disabled");
                        return false;
                    }
                    device = (CoreHWDevice) objNode.findMyDevice();
                } else {
                    device = (CoreHWDevice) trendObject.findMyDevice();
                }
                if (device.isOutOfService()) {
                    if (trace.general) {
                        trace.info("Ignoring trend notification from the disabled device " + device);
                    }
                    recordFailure("Device " + device + " is out of service");
                    return false;
                }
                
                final List<CoreNode> locations = new ArrayList<>();
                locations.add(device);
                // A device busy with anything other than staged tasks is skipped for now: the
                // failure is recorded and the same container is scheduled for re-submission, so
                // the notification is retried rather than lost.
                if (new NetworkStatus().isAnyBusyExcludingStagedTasks(locations)) {
                    if (trace.general) {
                        trace.info("Ignoring trend notification from a device currently being downloaded " + device);
                    }
                    recordFailure("Device " + device + " is currently being downloaded.");
                    reQueueNotificationOnThread(container);
                    return false;
                }
                
                // Trends are read before the stat is filled in, so a read failure reaches the
                // catch block without the network number being recorded.
                readTrendsFromModule(session, trendObject);
                final int networkNumber = ((CoreNetwork)device.findMyNetwork()).getNetworkNumber();
    
                RequestStat stat = request.getRequestStat();
                stat.setThreadNum(Thread.currentThread().getId());
                stat.setNetworkNum(networkNumber);
                // A request without a number (0) takes this instance's counter value, truncated to
                // int.
                if (request.getRequestNumber() == 0) {
                    request.setRequestNumber((int) myRecordNumber);                
                }
                return true;
            }
            
        } catch (CJException e) {
            String msg = "Could not log incoming trends: ";
            if ( trace.general ) {
                trace.error(msg, e);
            }
            // The failure is stored on the request and in its stat before the same exception is
            // rethrown to the caller.
            request.setResultFailure(e);
            recordFailure(msg + e.getMessage());
            throw e;
        }
    }

    public boolean isCMnet() {
        return false;
    }

    /**
     * Returns null when the device/object pair is not found; error 7001 is logged only when
     * ignoring events is not enabled.
     */
    private CoreNode findTrendObject(CoreDataSession session) {
        CoreNode trendObject = null;
        try {
            trendObject = DeviceAndObjectCache.findObjectNode(session,
                              container.getDeviceID(), container.getObjectID());
        } catch (CoreNotFoundException ex) {
            if (trace.general) {
                trace.error("Could not find Trend Log CoreNode - trends not logged. Path=["
                        + container.getNodePath() + "]", ex);
            }
            if (EventRequestProcessor.getIsIgnoreEventsEnabled()) {
                return trendObject;
            }
            logUnknownTrendSourceError();
        }
        return trendObject;
    }

    private void logUnknownTrendSourceError() {
        //Report the container details if known, otherwise the device and object ids.
        String msg;
        if (container.getDetails() != null) {
            msg = container.getDetails();
        } else {
            msg = " Device ID=" + container.getDeviceID() +
                  " Object ID=" + container.getObjectID();
        }
        ErrorManager.logError(7001, msg);
    }

    /**
     * Every rejection path calls this so the stat carries both the handling thread and a reason.
     */
    private void recordFailure(String failureReason) {
        request.getRequestStat().setThreadNum(Thread.currentThread().getId());
        request.getRequestStat().setFailureReason(failureReason);       
    }
    
    private void readTrendsFromModule(CoreDataSession session, CoreNode trendObject) throws CJException {

        Connection conn = container.getConnection();
        // Dispatch by node type: the first group is read straight into the database, 292 is only
        // traced, 304 and 312 fan out to sibling trend logs, and 309 and any other type abort with
        // a TrendHistorianServiceException.
        switch (trendObject.getNodeType()) {
            case 230:
            case 252:
            case 342:
            case 343:
            case 344:
            case 345:

                TrendAdapter ta  = TrendAdapter.getMyAdapter(trendObject);
                // Logs only when trending is enabled and historical; otherwise this case does
                // nothing. The notification's connection is lent to the adapter for the read and
                // cleared afterward.
                if (ta.isEnabled() && ta.isHistorical()) {
                    ta.setConnection(conn);
                    fieldTrendDatabaseLogger.logTrendsWithSave(session, ta, container.getCurrentNotificationTime(), false);
                    ta.setConnection(null);
                }

                break;

            case 292:

                if (trace.general) {
                    String name = trendObject.getDisplayName();
                    String deviceObjectId = ((CoreHWDevice) trendObject.findMyDevice()).getDeviceId();
                    String objectId = ((CoreBACnetObjectNode) trendObject).getObjectId();
                    trace.info("Received a Buffer Ready notification from Event Log Object (" +
                      name + "). BACnet Device: " + deviceObjectId + " BACnet Object: " + objectId);
                }
                break;

            case 304:
            case 312:
                // The container's device ID is reused for every sibling request that gets queued.
                queueCMnetTrends(session, trendObject, container.getDeviceID(), conn);

                break;

            case 309:

                String msg = createUnknownTrendSourceMsg();
                if (trace.general) {
                    trace.error(msg);
                }

                throw new TrendHistorianServiceException(msg);

            default:
                msg = createBufferReadyIgnoreMsg(trendObject);
                if (trace.general) {
                    trace.error(msg);
                }
  
                throw new TrendHistorianServiceException(msg);
        }
    }


    /**
     * Walks the trend logs of types 342-344 under the program node's parent and queues a
     * buffer-ready request for each one that is enabled, historical and overdue, unless the trend
     * historian service already has one queued for that device and object.
     */
    private void queueCMnetTrends(CoreDataSession session, CoreNode trendLogObjectCoreNode,
                                  String equDeviceId, Connection conn) {
        if (trace.general) {
            trace.info("Queueing CMnet trends for program node: " +
                    trendLogObjectCoreNode.getReferenceName());
        }
        try {
            List list = getCMnetTrendLogList(trendLogObjectCoreNode);
            if (trace.general) {
                trace.info("Found number of cmnet trend log objects: " + list.size());
            }
            Iterator it = list.iterator();
            while (it.hasNext()) {
                CoreObjectNode nodeTrendLog = (CoreObjectNode) it.next();
                String objId = nodeTrendLog.getObjectId();
                TrendAdapter ta = TrendAdapter.getMyAdapter(nodeTrendLog);
                if (hasTrends(ta) && hasUnreadCMnetTrends(session, ta)) {
                    if (trace.general) {
                        trace.info("Inserting cmnet trend log request on queue: "
                                + nodeTrendLog.getReferenceName());
                    }

                    TrendHistorianProcessor processor = (TrendHistorianProcessor)ServiceManager.lookupProcessor("TrendHistorianService");
                    if (processor.isCMnetQueued(equDeviceId, objId)) {
                        if (trace.general) {
                            trace.info("Found on queue - not reinserting!");
                        }
                    } else {
                        // The new container carries only the device and object IDs; the other two
                        // arguments are null.
                        NotifyBufferReadyContainer container =
                                new NotifyBufferReadyContainer(equDeviceId, objId, null, null);
                        TrendHistorianAPIs.requestBufferReadyEvent(container, conn);
                    }

                }
            }
        } catch (CJException ex) {
            if (trace.general) {
                trace.error("Exception: ", ex);
            }
        }

    }

    private String createUnknownTrendSourceMsg() {

        StringBuffer strbuf = new StringBuffer();
        strbuf.append("Trend from device does not exist in database. Can not process trends.");
        strbuf.append("  Device ID: ");
        strbuf.append(container.getDeviceID());
        strbuf.append("  Event Information: ");
        strbuf.append(container.getDetails());
        return strbuf.toString();
    }

    private String createBufferReadyIgnoreMsg(CoreNode trendObject) {

        StringBuffer strbuf = new StringBuffer();
        strbuf.append("Buffer Ready Notification ignored due to invalid node type: ");
        strbuf.append(trendObject.getNodeType());
        strbuf.append(" (");
        strbuf.append(NodeType.toString(trendObject.getNodeType()));
        strbuf.append(")  Device ID: ");
        strbuf.append(container.getDeviceID());
        strbuf.append("  Object ID: ");
        strbuf.append(container.getObjectID());
        strbuf.append("  Path: ");
        strbuf.append(trendObject);
        return strbuf.toString();
    }

    /**
     * Package-private check used by queueCMnetTrends: both module trending and historical trending
     * must be enabled.
     */
    boolean hasTrends(TrendAdapter trendAdapter) {
        if (!trendAdapter.isEnabled()) {
            if (trace.verbose) {
                trace.info("Module trending not enabled for: " + trendAdapter.getFullPath());
            }
            return false;
        }
        if (!trendAdapter.isHistorical()) {
            if (trace.verbose) {
                trace.info("Historical trending not enabled for: " + trendAdapter.getFullPath());
            }
            return false;
        }
        return true;
    }

    /**
     * Compares the module's current local time with the newest stored sample; for example, an
     * interval of 60000 with a gap of 240000 ms gives false (below MIN_ELAPSED_TIME), while a gap
     * of 360000 ms gives true.
     */
    boolean hasUnreadCMnetTrends(CoreDataSession coreDataSession, TrendAdapter trendAdapter) {

        CoreNode nodeTrendLog = trendAdapter.getNode();
        
        try {

            // The interval is compared, unconverted, with the millisecond gap computed below.
            long lLogInterval = trendAdapter.getInterval();
            if (trace.verbose) {
                trace.info("CMnet log interval: " + lLogInterval);
            }

            MetaDataObjectBean metadata = trendRecordManager.getMetaData(coreDataSession, trendAdapter.getFullPath());

            Date dateNewestSampleTime = metadata.getNewestSampleTime();
            if (trace.verbose) {
                trace.info("Newest sample time: " + dateNewestSampleTime);
            }
            Date dateCurrentModuleTime = CoreNodeUtility.getCurrentLocalTime(
                                              (CoreHWDevice) nodeTrendLog.findMyDevice());
            if (trace.verbose) {
                trace.info("Current module time: " + dateCurrentModuleTime);
            }
            long lExpiredMsecs = dateCurrentModuleTime.getTime() -
                    dateNewestSampleTime.getTime();
            if (trace.verbose) {
                trace.info("Expired msecs: " + lExpiredMsecs);
            }
            return (lExpiredMsecs > lLogInterval && lExpiredMsecs > MIN_ELAPSED_TIME);
        } catch (CJException ex) {

            String strErr = "Could not determine if unread trends for trend log object " +
                    trendAdapter.getFullPath() + ": ";
            if (trace.general) {
                trace.error(strErr, ex);
            }
            // On failure the trend log is treated as having nothing unread, and error 7005 records
            // why.
            ErrorManager.logError(7005, strErr + ex.getMessage());
        }
        return false;
    }

    /**
     * The types are matched among the parent's children, so the trend logs found are the program
     * node's siblings.
     */
    List getCMnetTrendLogList(CoreNode nodeProgram) {
        CoreNode nodeEquipment = nodeProgram.getParent();
        short[] nodeTypes = {342,
                             343,
                             344
                             };
        return nodeEquipment.getChildrenByType(nodeTypes);
    }

    /**
     * Two processors are equal when their containers are equal; hashCode instead sums the hash
     * codes of the container's device and object IDs.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BufferReadyNotificationProcessor) {
            NotifyBufferReadyContainer otherContainer =
                    ((BufferReadyNotificationProcessor) o).container;
            if (container.equals(otherContainer)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return container.getDeviceID().hashCode() + container.getObjectID().hashCode();
    }    
}
