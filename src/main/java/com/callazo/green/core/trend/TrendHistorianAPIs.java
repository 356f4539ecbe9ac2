package com.callazo.green.core.trend;

import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.processor.BookendServiceRequest;
import com.callazo.green.core.trend.processor.TrendServiceRequest;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.trendframework.SyntheticTrendSample;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 *
 * This is the entry point for trend retrieval.
 *
 */
public class TrendHistorianAPIs
{
    private static final CJTrace trace = new CJTrace(TrendHistorianAPIs.class);

    private static TuningProperty dbTimeout = TuningProperty.createTimeout("service.trendhistorian.dbtimeout", 30000);
    private static TuningProperty fieldTimeout = TuningProperty.createTimeout("service.trendhistorian.fieldtimeout", 60000);

    public static final int MAX_THREADS = 500;
    public static final int MIN_THREADS = 3;
    public static final int DEFAULT_MAX_THREADS = 3;

    /**
     * This method posts StartTrend service request into service queue.
     * @param nodeTrendLog trend log object node.
     * @throws TrendHistorianServiceException throws this exception if the request couldn't be posted into service queue
     */
    public static void postStartTrendRequest(CoreNode nodeTrendLog) throws TrendHistorianServiceException {
        try {
            Service theService = getTrendHistorianService();

            // The casts assume the trend log sits under a hardware device and an object node. Any
            // other parent fails with ClassCastException, which the CJException handler does not
            // catch.
            CoreHWDevice device = (CoreHWDevice) nodeTrendLog.findMyDevice();
            CoreObjectNode objectNode = (CoreObjectNode) nodeTrendLog.findMyObject();

            CJServiceRequest request = new TrendServiceRequest(
                    TrendRequestType.LOG_START_TREND, 20,
                    new StoreTrendsContainer(device.getDeviceId(false),
                            objectNode.getObjectId(), nodeTrendLog.getPath()),
                    new AsyncCallback());
            // The request is only queued; an AsyncCallback receives the outcome, so failures after
            // this point are not reported to the caller.
            theService.putAsyncRequest(request);
        } catch (CJException ex) {
            String msg = "Could not post start trend request: ";
            if(trace.general)
                trace.error(msg, ex);
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * This method posts StopTrend service request into service queue.
     * @param nodeTrendLog trend log object node.
     * @throws TrendHistorianServiceException throws this exception if the request couldn't be posted into service queue
     */
    public static void postStopTrendRequest(CoreNode nodeTrendLog) throws TrendHistorianServiceException {
        try {
            Service theService = getTrendHistorianService();

            CoreHWDevice device = (CoreHWDevice) nodeTrendLog.findMyDevice();
            CoreObjectNode objectNode = (CoreObjectNode) nodeTrendLog.findMyObject();

            CJServiceRequest request = new TrendServiceRequest(
                    TrendRequestType.LOG_STOP_TREND, 20,
                    new StoreTrendsContainer(device.getDeviceId(false),
                            objectNode.getObjectId(), nodeTrendLog.getPath()),
                    new AsyncCallback());
            theService.putAsyncRequest(request);
        } catch (CJException ex) {
            String msg = "Could not post stop trend request: ";
            if(trace.general)
                trace.error(msg, ex);
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Retrieves trendHistorian service.
     * @return trendHistorian service.
     * @throws TrendHistorianServiceException if the service is not running.
     */
    public static Service getTrendHistorianService() throws TrendHistorianServiceException {
        Service service = ServiceManager.lookup("TrendHistorianService");
        if(service == null) {
            if(trace.general)
                trace.error("TrendHistorianService is not running.");
            throw new TrendHistorianServiceException("TrendHistorianService is not running.");
        }
        return service;
    }

    /**
     * Deletes all trend log records found in the database for a trend log object.
     * @param strTrendLogFullPath trend object node path.
     * @throws TrendHistorianServiceException if an error occurred while deleting trend log records.
     */
    private static void deleteAllTrendLogTrends(String strTrendLogFullPath) throws TrendHistorianServiceException {

        try {
            Service theService = getTrendHistorianService();

            TrendsDeleteRequestContainer container = new TrendsDeleteRequestContainer(
                    2, strTrendLogFullPath);

            // This is a synchronous database operation, so it is bounded by dbTimeout (default
            // 30000 ms) instead of fieldTimeout.
            CJServiceRequest request = new TrendServiceRequest(TrendRequestType.DELETE_ALL_TRENDLOG_TRENDS, 40, container, null);
            theService.doSyncRequest(request, dbTimeout);
        } catch(CJException ex) {
            if(trace.general)
                trace.error("Could not delete all trend log records: ", ex);
            throw new TrendHistorianServiceException("Could not delete all trend log records: " + ex.getMessage(), ex);
        }
    }

    /**
     * This method returns trend bookend.
     * @param trendLogNode trend log object node.
     * @param referenceSeqNum reference sequence number.
     * @param dataTypes list of data types.
     * @param isStartBookend true for start bookend, false for end bookend.
     * @return trend bookend record.
     * @throws TrendHistorianServiceException throws this exception if an error occurred while retrieving the record from the database.
     */
    public static CoreTrendRecord getBookend(CoreNode trendLogNode, int referenceSeqNum, List<Integer> dataTypes, boolean isStartBookend) throws TrendHistorianServiceException {

        if(trace.general)
            trace.info("getBookend: isStart=[" + isStartBookend + "]");

        Service theService = getTrendHistorianService();
        BookendServiceRequest request = new BookendServiceRequest(trendLogNode, referenceSeqNum, dataTypes, isStartBookend);

        try {
            // Bookends may require field communication, so fieldTimeout (default 60000 ms)
            // applies. The result is read from the request after it completes.
            theService.doSyncRequest(request, fieldTimeout);
        } catch (Exception ex) {
            if(trace.general)
                trace.error("Could not get trend bookend: ", ex);
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
        return request.result;
    }

    /**
     * Retrieves trend records from the database based on the passed-in start and end date.
     * @param trendLogNode the Trend Log for which the data is to be returned.
     * @param startDate start of the range (null for no start date).
     * @param endDate end of the range (null for no end date).
     * @param limit maximum number of records to return.
     * @param directionFromStart true for retrieving trends starting from the start date, false from the end date
     * @param limitDataToRange if true, records at or beyond the far boundary of the range are removed
     * @param dataSamplesOnly if true, only data samples are returned.
     * @param nSeqNum seq num for retrieval
     * @return trend records list.
     * @throws TrendHistorianServiceException if an error occurred while retrieving the records from the database.
     */

    public static TrendResponseObject getByRange(CoreNode trendLogNode, Timestamp startDate, Timestamp endDate, int limit, boolean directionFromStart, boolean limitDataToRange, boolean dataSamplesOnly, int nSeqNum) throws TrendHistorianServiceException {
        try {
            if(trace.general)
                trace.info("getByRange: TrendLogNode = " + trendLogNode + ", StartDate = " + startDate + ", EndDate = " + endDate + ", limit = " + limit + ", directionFromStart = " + directionFromStart +
                ", dataSamplesOnly = "+ dataSamplesOnly + ", nSeqNum = " + nSeqNum);
            Service theService = getTrendHistorianService();

            // post application request
            ApplicationRequestContainer container = new ApplicationRequestContainer(trendLogNode, startDate, endDate, limit, directionFromStart, dataSamplesOnly, nSeqNum);

            CJServiceRequest request = new TrendServiceRequest(
                    TrendRequestType.TREND_DATA_REQUEST, 40, container, null);

            // Catches Exception broadly, so cast and runtime failures are also wrapped as
            // TrendHistorianServiceException.
            theService.doSyncRequest(request, fieldTimeout);
            TrendResponseObject respObj = (TrendResponseObject)request.getResults();
            // Trimming is applied to the returned list in place, and only when the caller asked
            // for it and a response came back; a null response is passed through unchanged.
            if (respObj !=null && limitDataToRange)
                excludeSampleAtStartOrEndTime(respObj, startDate, endDate, directionFromStart);

            return respObj;

        } catch(Exception ex) {
            if(trace.general)
                trace.error("Could not get trends by range: ", ex);
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }
    public static Object[] getCalculatedData(CoreNode trendLogNode, Date startDate, Date endDate, TrendCalculationType[] calcs) throws TrendHistorianServiceException {
        try {
            Service theService = getTrendHistorianService();
            // post application request
            CalculationRequestContainer container = new CalculationRequestContainer(trendLogNode, startDate, endDate, calcs);
            CJServiceRequest request = new TrendServiceRequest(
                    TrendRequestType.CALC_DATA_REQUEST, 40, container, null);

            theService.doSyncRequest(request, fieldTimeout);
            return (Object[]) request.getResults();
        } catch(Exception ex) {
            if(trace.general)
                trace.error("Could not get trends by range: ", ex);
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * This method retrieves the metadata object for a corenode path.
     * @param path trend object node path.
     * @return metadata object.
     * @throws TrendHistorianServiceException if an error occurred while retrieving the metadata from the database or if a metadata object for passed-in path could not be found.
     */
   public static MetaDataObjectBean getMetaData(String path) throws TrendHistorianServiceException {

        try {
            Service theService = getTrendHistorianService();

            // post application request
            MetaDataRequestContainer container = new MetaDataRequestContainer(path);

            CJServiceRequest request = new TrendServiceRequest(TrendRequestType.META_DATA_REQUEST, 40, container, null);
            // Only CJException is wrapped here; a result of another type throws ClassCastException
            // unwrapped.
            theService.doSyncRequest(request, dbTimeout);

            return (MetaDataObjectBean)request.getResults();

        } catch(CJException ex) {
            if(trace.general)
                trace.error("Could not get MetaData object: ", ex);

            throw new TrendHistorianServiceException("Could not get MetaData object: " + ex.getMessage(), ex);
        }
    }

   /**
     * This method posts reload autodelete request.
     * @throws TrendHistorianServiceException throws this exception if the request couldn't be posted into service queue.
     */
    public static void reloadAutoDelete() throws TrendHistorianServiceException {
        if(trace.general)
            trace.info("Posting Load_AutoDelete request...");

        try {
            Service theService = getTrendHistorianService();

            CJServiceRequest request = new TrendServiceRequest(
                    TrendRequestType.LOAD_AUTODELETE, 20,
                    null, new AsyncCallback());
            theService.putAsyncRequest(request);
        } catch (CJException ex) {
            String msg = "Could not reload trend auto-delete: ";
            if(trace.general)
                trace.error(msg, ex);
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * This method posts autodelete service request.
     * @param priority service request priority.
     * @param state autodelete state.
     * @throws TrendHistorianServiceException throws this exception if the request couldn't be posted into service queue.
     */
    public static void requestAutoDeleteNow(int priority, TrendExpirationState state) throws TrendHistorianServiceException {

        // A null state falls back to the processor's current expiration state. The processor
        // lookup here is not null-checked, unlike getTrendHistorianService.
        if(state == null) {
            TrendHistorianProcessor processor = (TrendHistorianProcessor)ServiceManager.lookupProcessor("TrendHistorianService");
            state = processor.getTrendExpirationState();
        }
        try {
            CJServiceRequest request = new TrendServiceRequest(
                    TrendRequestType.AUTODELETE, priority, state,
                    new AsyncCallback());
            Service service = getTrendHistorianService();
            service.putAsyncRequest(request);

        } catch (CJException ex) {
            String msg = "Could not put autodelete request on queue: ";
            if(trace.general)
                trace.error(msg, ex);
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * This method posts a buffer ready event.
     * @param container buffer ready event (data to be transfered internal service).
     * @param conn the connection interface.
     * @throws TrendHistorianServiceException throws this exception if an error occurred while processing the event.
     */
    public static void requestBufferReadyEvent(NotifyBufferReadyContainer container, Connection conn)
            throws TrendHistorianServiceException {
        try {
            // The connection must be attached before the request is built and queued, because the
            // container is handed to the service as is.
            container.setConnection(conn);
            CJServiceRequest request = new TrendServiceRequest(
                    TrendRequestType.BUFFER_READY_EVENT, 20, container,
                    new AsyncCallback());

            // Unlike the other methods, a missing service is only traced here and no exception is
            // thrown, so callers cannot tell the event was dropped.
            Service service = ServiceManager.lookup("TrendHistorianService");
            if (service != null) {
                // Avoids queuing a second buffer-ready request that matches one already waiting,
                // so repeated notifications for one device object do not pile up.
                if (!service.exists(request))
                    service.putAsyncRequest(request);
                else if(trace.general)
                    trace.error("Request for trend already in the queue " + "devId=[" + container.getDeviceID() + "], objId=[" + container.getObjectID() + "].");
            } else {
                if(trace.general)
                    trace.error("Could not notify with buffer ready event");
            }
        } catch (CJException ex) {
            if(trace.general)
                trace.error("Could not notify with buffer ready event: ", ex);
            throw new TrendHistorianServiceException("Could not notify with buffer ready event: " +
                ex.getMessage(), ex);
        }
    }

    /**
     * This method posts trend save request.
     * @param trendLogNode trend log object node.
     * @param manualSave true for manual save, false for auto save.
     * @throws TrendHistorianServiceException if the request failed.
     */
    public static void storeTrendsNow(CoreNode trendLogNode, boolean manualSave) throws TrendHistorianServiceException {
        try {
            if(trace.detail)
                trace.info("TrendLogNode = " + trendLogNode);

            Service theService = getTrendHistorianService();
            CoreHWDevice device = (CoreHWDevice) trendLogNode.findMyDevice();
            CoreObjectNode objectNode = (CoreObjectNode) trendLogNode.findMyObject();
            TrendRequestType requestType = manualSave ?
                    TrendRequestType.MANUAL_LOG_TRENDS : TrendRequestType.AUTO_LOG_TRENDS;

            // post application request
            CJServiceRequest request = new TrendServiceRequest(
                    requestType, 40,
                    new StoreTrendsContainer(device.getDeviceId(false),
                            objectNode.getObjectId(), trendLogNode.getPath()),
                    null);

            theService.doSyncRequest(request, fieldTimeout);

        } catch(Exception ex) {
            if(trace.general)
                trace.error("Could not get trends: " + trendLogNode, ex);
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }
    /**
     * Removes records at or after the end time (reading from start) or at or before the start time (reading from end).
     */
    private static TrendResponseObject excludeSampleAtStartOrEndTime(TrendResponseObject respObj,
            Timestamp startTime, Timestamp endTime, boolean directionFromStart) {

        List trendData = respObj.getResultList();
        if(directionFromStart) {
            // A null endTime means the range is open at that end, so nothing is trimmed.
            if(endTime != null) {
                // Walks backward from the newest end and stops at the first record strictly before
                // endTime, so only a trailing run of records at or after endTime is removed. This
                // relies on the list being in ascending time order; an out-of-order record earlier
                // in the list is kept.
                ListIterator lit = trendData.listIterator(trendData.size());

                while (lit.hasPrevious()) {
                    CoreTrendRecord trendRecord = (CoreTrendRecord) lit.previous();

                    if(trendRecord.getTimestamp().getTime() < endTime.getTime())
                        break;

                    lit.remove();
                }
            }
        } else {
            if(startTime != null) {
                Iterator it = trendData.iterator();
                while (it.hasNext()) {
                    CoreTrendRecord trendRecord = (CoreTrendRecord) it.next();

                    // Mirror of the forward case: drops the leading run of records at or before
                    // startTime and stops at the first one strictly after it. Example: startTime
                    // 10:00 with records at 09:58, 10:00 and 10:05 removes the first two and keeps
                    // 10:05.
                    if(trendRecord.getTimestamp().getTime() > startTime.getTime())
                        break;

                    it.remove();
                }
            }
        }
        return respObj;
    }
    /**
     * This method returns all trend objects for an equipment found in the database.
     * @param eqNode equipment node.
     * @return all trend logs found in the database.
     * @throws TrendHistorianServiceException if an error occurred while trying to process trend objects.
     */
    private static List<CoreNode> getAllTrendObjectNodesFromDatabase(CoreNode eqNode) throws TrendHistorianServiceException {

        List<CoreNode> metaDataTrendLogs = new ArrayList<CoreNode>();
        try
        {
            // The pooled connection is closed by try-with-resources even when the lookup throws.
            try (PooledConnection connection = new PooledConnectionAdapterImpl(Core.getSystemDirectory().getPath()))
            {
                connection.acquireConnection();
                List eqMetadata = TrendRecordManager.getAllMetaData(connection, eqNode.getDbid());
                // Holds the relative paths already covered by this equipment's own metadata; used
                // below to filter the path-based results.
                Set uniqueRelativePaths = new HashSet(eqMetadata.size());
                Iterator iterator = eqMetadata.iterator();
                while(iterator.hasNext()) {
                    MetaDataObject next = (MetaDataObject) iterator.next();
                    uniqueRelativePaths.add(next.getRelativePath());
                }
                // The trailing slash limits the lookup to paths below the equipment, so a sibling
                // whose name only starts with the same text is not matched.
                List eqSrcPathMetadata = TrendRecordManager.getAllMetaData(connection, eqNode.getPath() + "/");
                Iterator srcPathIterator = eqSrcPathMetadata.iterator();
                while(srcPathIterator.hasNext()) {
                    MetaDataObject srcPathMetaData = (MetaDataObject) srcPathIterator.next();
                    // Adds metadata found under the equipment's path prefix that belongs to a
                    // different equipment dbid, unless its relative path is already covered by
                    // this equipment's own metadata. This keeps one entry per relative path, with
                    // this equipment's own record taking precedence.
                    if(srcPathMetaData.getEquipmentDbid() != eqNode.getDbid() &&
                            !uniqueRelativePaths.contains(srcPathMetaData.getRelativePath())) {
                        eqMetadata.add(srcPathMetaData);
                    }
                }
                Iterator metaDataIterator = eqMetadata.iterator();
                while(metaDataIterator.hasNext()) {
                    MetaDataObject metaDataObject = (MetaDataObject)metaDataIterator.next();
                    try {
                        // A metadata entry whose trend log can no longer be resolved throws
                        // CoreExpressionException and is left out, so the result can be shorter
                        // than the metadata list.
                        CoreNode trendLog = metaDataObject.getTrendLogObject(eqNode.getSession());
                        metaDataTrendLogs.add(trendLog);
                    } catch(CoreExpressionException e) {
                        // trend objects that are no longer available are skipped
                    }
                }
            }
            return metaDataTrendLogs;
        } catch(Exception ex) {
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }

    }

    public static boolean isDisabledPoint(CoreNode trendObjNode) {

        CoreNode parent = trendObjNode.getParent();
        // only BACnet microblock points can be disabled
        if(parent.isInCategory(16640)) {
            boolean enabledPoint = new BACnetMicroblockAdapter(parent).isEnabledPoint();
            return !enabledPoint;
        }
        return false;
    }
    /**
     * This method logs all equipment trends that are fully enabled and returns a list of the ones logged.
     * @param eqNode equipment node.
     * @return list of trend logs.
     * @throws TrendHistorianServiceException if an error occurred while saving the trends.
     */
    public static List<CoreNode> logTrendsForEquipment(CoreNode eqNode) throws TrendHistorianServiceException {

        List<CoreNode> storedTrendSourcesList = new ArrayList<CoreNode>();
        try {
            List<CoreNode> trendSources = getAllTrendObjectNodes((CoreEquipmentNode)eqNode);
            for(CoreNode trendLog : trendSources) {
                // Points on disabled BACnet microblocks are skipped before the adapter checks.
                // Only enabled, historical trends that are not database trends are stored.
                if(isDisabledPoint(trendLog))
                    continue;

                TrendAdapter ta = TrendAdapter.getMyAdapter(trendLog);
                if (!ta.isEnabled() || !ta.isHistorical() || TrendCategory.isDatabaseTrend(ta.getNode().getNodeType()))
                    continue;

                // Each store is synchronous, bounded by fieldTimeout. The first failure throws and
                // abandons the rest of the equipment's trend logs, and the partial list is lost.
                storeTrendsNow(trendLog, false);
                storedTrendSourcesList.add(trendLog);
            }
        } catch (CJException ex) {
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
        return storedTrendSourcesList;
    }

    /**
     *
     * Bulk-stores the trends of all enabled historical trend logs of an equipment.
     */
    public static void bulkStoreTrends(CoreEquipmentNode equipmentNode) throws TrendHistorianServiceException {
        try {
            List<CoreNode>  trendSources = getAllTrendObjectNodes(equipmentNode);
            for(CoreNode trendLog : trendSources) {
                if(isDisabledPoint(trendLog))
                    continue;

                TrendAdapter ta = TrendAdapter.getMyAdapter(trendLog);
                if (!ta.isEnabled() || !ta.isHistorical() || TrendCategory.isDatabaseTrend(ta.getNode().getNodeType()))
                    continue;

                // Same filtering as logTrendsForEquipment, but it posts BULK_LOG_TRENDS and
                // returns no list.
                bulkStoreTrendsNow(trendLog);
            }
        } catch (CJException ex) {
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }

    private static void bulkStoreTrendsNow(CoreNode trendLog) throws TrendHistorianServiceException {

        try {
            if(trace.detail)
                trace.info("TrendLogNode = " + trendLog);

            Service theService = getTrendHistorianService();
            CoreHWDevice device = (CoreHWDevice) trendLog.findMyDevice();
            CoreObjectNode objectNode = (CoreObjectNode) trendLog.findMyObject();
            TrendRequestType requestType = TrendRequestType.BULK_LOG_TRENDS;

            // post application request
            CJServiceRequest request = new TrendServiceRequest(
                    requestType, 40,
                    new StoreTrendsContainer(device.getDeviceId(false),
                            objectNode.getObjectId(), trendLog.getPath()),
                    null);

            theService.doSyncRequest(request, fieldTimeout);

        } catch(Exception ex) {
            if(trace.general)
                trace.error("Could not get trends: " + trendLog, ex);
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * Errors while evaluating object references are traced and give back an empty list rather than
     * an exception, so callers see an equipment with no trends.
     */
    protected static List<CoreNode> getAllTrendObjectNodes(CoreEquipmentNode equip) {
        try {
            // get value from definition~objnodes
            CoreNode equipDef = equip.getCoreNodeAttribute(CoreNode.DEFINITION);
            List<CoreNode> objRefs = equipDef.getChild("~objnodes").getSortedChildren();
            List<CoreNode> allObjectNodes = new ArrayList<CoreNode>(objRefs.size());
            for (CoreNode ref : objRefs) {
                // References are relative expressions evaluated against the equipment, and they
                // are kept only when the result is in the trend category mask.
                CoreNode objdef = equip.evalToNode(ref.getValueString());
                if (objdef.isInCategory(536870912)) {
                    allObjectNodes.add(objdef);
                }
            }
            return allObjectNodes;
        } catch (CJException ex) {
            String msg = "Error evaluating object nodes :";
            if(trace.on)
                trace.error(msg, ex);
            return new ArrayList<CoreNode>(0);
        }
    }

    public static void WriteEnableHistorianToNewTrends(CoreEquipmentNode equipmentNode)
            throws TrendHistorianServiceException
    {
        List<CoreNode> trendsWithMetaData = getAllTrendObjectNodesFromDatabase(equipmentNode);
        List<CoreNode> allTrendLogs = getAllTrendObjectNodes(equipmentNode);
        for(CoreNode nodeTrendLog : allTrendLogs) {
            // Any trend log that has no database metadata yet counts as new. A start request is
            // posted for it so its historian state gets written. Equality here depends on
            // CoreNode.equals.
            if(trendsWithMetaData.contains(nodeTrendLog))
                continue;

            // new trend discovered; we need to write the historian enable/disable and formatted source values
            try {
                TrendAdapter ta = TrendAdapter.getMyAdapter(nodeTrendLog);
                // Unlike the logging paths, this does not check isEnabled, so historical trends
                // that are currently disabled still get their start record.
                if(!ta.isHistorical() || TrendCategory.isDatabaseTrend(ta.getNode().getNodeType()))
                    continue;

                // Failures for one trend log are traced and skipped, so the remaining new trend
                // logs are still processed.
                postStartTrendRequest(nodeTrendLog);
            } catch (CJException ex) {
                if(trace.general)
                    trace.error("Could write Historian enable/disable trend log record: ", ex);
            }
        }
    }

    /**
     * Deletes all trend log records found in the database for a trend log object.
     * @param nodeTrendLog trend object node.
     * @throws TrendHistorianServiceException if an error occurred while deleting trend log records.
     */
    public static void deleteAllTrendLogTrends(CoreNode nodeTrendLog) throws TrendHistorianServiceException {
        // Rejects null explicitly, before delegating to the private path-based overload.
        if(nodeTrendLog == null)
            throw new TrendHistorianServiceException("Trend Log corenode is null.");
        deleteAllTrendLogTrends(nodeTrendLog.getPath());
    }

    public static List<CoreNode> logTrendsBelow(final CoreNode node) throws TrendHistorianServiceException {

        final List<CoreNode> trendsList = new ArrayList<CoreNode>();
        try {
            // Equipment-like nodes, and node types 2 and 71 through their TARGET, are logged and
            // not descended into. Any other node recurses into its children filtered by category
            // 48.
            new TreeWalker() {
                @Override
                protected void process(CoreNode node) throws Exception {
                    if(node.isInCategory(2105344)) {
                        trendsList.addAll(logTrendsForEquipment(node));
                    } else if(node.getNodeType() == 2 || node.getNodeType() == 71) {
                        CoreNode eqNode = node.getCoreNodeAttribute(CoreNode.TARGET);
                        trendsList.addAll(logTrendsForEquipment(eqNode));
                    } else if(node.isInCategory(3145728)) {
                        trendsList.addAll(logTrendsForEquipment(node));
                    } else {
                        walkChildrenList(node.getChildrenByCategory(48, true));
                    }
                }
            }.start(node);
        } catch (TreeWalkerException e) {
            // The walker wraps the failure, so its cause is passed on as the cause rather than the
            // wrapper.
            throw new TrendHistorianServiceException(e.getMessage(), e.getCause());
        }
        return trendsList;
    }

    public static void logEmbeddedCcnGatewayTrends() throws CoreDatabaseException {

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode netNode = session.getExpectedNode("/trees/network");
            CoreNode siteNode = netNode.getChildByType((short) 105);
            CoreNode bnetNode = siteNode.getChildByType((short) 202);
            List devices = bnetNode.getChildrenByType((short) 233);
            Iterator deviceIterator = devices.iterator();
            while ( deviceIterator.hasNext() ) {
                CoreBACnetHWDevice router = (CoreBACnetHWDevice) deviceIterator.next();
                // Only routers recognised as embedded CCN gateways have their equipment trends
                // logged.
                if ( !( new CcnCoreHelper() ).isEmbeddedCcnGateway( router ) )
                    continue;
                List equipments = router.getEquipment( false );
                Iterator equipmentIterator = equipments.iterator();
                while ( equipmentIterator.hasNext() ) {
                    CoreNode eqNode = (CoreNode) equipmentIterator.next();
                    try {
                        // A failure for one equipment is logged as a fault and the loop continues.
                        // The session is always closed in finally.
                        logTrendsForEquipment(eqNode);
                    } catch(TrendHistorianServiceException e) {
                        CJProduct.logFault("Cannot log latest trends for equipment \"" + eqNode +
                                "\". Reason: " + e.getMessage(), e);
                    }
                }
            }
        } finally {
            if ( session != null )
                session.close();
        }
    }

    public static int getNumberOfThreadsForFieldComm() {
        // The configured value is clamped to MIN_THREADS..MAX_THREADS (3..500). For example, 0
        // becomes 3 and 1000 becomes 500.
        int fieldCommThreads = CJProduct.getIntProperty("trend.service.field.comm.threads", TrendHistorianAPIs.DEFAULT_MAX_THREADS);

        if (fieldCommThreads < TrendHistorianAPIs.MIN_THREADS)
            fieldCommThreads = TrendHistorianAPIs.MIN_THREADS;
        else if (fieldCommThreads > TrendHistorianAPIs.MAX_THREADS)
            fieldCommThreads = TrendHistorianAPIs.MAX_THREADS;

        return fieldCommThreads;
    }

    public static void insertColorSamples(Date pollTime, List<SyntheticTrendSample> samples) throws TrendHistorianServiceException {
        try {

            Service theService = getTrendHistorianService();

            // post application request
            LogColorRequestContainer container = new LogColorRequestContainer(pollTime, samples);
            // Posted asynchronously with no callback, so logging failures after queuing are not
            // reported to the caller.
            CJServiceRequest request = new TrendServiceRequest(
                    TrendRequestType.LOG_COLOR_REQUEST, 30,
                    container, null);

            theService.putAsyncRequest(request);

        } catch (CJException ex) {
            if(trace.general)
                trace.error("Could not log colors: ", ex);
            throw new TrendHistorianServiceException("Could not log colors: " + ex.getMessage(), ex);
        }
    }
}
