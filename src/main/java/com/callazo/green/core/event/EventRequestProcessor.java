package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetAckAlarmContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceCallbackImpl;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.field.Coder;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.repactions.CoreRAManager;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service request processor for alarms. Each request type number selects one action in
 * processRequest, and long-running actions requeue themselves in batches.
 */
public class EventRequestProcessor implements RequestProcessor<CJServiceRequest>
{
    public static final String NAME = "EventRequestProcessor";

    public static final int SYSTEM_CRITICAL_ERROR = 1;
    public static final int SYSTEM_ERROR = 2;
    public static final int SYSTEM_INFO = 3;


    private static final CJTrace trace = new CJTrace(EventRequestProcessor.class);

    private static final String SYSTEM_INFO_STRING = "system_info";

    // property to override default archive file
    public static final String ALARM_ARCHIVE_DEFAULT = "alarm_archive.txt";
    public static final String ALARM_ARCHIVE_KEY = "alarm_archive.filename";

    // if maxAllowedAlarms is -1 then we allow unlimited alarms
    private static int maxAllowedAlarms;
    /**
     * Trimming waits until the count exceeds the limit by this many alarms. It then deletes down
     * to the limit in one go, rather than deleting on every insert.
     */
    private static int deleteBatchSize = 20;

    // maximum number of alarms that ack action will act on at any one time.
    private static int maxAckEventCount = 500;

    // maximum number of alarms that delete action will act on at any one time.
    private static int maxDelEventCount = 1000;
    // same as above but smaller for when archiving to text file is enabled since
    // this involves file IO and memory which can both be intensive in large numbers
    private static int maxDelEventWithArchivingCount = maxDelEventCount / 3;

    /**
     * Age in days used by doAutoDelete. Replaced by the database value in loadAutoDelete.
     */
    private int autoDeleteAge = 10;

    private boolean archiveEnabled = false;
    private String archiveFileName = ALARM_ARCHIVE_DEFAULT;

    /**
     * Default archive line format made of $...$ field codes. loadAutoDelete replaces it, and
     * updateArchive resolves it through resolveFieldCodes.
     */
    private String archiveEventInfo = "$Generation_Time$,$To_State$,$Location_Path$,$Event_Template$,$Short_Text$";

    // used for equipmentDBID 0 to indicate the geographic root.
    // Level 0 is the geographic root. This keeps us at no deeper than 10 levels.
    private static long[] GEO_ROOT_LEVELS;

    /**
     * Static so that static helpers and the disconnect timer use the session created in
     * initialize(). It stays null until then, which is what hasStarted() checks.
     */
    private static ServiceUserSession serviceUserSession;

    // the service has started once its user session exists
    public static boolean hasStarted()
    {
        return serviceUserSession != null;
    }

    /**
     * Cached value of the ignore-unknown-source setting. It is only meaningful once initialized is
     * true.
     */
    private static boolean ignoreUnknownEvents = false;
    private static boolean initialized = false;

    private boolean bacnetEventsEnabled = false;
    private boolean cmnetEventsEnabled = false;
    private boolean propServEventsEnabled;
    private boolean repActionsEnabled = false;

    /**
     * Created in initialize() and passed to every field acknowledgement request, so it is null
     * before startup.
     */
    private FieldAckCallback theFACallback = null;


    /**
     * This class is used for FieldAck tracking.
     */
    public static class FieldAckCallback extends CJServiceCallbackImpl
    {

        public void serviceCompleted(CJServiceRequest request)
        {
            if (trace.verbose)
                trace.info("Callback: >" + request + " <");

            if (request.failed())
            {
                String strMsg = "Field device acknowledgement failed: " + request;
                if (trace.general)
                    trace.error(strMsg);    // need to see these errors
                ErrorManager.logError(5001, strMsg);
            }
            super.serviceCompleted(request);
        }
    }

    /**
     * Default observer that discards status text. It can be replaced through setStatusObserver.
     */
    private ServiceStatusObservable statusObserver = new ServiceStatusObservable()
    {
        public void setStatus(String status)
        {

        }

        public String getStatus()
        {
            return "";
        }
    };

    /**
     * Milliseconds. processRequest divides it by 1000 when scheduling the disconnect timer, so
     * 10000 becomes 10.
     */
    protected int disconnectInterval = 10000; // 10 seconds


    public EventRequestProcessor()
    {
    }


    public String getServiceName()
    {
        return NAME;
    }

    /**
     * In order to spawn a background thread that has not been started by request of a user,
     * it is necessary to create a ServiceUserSession
     * to avoid getting an exception.
     *
     * @throws com.callazo.green.common.service.CJServiceStartupException
     *          if the service cannot initialize
     */
    public void initialize()
    {
        statusObserver.setStatus("Starting up service");
        // create the session that the service will be using
        // for connecting to the outside world
        serviceUserSession = new ServiceUserSession(NAME);

        // Does the product support BACnet alarms?
        bacnetEventsEnabled = CoreProduct.doesBACnetEvents();

        // Does the product support CMnet alarms?
        cmnetEventsEnabled = CoreProduct.doesCMnetEvents();

        // Does the product support Reporting Actions?
        repActionsEnabled = CoreProduct.doesAnyRAs();

        // The configured value is in milliseconds, like the default.
        disconnectInterval = CJProduct.getIntProperty("serviceDisconnectInterval", disconnectInterval);

        CoreDataSession tmpSession = null;

        try
        {
            tmpSession = CoreDataSession.open();

            propServEventsEnabled = HSUtil.isEnabled(tmpSession);

            if (trace.detail)
            {
                trace.info("BACnet alarms are " + (bacnetEventsEnabled ? "ENABLED" : "DISABLED"));
                trace.info("CMnet alarms are " + (cmnetEventsEnabled ? "ENABLED" : "DISABLED"));
                trace.info("PropServ alarms are " + (propServEventsEnabled ? "ENABLED" : "DISABLED"));
                trace.info("Reporting alarms are " + (repActionsEnabled ? "ENABLED" : "DISABLED"));
            }

            // Get and save the max alarm count allowed in the db.
            maxAllowedAlarms = CoreProduct.getMaxAlarmsCount();
            // if alarm count is exceeded, the processor will only delete once the count exceeds
            // the limit by this batch size, to avoid a delete for every incoming alarm.
            deleteBatchSize = CJProduct.getIntProperty("event.batch.delete.count", deleteBatchSize);

            // This is number of events ack will act on in each batch.
            maxAckEventCount = CJProduct.getIntProperty("event.maxackeventcount", maxAckEventCount);

            // This is number of events delete will act on in each batch.
            maxDelEventCount = CJProduct.getIntProperty("event.maxdeleventcount", maxDelEventCount);

            // smaller size if archiving is enabled, since this action involves disk IO
            maxDelEventWithArchivingCount = maxDelEventCount / 3;

            if (trace.detail)
            {
                trace.info("Max Ack Alarm Count: " + Integer.toString(maxAckEventCount));
                trace.info("Max Del Alarm Count: " + Integer.toString(maxDelEventCount));
            }

            CoreEventRecordManager.initialize();

            theFACallback = new FieldAckCallback();

            // The alarm cache loads on a low-priority background thread so startup does not wait
            // for it. An exception thrown there ends only that thread; initialize() does not see
            // it.
            Thread eventCountThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        CoreEventRecordManager.getEventInfo();    // this loads the cache into memory
                    }
                    catch (CJRuntimeException ex)
                    {
                        String msg = "Error when loading alarm count information.";
                        if (trace.general)
                            trace.error(msg, ex);
                        ErrorManager.logError(5001, "Error when loading alarm count information." + ex.getMessage());
                        throw new CJServiceStartupException(msg + ex.getMessage(), ex);
                    }
                }
            });
            eventCountThread.setPriority(Thread.MIN_PRIORITY);
            eventCountThread.start();
            // This must run before any event is logged or imported, because getLevels and
            // getTestRecord read GEO_ROOT_LEVELS.
            initGeoRootLevels(tmpSession);

            try
            {
                loadAutoDelete(tmpSession);
            }
            catch (CoreEventManagerException ex)
            {
                if (trace.general)
                    trace.error("Exception: ", ex);

                ErrorManager.logError(5001, ex.getMessage());
                // continue with initialization even if AutoDelete not loaded
            }
            if (true == repActionsEnabled)
            {
                try
                {
                    // Launches the active reporting actions through the request queue instead of
                    // inline, so they run on the service thread after startup finishes.
                    requestAction(114, null, null, 20);
                }
                catch (CoreEventManagerException ex)
                {
                    if (trace.general)
                        trace.error("Exception: ", ex);

                    ErrorManager.logError(5001, ex.getMessage());
                    // continue with initialization even if RAs not launched
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            throw new CJServiceStartupException(e.getMessage(), e);
        }
        finally
        {
            if (tmpSession != null)
                tmpSession.close();
        }

        if (trace.general)
            trace.info("Event Request Service started");
    }


    /**
     * Implements the abstract method declared in the implemented interface.  Method
     * called by the service manager wrapper for this core event service.
     *
     * @param request a service request forwarded to this core event service
     * @return an integer indicating the service result
     * @throws com.callazo.green.common.CJException
     *          if the service did not handle the request
     */
    public int processRequest(CJServiceRequest request) throws CJException
    {
        try
        {
            // Cancels any pending disconnect so the service user's device connections stay open
            // while requests are still being processed.
            disconnectEvent.unschedule();
            // The cast happens before the switch, so every request's args must be an
            // EventRequestContainer or null. Type 0 and type 113 do not read it.
            EventRequestContainer container = (EventRequestContainer) request.getArgs();

            switch (request.getType())
            {
                case 0:
                    if (trace.verbose)
                        trace.info("NULL service request responds with SC_OK.");
                    break;

                // Types 101 and 102 both log the carried record. addEventToServiceQueue sends 101,
                // and coreError sends 102.
                case 101:
                case 102:
                    statusObserver.setStatus("Processing incoming alarm");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_LOG");

                    logEvent(container.getEventRecord());
                    statusObserver.setStatus("Finished processing incoming alarm");
                    break;

                case 103:
                    statusObserver.setStatus("Processing alarm acknowledgement");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_ACKNOWLEDGE");

                    ackEvent(container.getRecordID(), container.getOperator(), container.getComments());
                    statusObserver.setStatus("Finished processing alarm acknowledgement");
                    break;

                case 104:
                    statusObserver.setStatus("Processing alarm delete");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_DELETE");

                    deleteEvent(container.getRecordID(), container.getOperator());
                    statusObserver.setStatus("Finished processing alarm delete");
                    break;

                case 105:
                    statusObserver.setStatus("Processing alarm force normal");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_FORCENORMAL");

                    logForceNormalEvent(container.getRecordID(), container.getOperator());
                    statusObserver.setStatus("Finished processing alarm force normal");
                    break;

                case 107:
                    statusObserver.setStatus("Processing alarm auto-deletion");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_AUTODELETE");

                    // Priority 20 is used for the requeued batches that follow, if more than one
                    // batch is needed.
                    doAutoDelete(container, 20);
                    statusObserver.setStatus("Finished processing auto-deletion");
                    break;

                case 108:
                    statusObserver.setStatus("Processing alarm delete all");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_DELETEALL");

                    deleteAllEvents(container);
                    statusObserver.setStatus("Finished processing alarm delete all");
                    break;

                case 109:
                    statusObserver.setStatus("Processing alarm delete all closed");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_DELETEALLCLOSED");

                    deleteAllClosedEvents(container);
                    statusObserver.setStatus("Finished processing alarm delete all closed");
                    break;

                case 111:
                    statusObserver.setStatus("Processing alarm acknowledge all");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_ACKNOWLEDGEALL");

                    ackAllEvents(container);
                    statusObserver.setStatus("Finished processing alarm acknowledge all");
                    break;

                case 112:
                    statusObserver.setStatus("Processing alarm all system events");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_DELETEALLSYSTEM");

                    deleteAllSystemEvents(container);
                    statusObserver.setStatus("Finished processing alarm all system events");
                    break;

                case 113:
                    statusObserver.setStatus("Processing load auto-delete info");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_LOADAUTODELETE");

                    loadAutoDelete();
                    statusObserver.setStatus("Finished processing load auto-delete info");
                    break;

                case 114:
                    statusObserver.setStatus("Processing launch all active reporting actions");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_LAUNCHACTIVERAS");

                    // The feature check is repeated here because a type 114 request can also come
                    // from other callers.
                    if (true == repActionsEnabled)
                    {
                        CoreRAManager.launchActiveRAs();
                    }
                    statusObserver.setStatus("Finished processing launch all active reporting actions");
                    break;

                case 115:
                    statusObserver.setStatus("Processing alarm delete all acked");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_DELETEALLACKED");

                    deleteAllAckedEvents(container);
                    statusObserver.setStatus("Finished processing alarm delete all acked");
                    break;

                default:
                    String msg = "Unknown request type for this service. Request was: " + request.getType();
                    if (trace.general)
                        trace.error(msg);
                    throw new CJException(msg);
            }
        }
        catch (CoreEventManagerException ex)
        {
            if (trace.general)
                trace.error("Action failed: ", ex);

            ErrorManager.logError(5001, ex.getMessage());
            throw ex;
        }
        catch (CoreIntegrityException ie)
        {
            CJProduct.logFault("Event Request Service could not log an alarm for the following reason.", ie);

            ErrorManager.logError(5001, ie.getMessage());
            throw ie;

        }
        finally
        {
            // The service is looked up by NAME. This assumes it is registered whenever this
            // processor is running.
            Service service = ServiceManager.lookup(EventRequestProcessor.NAME);

            // disconnect once the queue has drained
            if (0 == service.getQueueSize())
                disconnectEvent.schedule(disconnectInterval / 1000);
        }

        return 0;
    }


    /**
     * Maps a severity to a category. SYSTEM_CRITICAL_ERROR gives "system_critical_error" and is
     * flagged critical. SYSTEM_ERROR gives "system_error". Any other value, including SYSTEM_INFO,
     * gives "system_info".
     */
    public static void systemError(int severity, String shortText, String longText, long locDbid)
            throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Posting system error request...");

        String category = "";
        boolean isCritical = false;
        switch (severity)
        {
            case EventRequestProcessor.SYSTEM_CRITICAL_ERROR:
                category = "system_critical_error";
                isCritical = true;
                break;
            case EventRequestProcessor.SYSTEM_ERROR:
                category = "system_error";
                break;
            default:
                category = "system_info";
                break;
        }

        coreError(shortText, longText, locDbid, category, isCritical, new Date(System.currentTimeMillis()));

    }


    /**
     * Builds a record of type 6 that is not tied to a device and queues it as request 102 at
     * priority 30. It throws if the processor is not registered.
     */
    public static void coreError(String shortText, String longText, long locDbid, String category, boolean isCritical,
                                 Date eventTime) throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Posting core error request...");

        CoreEventRecord eventRecord = new CoreEventRecord();

        // a core error is not tied to any BACnet device or object
        eventRecord.setDevice(0);
        eventRecord.setObject(0);
        eventRecord.setGenerationTime(eventTime);
        // Record type 6 is one that isEventLoggingEnabled always accepts and alwaysLogAlarms never
        // deduplicates.
        eventRecord.setRecordType(6);
        // set the core record's event type to "undefined"..
        eventRecord.setEventType(-1);

        eventRecord.setFromState(0);
        eventRecord.setToState(1);

        eventRecord.setMessageText("");

        eventRecord.setShortText(shortText);
        eventRecord.setLongText(longText);
        // A zero or negative location leaves the record's equipment dbid unset, so getLevels later
        // resolves it to the geographic root.
        if (locDbid > 0)
            eventRecord.setEquipmentDbid(locDbid);

        eventRecord.setCategory(category);

        eventRecord.setCritical(isCritical);

        // queue the service request
        EventRequestContainer container = new EventRequestContainer();
        container.setEventRecord(eventRecord);

        requestActionWithService(102, container,
                null, 30);
    }

    public static void reloadAutoDelete()
            throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Posting Load_AutoDelete request...");

        // Add request without including a session with the request data.
        requestActionWithService(113,
                null, null, 30);
    }

    /**
     * Runs the auto-delete synchronously on the caller's thread. If more than one batch is needed,
     * the remaining batches are queued at priority 30.
     */
    public static void doAutoDeleteNow() throws CJException
    {
        // Forces EVENT_AUTODELETE now.
        // Note: This will not re-register the AutoDelete Scheduled Event.

        // Create event delete request ...
        EventRequestContainer container = new EventRequestContainer();
        container.setActionTime(System.currentTimeMillis()); // time of the delete operation

        // Perform auto delete now!
        EventRequestProcessor theEventManager = (EventRequestProcessor) ServiceManager.lookupProcessor(EventRequestProcessor.NAME);
        theEventManager.doAutoDelete(container, 30);
    }

    /**
     * Inserts an event into the specified session from the XML.
     *
     * @param eventRecord the record object to be inserted in database.
     * @param session     the database session to insert the record into.
     */
    public static void insertXMLEvent(CoreEventRecord eventRecord, CoreDataSession session)
            throws CoreEventManagerException
    {
        if (trace.verbose)
            trace.info("Inserting XML event...");

        if (eventRecord == null)
            throw new CoreEventManagerException("Could not import alarm: record is null!");

        if (session == null)
            throw new CoreEventManagerException("Could not import alarm: session is null!");

        // The levels must be set before insertion, because the stored record carries its
        // geographic path.
        eventRecord.setLevels(getLevels(eventRecord.getEquipmentDbid(), session));

        // Insert event without performing any other processing ...
        CoreEventRecordManager.initialize();
        CoreEventRecordManager.insertInDB(eventRecord);

        if (trace.verbose)
            trace.info("Alarm inserted successfully!");
    }

    /**
     * Record type 0 follows the BACnet flag, types 4 and 5 the CMnet flag, and type 7 the PropServ
     * flag. Type 6 is always allowed, and every other type is rejected.
     */
    private boolean isEventLoggingEnabled(int recordType)
    {
        if (recordType == 0)
            return bacnetEventsEnabled;

        if (recordType == 4 || recordType == 5)
            return cmnetEventsEnabled;

        if (recordType == 7)
            return propServEventsEnabled;

        return (recordType == 6);
    }

    /**
     * Types 6 and 7 skip the duplicate check in logEvent and are always inserted.
     */
    private boolean alwaysLogAlarms(CoreEventRecord record)
    {
        return record.getRecordType() == 7 ||
               record.getRecordType() == 6;
    }


    //
    // To guarantee ascending event log receipt times
    // we use an atomic long to synchronize event receipt timestamps
    //
    private static final AtomicLong lastReceiptTime = new AtomicLong(0);
    private static final Object syncObject = new Object();

    // Used below for unit testing function only!!
    private static Function<CoreEventRecord, Date> testReceiptTimeGenerator = null;


    /**
     * Function used to replace the internal receipt time generation algorithm for testing.
     * @param generator function that takes an event record and returns a date.
     */
    public static void setTestReceiptTimeGenerator(Function<CoreEventRecord, Date> generator)
    {
        testReceiptTimeGenerator = generator;
    }

    /**
     * Generates a synchronized receipt time that is guaranteed to be greater than any previous receipt time.
     * @param eventRecord  the event record object or null if no record available
     * @return a date object that reflects the receipt time
     */
    private static Date getNextReceiptTime(CoreEventRecord eventRecord)
    {
        if (testReceiptTimeGenerator != null)
            return testReceiptTimeGenerator.apply(eventRecord);

        Date date = new Date();
        // The read, compare and set must happen together under the lock. The atomic long alone
        // would not stop two threads from getting the same time.
        synchronized (syncObject)
        {
            long t = lastReceiptTime.get();
            // If the clock has not advanced, one millisecond is added to the last value. For
            // example, a last value of 5000 with the clock at 5000 or 4990 gives 5001. This keeps
            // times strictly increasing even if the clock steps back.
            if (date.getTime() <= t)
                date = new Date(++t);
            else
                t = date.getTime();
            lastReceiptTime.set(t);
        }
        return date;
    }


    /**
     * Logs an incoming event to the core database.
     *
     * @param eventRecord This method depends on an EventAdapter being returned for this source
     *                    node to complete the eventRecord.
     * @throws com.callazo.green.common.CJException
     *          unable to log an incoming event
     */

    private void logEvent(CoreEventRecord eventRecord) throws CJException
    {
        if (CoreDatabaseServer.isReadOnly())
        {
            if (trace.general)
                trace.info("Cannot log incoming alarms because database was opened in read-only mode");
            return;
        }
        if (!isEventLoggingEnabled(eventRecord.getRecordType()))
        {
            if (trace.general)
                trace.info("Cannot log incoming alarms because event logging has been disabled for "
                        + CoreEventRecord.getRecordTypeString(eventRecord.getRecordType()) + " types");
            return;
        }

        if (trace.verbose)
            trace.info("Logging incoming alarm...");

        // Mark this receipt time on the event now to avoid any timestamp issues
        // in the rare case alarms come in too fast.
        eventRecord.setReceiptTime(getNextReceiptTime(eventRecord));

        // if alarm is normal, set the return time to the generation time
        if (eventRecord.getToState() == 0)
            eventRecord.setReturnTime(eventRecord.getGenerationTime());

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            // Create the appropriate event adapter
            EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);

            if (getIsIgnoreEventsEnabled())
            {
                // Only types 6 and 7 may lack a source when unknown-source alarms are being
                // ignored.
                if (adapter.alarmSource == null && eventRecord.getRecordType() != 6
                        && eventRecord.getRecordType() != 7)
                {
                    if (trace.general)
                        trace.info("Throwing out this alarm -- no valid alarm source. Device=" +
                                BACnet.intToDisplayString(eventRecord.getDevice()) + " Object=" +
                                BACnet.intToDisplayString(eventRecord.getObject()));
                    return;
                }
            }

            // Check if we allow events from devices taken out of service
            if (eventRecord.getRecordType() != 6
                    && eventRecord.getRecordType() != 7
                    && adapter.getAlarmSource() != null)
            {
                CoreHWDevice device;

                // Category 16384 marks an object node. Its device is found through the
                // CoreObjectNode cast; any other source is asked directly.
                if (adapter.getAlarmSource().isInCategory(16384))
                {
                    CoreObjectNode alarmSource = (CoreObjectNode) adapter.getAlarmSource();
                    device = (CoreHWDevice) alarmSource.findMyDevice();
                }
                else
                {
                    device = (CoreHWDevice) adapter.getAlarmSource().findMyDevice();
                }

                // This assumes every source has a device. A null device here throws
                // NullPointerException.
                if (device.isOutOfService())
                {
                    // Device is disabled, so block event!
                    if (trace.general)
                        trace.info("Ignoring alarm from the disabled device " + device + " alarm details: " + eventRecord.toString());
                    return;
                }
            }

            // Adapt the record data to this source
            adapter.refreshFromField(session);
            adapter.setEventRecordParameters();

            // Set the geo path
            eventRecord.setLevels(getLevels(eventRecord.getEquipmentDbid(), session));

            // This runs before the duplicate check, so a duplicate can still trigger a field
            // acknowledgement.
            fieldAckIfNeeded(adapter, eventRecord);

            // Skip duplicates of alarms already in the database,
            // unless this record type is always logged.
            if (alwaysLogAlarms(eventRecord) ||
                    !CoreEventRecordManager.isDuplicateAlarm(eventRecord))
            {
                try
                {
                    // If the event system is storing more than "maxAllowedAlarms",
                    // delete some older events
                    deleteOldestAlarmsIfNecessary();

                    CoreEventRecordManager.addRecord(eventRecord);

                    if (trace.verbose)
                        trace.info("Alarm logged successfully!");
                }

                catch (CoreEventRecordException ex)
                {
                    String msg = "Cannot log alarm from (" + getDeviceObjectString(eventRecord) + ") to the database.";
                    ex.addInfo(msg);
                    if (trace.general)
                        trace.error(msg, ex);
                    throw ex;
                }


                // Notifications are skipped for "system_info" records. This assumes every logged
                // record has a non-null category.
                if (true == repActionsEnabled &&
                        !eventRecord.getCategory().equalsIgnoreCase(SYSTEM_INFO_STRING))
                {
                    CoreRAManager.launchNotifications(adapter, eventRecord);
                }
            }
            else
            {
                // the event is already in the database, do nothing
                if (trace.general)
                {
                    trace.info("Not inserting alarm (" +
                            "device = " + eventRecord.getDevice() +
                            ", object = " + eventRecord.getObject() +
                            ", genTime = " + eventRecord.getGenerationTime() +
                            ", toState = " + CoreEventRecord.getBACnetStateString(eventRecord.getToState()) +
                            ") because it is a duplicate of an existing alarm in the database.");
                }
            }

        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    private void deleteOldestAlarmsIfNecessary() throws CoreEventRecordException
    {
        if (maxAllowedAlarms != -1)
        {
            int numAlarmsInDB = CoreEventRecordManager.getRecordCount();

            // maxAllowedAlarms + deleteBatchSize could overflow if the configured values are near
            // Integer.MAX_VALUE.
            if (numAlarmsInDB >= maxAllowedAlarms + deleteBatchSize)
            {
                int numAlarmsToDelete = numAlarmsInDB - maxAllowedAlarms;
                List alarmsToDelete = selectOldestAlarms(numAlarmsToDelete);
                deleteAlarms(alarmsToDelete);
            }

        }
    }

    private void deleteAlarms(List alarms) throws CoreEventRecordException
    {
        CoreEventRecordManager.deleteEventsInList(alarms);
    }

    private List selectOldestAlarms(int numAlarmsToDelete) throws CoreEventRecordException
    {
        return CoreEventRecordManager.selectOldestEvents(numAlarmsToDelete);
    }

    // if the alarm needs only a field ack, do it now, otherwise
    // mark the field ack as pending if one is required

    private void fieldAckIfNeeded(EventAdapter adapter, CoreEventRecord eventRecord)
    {

        // Field Ack possible - no acknowledgement required
        if (!eventRecord.getAckRequired() && eventRecord.getFieldAckRequired())
        {
            // send a field ack to the originating device
            try
            {
                CoreNode alarmSrc = adapter.getAlarmSource();
                if (alarmSrc != null && !alarmSrc.canWriteToField())
                    throw new CoreEventManagerException("Node currently marked for MPU or V; cannot write to field.");

                doFieldAck(eventRecord, "System");
            }
            catch (CJException ex)
            {
                String msg = "Field acknowledgement failed for alarm (" + getDeviceObjectString(eventRecord) + "):";
                if (trace.general)
                    trace.error(msg, ex);
                // Not worth throwing an exception but should be captured in the
                // error manager.

                ErrorManager.logError(5001, msg + ex.getMessage());
            }

            eventRecord.setFieldAckPending(false);

        }
        else
        {
            // set pending if it was one that needed an ack in the field
            eventRecord.setFieldAckPending(eventRecord.getFieldAckRequired());

        }

        if (trace.verbose)
        {
            trace.info("Ack required: " + eventRecord.getAckRequired() + ", Field ack required: " +
                    eventRecord.getFieldAckRequired() + "Return expected: " + eventRecord.getReturnExpected());
        }
    }


    /**
     * Acknowledges the specified event.
     *
     * @param recordID  the record id of the event
     * @param operator  the operator who acknowledged the alarm
     * @param comments  the optional change reason comments
     * @throws com.callazo.green.common.CJException
     *          unable to acknowledge the event
     */
    private void ackEvent(long recordID, Operator operator, String comments) throws CJException
    {
        if (trace.detail)
            trace.info("Acknowledging alarm...");

        CoreEventRecord eventRecord;
        try
        {
            eventRecord = CoreEventRecordManager.selectRecord(recordID);

            CoreDataSession session = null;

            try
            {
                session = CoreDataSession.open();
                ackEventRecord(session, eventRecord, operator, comments);

                CoreNode eqNode;
                try
                {
                    // The audit entry is attached to the equipment node, or to $geo if that node
                    // no longer exists.
                    eqNode = session.getNode(new Long(eventRecord.getEquipmentDbid()).longValue());
                }
                catch (CoreNotFoundException e)
                {
                    // Log alarm to $geo
                    eqNode = session.getExpectedNode("$geo");
                }
                String auditText = "Acknowledged " + getAuditText(eventRecord, eqNode);
                String auditLogReason = ((comments != null && comments.length() > 0) ? comments : "");
                AuditLog.logComment(operator, eqNode, auditText, auditLogReason);
            }
            finally
            {
                if (session != null)
                    session.close();
            }
        }

        catch (CoreEventRecordException ex)
        {
            if (trace.general)
                trace.error("Could not get alarm record! Exception: ", ex);
        }

    }

    private void ackAllEvents(EventRequestContainer container) throws CJException
    {
        if (trace.detail)
            trace.info("Acknowledging ALL alarms...");

        List eventCats = container.getEventCategories();
        Operator operator = container.getOperator();

        // The cast truncates location dbids that are above the int range.
        int locationDbid = (int) container.getLocationDbid();

        // maxAckEventCount is the batch size, read in at startup

        String comments = container.getComments();

        List list = CoreEventRecordManager.selectUnackedEvents(locationDbid, eventCats, maxAckEventCount, container.getActionTime());

        if (!list.isEmpty())
        {
            int numAcked = 0;

            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open();

                Iterator it = list.iterator();
                while (it.hasNext())
                {
                    CoreEventRecord eventRecord = (CoreEventRecord) it.next();

                    // Records excluded by the critical and non-critical flags are skipped but
                    // still count toward the batch size. A full batch in which nothing was
                    // acknowledged does not requeue.
                    if ((container.doesAffectCritical() && eventRecord.getCritical()) ||
                            (container.doesAffectNonCritical() && !eventRecord.getCritical()))
                    {

                        try
                        {
                            ackEventRecord(session, eventRecord, operator, comments);
                            numAcked++;
                        }
                        catch (CoreEventManagerException e)
                        {
                            // skip records that fail and keep acking
                        }
                    }
                }
            }
            finally
            {
                if (session != null)
                    session.close();
            }

            // if the batch was full, there may be more to ack,
            // so queue another request for the next batch.

            container.setEventCount(container.getEventCount() + numAcked);

            // Requeuing needs a full batch in which at least one alarm was acknowledged. An exactly
            // full final batch costs one extra, empty pass before the audit entry is written.
            if (list.size() >= maxAckEventCount && numAcked > 0)
            {
                requestAction(111,
                        container, null, 20);
                return;
            }

        }

        if (container.getEventCount() > 0)
        {
            String auditText = "Acknowledged all (" + container.getEventCount() + ")";
            auditHelper(container, eventCats, auditText);
        }
    }

    private void ackEventRecord(CoreDataSession session, CoreEventRecord eventRecord,
                                Operator operator, String comments) throws CoreEventManagerException
    {

        if (trace.detail)
            trace.info("Acking alarm record...");

        // create an event adapter
        EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);

        CoreNode alarmSource = adapter.getAlarmSource();
        Date ackTimeNow = getNowInAlarmTimeZone(alarmSource);

        // dont save the comments if not enabled.
        if (alarmSource != null && !alarmSource.getRequiresChangeReason())
            comments = null;

        // BACnet event record has field ack set
        if (eventRecord.getFieldAckRequired())
        {
            if (trace.detail)
                trace.info("Field ack is required!");

            try
            {
                if (alarmSource != null && !alarmSource.canWriteToField())
                    throw new CoreEventManagerException("Node currently marked for MPU or V; can not write to field.");

                // This throws NullPointerException if the operator is null.
                doFieldAck(eventRecord, operator.getDisplayName());

                // need to set field ack in our db too ...
                // otherwise, client will be able to ack again
                CoreEventRecordManager.fieldAckRecord(eventRecord.getRecordID());
            }
            catch (CoreNotFoundException ex)
            {
                if (trace.general)
                    trace.error("Cannot determine if we can write to the field: ", ex);
                throw new CoreEventManagerException(ex.getMessage(), ex);
            }
            catch (CoreEventRecordException ex)
            {
                if (trace.general)
                    trace.error("Cannot field ack record in database: ", ex);
                throw new CoreEventManagerException(ex.getMessage(), ex);
            }
        }

        // update the event db to reflect ack
        try
        {
            CoreEventRecordManager.ackRecord(eventRecord.getRecordID(),
                    operator.getDbid(), ackTimeNow, comments);

            if (trace.verbose)
                trace.info("Alarm record acked successfully!");

        }

        catch (CoreEventRecordException ex)
        {
            if (trace.general)
                trace.error("Alarm acknowledgement failed: ", ex);
            throw new CoreEventManagerException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the current time adjusted to the alarm source's site time zone. Without a source, or
     * when no site is found, it uses the plain current time.
     */
    private static Date getNowInAlarmTimeZone(@Nullable CoreNode alarmSource)
    {
        if (alarmSource!=null)
        {
            try
            {
                CoreSiteNode thisSite = (CoreSiteNode) alarmSource.findMySite();
                TimeZone tz =  thisSite.getTimeZoneForSite();
                CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(tz);
                return timestamp.getDate();
            }
            catch (CoreNotFoundException ee)
            {
                //	should never get here ...
            }
        }
        //	in system error site is null
        return new Date();
    }

    private static void logForceNormalEvent(long recordID, Operator operator) throws CJException
    {
        if (trace.detail)
            trace.info("Logging Forced-Normal alarm...");

        // Get the original event
        CoreEventRecord origRecord;

        try
        {
            origRecord = CoreEventRecordManager.selectRecord(recordID);

            if (trace.verbose)
                trace.info("Found original alarm record!");

        }

        catch (CoreEventRecordException ex)
        {
            if (trace.general)
                trace.error("Could not get alarm record! Exception: ", ex);

            // A missing original record is traced and the request is dropped without an exception.
            return;
        }

        // Clone the alarm as a Normal alarm
        CoreEventRecord eventRecord = (CoreEventRecord) origRecord.clone();
        eventRecord.setToState(0);

        // Set some non-cloned values
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            // Create the appropriate event adapter
            EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);

            Date forceTimeNow = getNowInAlarmTimeZone(adapter.getAlarmSource());
            eventRecord.setGenerationTime(forceTimeNow);
            eventRecord.setGenerationOperatorDbid(operator.getDbid());
            // A forced-normal record gets a sequenced receipt time, just like a received one.
            eventRecord.setReceiptTime(getNextReceiptTime(eventRecord));

            // Adapt the record data to this source
            adapter.setEventRecordParameters();

            // build the text naming the operator who forced the alarm to normal
            try
            {
                CoreNode nodeOperator = session.getNode(operator.getDbid());

                StringBuffer strBuffer = new StringBuffer(128);
                strBuffer.append("Forced to NORMAL by operator '");
                strBuffer.append(nodeOperator.getDisplayName());
                strBuffer.append("'");

                eventRecord.setShortText(strBuffer.toString());
                eventRecord.setLongText(strBuffer.toString());

            }
            catch (CoreNotFoundException ex)
            {
                String strMsg = "Alarm not forced to normal. Could not retrieve operator information";

                if (trace.general)
                    trace.error(strMsg, ex);

                ex.addInfo(strMsg);
                throw ex;
            }

            eventRecord.setReturnExpected(false);
            eventRecord.setReturnTime(forceTimeNow);
            eventRecord.setAckTime(null);
            eventRecord.setAckOperatorDbid(0);
            eventRecord.setFieldAckRequired(false);
            eventRecord.setFieldAckPending(false);
            eventRecord.setToDoSort(0);

            // Set incident gone time to null so the closed db search does not pickup these alarms
            eventRecord.setIncidentClosedTime(null);

            // clear the text and values copied from the original alarm
            eventRecord.setMessageText("");
            eventRecord.setEventValues(null);

            // Try to log this alarm as a new normal event
            try
            {
                if (trace.verbose)
                    trace.info("Logging new alarm...");

                CoreEventRecordManager.addRecord(eventRecord);

                if (trace.verbose)
                    trace.info("Alarm logged successfully!");
            }

            catch (CoreEventRecordException ex)
            {
                String strMsg = "Alarm not forced to normal. Alarm log failed! Exception: ";
                if (trace.general)
                    trace.error(strMsg, ex);

                ex.addInfo(strMsg);
                throw ex;
            }


            CoreNode eqNode;
            try
            {
                // The audit entry uses the original record's equipment and text, not the new
                // copy's.
                eqNode = session.getNode(origRecord.getEquipmentDbid());
            }
            catch (CoreNotFoundException e)
            {
                // Log alarm to $geo
                eqNode = session.getExpectedNode("$geo");
            }
            String auditText = "Forced normal " + getAuditText(origRecord, eqNode);
            AuditLog.logComment(operator, eqNode, auditText, "");

            // Unlike logEvent, this launches notifications without checking the reporting-actions
            // flag or the category.
            CoreRAManager.launchNotifications(adapter, eventRecord);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    private PrintWriter openArchiveFile()
    {
        if (trace.detail)
            trace.info("openArchiveFile()...");

        if (archiveEnabled)
        {

            File file = new File(archiveFileName);

            if (file.isAbsolute() == false)             // if archive file is not absolute then put in sys dir
            {
                file = new File(Core.getSystemDirectory(), archiveFileName);
            }

            if (file.exists() == false) // If the archive file doesn't exist ...
            {
                if (trace.verbose)
                    trace.info("File not found!");

                File fileParentDir = file.getParentFile();

                // mkdirs returns false when the directories already exist, so the warning branch
                // is normal in that case.
                if (fileParentDir != null &&
                        fileParentDir.mkdirs() == true)  // If we should create the archive path (directory) ...
                {
                    if (trace.verbose)
                        trace.info("Successfully created all the directories!");
                }
                else
                {
                    if (trace.verbose)
                        trace.info("WARNING: Could not create all the directories! (They may already exist.)");
                }
            }

            try
            {
                return new PrintWriter(new BufferedWriter(new FileWriter(
                        file.getCanonicalPath(), true)));
            }
            catch (IOException ex)
            {
                StringBuffer strBuffer = new StringBuffer(128);
                strBuffer.append("Could not open alarm deletion archive file '");
                strBuffer.append(archiveFileName);
                strBuffer.append("': ");

                if (trace.general)
                    trace.error(strBuffer.toString(), ex);

                ErrorManager.logError(5001, strBuffer.toString() + ex.toString());
                return null;
            }
        }

        return null;
    }

    private static void closeArchiveFile(PrintWriter out)
    {
        if (out != null)
            out.close();
    }

    private void updateArchive(CoreDataSession session, CoreEventRecord eventRecord, String archiveInfo, PrintWriter out)
    {
        if (trace.verbose)
            trace.info("Archiving alarm record: " + eventRecord.getRecordID());


        //get source node and or EventValues node if needed
        CoreNode alarmSource = null;
        CoreNode eventValues = null;

        try
        {
            int recordType = eventRecord.getRecordType();
            // may not need source at all:
            if (recordType == 0
                    || recordType == 4)
            {
                EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);
                alarmSource = adapter.getAlarmSource();
                eventValues = adapter.getEventValuesNode(eventRecord);
            }
        }
        catch (CoreEventManagerException e)
        {
            CJProduct.logFault(e.getMessage(), e);
        }


        String strOutput = resolveFieldCodes(archiveInfo, session, eventRecord,
                eventValues, alarmSource);

        // Each line of the resolved text becomes its own println. Empty lines are lost, because
        // StringTokenizer skips empty tokens.
        StringTokenizer tokens = new StringTokenizer(strOutput, "\n");

        // Read the strings apart and save them to a archive file separated by line breaks.
        // The writer is null when the archive file could not be opened.
        if (out != null)
        {
            while (tokens.hasMoreTokens())
            {
                out.println(tokens.nextToken());
            }
        }

        if (trace.verbose)
            trace.info("Archived alarm record: " + eventRecord.getRecordID());

    }

    private void deleteEvent(long recordID, Operator operator) throws CoreEventRecordException
    {
        CoreEventRecord eventRecord = CoreEventRecordManager.selectRecord(recordID);

        deleteEventInDB(eventRecord, operator);

        // Do archive here
        CoreDataSession tempSession = null;
        try
        {
            tempSession = CoreDataSession.open();
            CoreNode eqNode;
            try
            {
                eqNode = tempSession.getNode(new Long(eventRecord.getEquipmentDbid()).longValue());
            }
            catch (CoreNotFoundException e)
            {
                // Log alarm to $geo
                eqNode = tempSession.getExpectedNode("$geo");
            }
            String auditText = "Deleted " + getAuditText(eventRecord, eqNode);
            AuditLog.logComment(operator, eqNode, auditText, "");

            // Opens and closes the archive file for this single record.
            if (archiveEnabled)
            {
                PrintWriter writer = openArchiveFile();
                updateArchive(tempSession, eventRecord, archiveEventInfo, writer);
                closeArchiveFile(writer);
            }
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general)
                trace.error("Cannot create temporary session", e);
        }
        finally
        {
            if (tempSession != null)
                tempSession.close();
        }
    }

    private static void deleteEventInDB(CoreEventRecord eventRecord, Operator operator) throws CoreEventRecordException
    {
        if (trace.verbose)
            trace.info("Deleting alarm record: " + eventRecord.getRecordID());
        CoreRAManager.deleteEventRAs(eventRecord.getRecordID());
        CoreEventRecordManager.deleteRecord(eventRecord.getRecordID());
        if (operator != null)
            eventRecord.setDelOperator(operator);
        eventRecord.setDelTime(new Date(System.currentTimeMillis()));

        if (trace.verbose)
            trace.info("Alarm deleted successfully!");
    }


    private void deleteAllEvents(EventRequestContainer container) throws CJException
    {
        deleteAllEventsHelper(container, 108);
    }


    private void deleteAllAckedEvents(EventRequestContainer container) throws CJException
    {
        deleteAllEventsHelper(container, 115);
    }

    /**
     * Shared by delete-all (108) and delete-all-acknowledged (115). The request type both selects
     * the acknowledged-only filter and is the type requeued for the next batch.
     */
    private void deleteAllEventsHelper(EventRequestContainer container, int requeueRequestType) throws CJException
    {
        if (trace.detail)
            trace.info("Deleting ALL alarms...");

        int locationDbid = (int) container.getLocationDbid();
        List eventCats = container.getEventCategories();

        int maxDeleteCount = maxDelEventCount;

        boolean ackedOnly = requeueRequestType == 115;

        int nTotal;

        // The bulk database delete is used only when there is nothing to archive and no
        // acknowledged-only filter. That path aborts every open reporting action, not just those
        // at the chosen location.
        if (archiveEnabled == false && !ackedOnly)
        {
            // Get rid of open RAs, since all the records are going away!
            CoreRAManager.abortAllRAs();

            nTotal = CoreEventRecordManager.deleteAllRecords(locationDbid, eventCats, maxDeleteCount,
                    container.getActionTime(),
                    container.doesAffectCritical(),
                    container.doesAffectNonCritical());

            if (trace.verbose)
                trace.info("Alarm records deleted: " + nTotal);
        }
        else
        {
            if (archiveEnabled)
                maxDeleteCount = maxDelEventWithArchivingCount;

            // Records are fetched in small batches, deleted, then written to the archive file.

            List listEvents = CoreEventRecordManager.selectAllEvents(locationDbid, eventCats, maxDeleteCount,
                    container.getActionTime(),
                    container.doesAffectCritical(),
                    container.doesAffectNonCritical(), ackedOnly);

            nTotal = listEvents.size();

            // The records are deleted before archiving, so a failure while archiving loses the
            // archive lines for this batch but not the deletion.
            CoreEventRecordManager.deleteEventsInList(listEvents);

            if (archiveEnabled)
                archiveToFile(listEvents, container.getOperator());
        }

        container.setEventCount(container.getEventCount() + nTotal);

        // A batch that reaches the limit may mean more remain, so the same container is requeued
        // and its count keeps growing. For example, 2500 matching alarms with no archiving are
        // deleted as 1000, 1000 and 500, and a single "Deleted all (2500)" is audited.
        if (nTotal >= maxDeleteCount)
        {
            requestAction(requeueRequestType,
                    container, null, 20);
        }
        else
        {
            if (container.getEventCount() > 0)
            {
                String auditText = "Deleted all (" + container.getEventCount() + ")";
                auditHelper(container, eventCats, auditText);
            }
        }
    }


    /**
     * Same batching as deleteAllEventsHelper, restricted to closed alarms and requeued as type
     * 109.
     */
    private void deleteAllClosedEvents(EventRequestContainer container) throws CJException
    {
        if (trace.detail)
            trace.info("Deleting ALL CLOSED alarms...");

        int locationDbid = (int) container.getLocationDbid();
        List eventCats = container.getEventCategories();

        int maxDeleteCount = maxDelEventCount;

        int nTotal;
        if (archiveEnabled)
        {
            maxDeleteCount = maxDelEventWithArchivingCount;

            // Records are fetched in small batches, deleted, then written to the archive file.

            List listEvents = CoreEventRecordManager.selectClosedEvents(locationDbid, eventCats, maxDeleteCount,
                    container.getActionTime(),
                    container.doesAffectCritical(),
                    container.doesAffectNonCritical());

            nTotal = listEvents.size();

            CoreEventRecordManager.deleteEventsInList(listEvents);

            archiveToFile(listEvents, container.getOperator());
        }
        else
        {
            nTotal = CoreEventRecordManager.deleteClosedRecords(locationDbid, eventCats, maxDeleteCount,
                    container.getActionTime(),
                    container.doesAffectCritical(),
                    container.doesAffectNonCritical());


            if (trace.verbose)
                trace.info("Alarm records deleted: " + nTotal);
        }

        container.setEventCount(container.getEventCount() + nTotal);

        if (nTotal >= maxDeleteCount)
        {
            requestAction(109,
                    container, null, 20);
        }
        else
        {
            if (container.getEventCount() > 0)
            {
                String auditText = "Deleted (" + container.getEventCount() + ") closed ";
                auditHelper(container, eventCats, auditText);
            }
        }
    }

    /**
     * Same batching for system alarms, requeued as type 112. It ignores the container's location
     * and categories, and the audit names the "system" category.
     */
    private void deleteAllSystemEvents(EventRequestContainer container) throws CJException
    {
        if (trace.detail)
            trace.info("Deleting ALL SYSTEM alarms...");

        int maxDeleteCount = maxDelEventCount;

        int nTotal;
        if (archiveEnabled)
        {
            maxDeleteCount = maxDelEventWithArchivingCount;

            // Records are fetched in small batches, deleted, then written to the archive file.

            List listEvents = CoreEventRecordManager.selectSystemEvents(maxDeleteCount,
                    container.getActionTime(),
                    container.doesAffectCritical(),
                    container.doesAffectNonCritical());

            nTotal = listEvents.size();

            CoreEventRecordManager.deleteEventsInList(listEvents);

            archiveToFile(listEvents, container.getOperator());
        }
        else
        {
            nTotal = CoreEventRecordManager.deleteSystemRecords(maxDeleteCount,
                    container.getActionTime(),
                    container.doesAffectCritical(),
                    container.doesAffectNonCritical());


            if (trace.verbose)
                trace.info("Alarm records deleted: " + nTotal);
        }

        container.setEventCount(container.getEventCount() + nTotal);

        if (nTotal >= maxDeleteCount)
        {
            requestAction(112,
                    container, null, 20);
        }
        else
        {
            if (container.getEventCount() > 0)
            {
                String auditText = "Deleted all (" + container.getEventCount() + ") system";
                auditHelper(container, Collections.singletonList("system"), auditText);
            }
        }
    }


    private void archiveToFile(List listEvents, Operator operator) throws CJException
    {
        int nTotal = listEvents.size();

        if (trace.verbose)
            trace.info("Alarm records to delete: " + nTotal);

        if (nTotal == 0)
            return;

        // Do archive here
        PrintWriter out = openArchiveFile();

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            for (int inc = 0; inc < nTotal; inc++)
            {
                CoreEventRecord eventRecord = (CoreEventRecord) listEvents.get(inc);
                if (operator != null)
                    eventRecord.setDelOperator(operator);
                eventRecord.setDelTime(new Date(System.currentTimeMillis()));
                updateArchive(session, eventRecord, archiveEventInfo, out);
            }
            String summary = "Completed archiving " + nTotal + " alarm(s) to file \"" + archiveFileName + "\"";
            AuditLog.logComment(null, null, summary, "");
        }
        finally
        {
            if (session != null)
                session.close();

            // The file is closed in finally, even when the session fails to open. A null writer is
            // ignored.
            closeArchiveFile(out);
        }

    }


    /**
     * Queues a request on this service without blocking. A queue failure becomes a
     * CoreEventManagerException.
     */
    private void requestAction(final int action,
                               EventRequestContainer container,
                               CJServiceCallback callback,
                               int priority) throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Requesting: " + EventServiceRequest.getRequestString(action));


        // queue the service request
        CJServiceRequest request = new CJServiceRequest(action, priority,
                container, callback);

        try
        {
            ServiceManager.lookup(NAME).putAsyncRequest(request);
        }

        catch (CJServiceException ex)
        {
            // should never get here
            if (trace.general)
                trace.error("Exception: ", ex);

            throw new CoreEventManagerException("Could not put alarm request on queue: ", ex);
        }

    }

    /**
     * Static entry point for callers without an instance. It fails if the processor is not
     * registered.
     */
    private static void requestActionWithService(int action,
                                                 EventRequestContainer container,
                                                 CJServiceCallback callback,
                                                 int priority) throws CoreEventManagerException
    {
        EventRequestProcessor theEventRequestProcessor = (EventRequestProcessor) ServiceManager.lookupProcessor(NAME);

        if (theEventRequestProcessor == null)
            throw new CoreEventManagerException("Event Request Service is not running");

        theEventRequestProcessor.requestAction(action, container, callback, priority);

    }

    private static String getDeviceObjectString(CoreEventRecord eventRecord)
    {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("Device=");
        strBuffer.append(BACnet.intToString(eventRecord.getDevice()));
        strBuffer.append(" Object=");
        strBuffer.append(BACnet.intToString(eventRecord.getObject()));
        return strBuffer.toString();
    }


    private void doFieldAck(CoreEventRecord eventRecord, String strOperatorName) throws CoreEventManagerException
    {

        if (trace.detail)
            trace.info("Field acknowledging the device...");

        if (!ConnectionManager.isInitialized())
            throw new CoreEventManagerException("Communications are not enabled!");

        String strDeviceID = BACnet.intToString(eventRecord.getDevice());
        String strObjectID = BACnet.intToString(eventRecord.getObject());
        // The character encoding is chosen per device and operator name, so non-ASCII names are
        // encoded as the device expects.
        byte encoding = Coder.findCharacterEncoding(strDeviceID, strOperatorName);

        if (trace.verbose)
            trace.info("Encoding for: " + strOperatorName + " is " + encoding + " in device: " + strDeviceID);


        BACnetAckAlarmContainer container = new BACnetAckAlarmContainer(
                strDeviceID,
                strObjectID,
                eventRecord.getProcessID(),
                eventRecord.getToState(),
                eventRecord.getGenerationTime(),
                strOperatorName,
                new Date(System.currentTimeMillis()),
                encoding);


        BACnetServiceRequest request = new BACnetServiceRequest(
                BACnetServiceRequest.TYPE_ACKNOWLEDGE_ALARM,
                FieldPriority.FIELDACK.intValue(),
                container,
                theFACallback);

        try
        {
            ConnectionSession connSession = ConnectionManager.connectToDevice(strDeviceID, serviceUserSession);

            // Stay within the session the entire time
            Service theServer = connSession.getConnection().getClientService();
            theServer.putAsyncRequest(request);

            if (trace.verbose)
                trace.info("Field acknowledgement request sent successfully!");

        }
        catch (CJException e)
        {
            throw new CoreEventManagerException(e.getMessage(), e);
        }

    }

    private void loadAutoDelete() throws CoreEventManagerException
    {
        CoreDataSession tmpSession = null;

        try
        {
            tmpSession = CoreDataSession.open();

            loadAutoDelete(tmpSession);
        }
        catch (CoreDatabaseException e)
        {
            throw new CoreEventManagerException(e.getMessage(), e);
        }
        finally
        {
            if (tmpSession != null)
                tmpSession.close();
        }
    }

    /**
     * Reads the auto-delete and archive settings, then replaces any scheduled auto-delete. If a
     * read fails, it throws before the old schedule is touched, and fields already assigned keep
     * their new values.
     */
    private void loadAutoDelete(CoreDataSession session) throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Loading AutoDelete info from database...");

        boolean autoDeleteEnabled;
        long autoDeleteTime;

        try
        {
            CoreNode root = session.getRoot();
            CoreNode nodeEventDeletion = root.evalToNode("/trees/config/system/eventDeletion");

            autoDeleteEnabled = nodeEventDeletion.getChild("autoDeleteEnable").getBooleanAttribute(CoreNode.VALUE);
            autoDeleteAge = nodeEventDeletion.getChild("eventAge").getIntAttribute(CoreNode.VALUE);
            autoDeleteTime = getAutoDeleteLaunchTime(nodeEventDeletion, "deletionTime");

            archiveEnabled = nodeEventDeletion.getChild("archiveEnable").getBooleanAttribute(CoreNode.VALUE);
            // The archive file name comes from product properties, not from the database.
            archiveFileName = getArchiveFileName(); // not from db - get it from properties config file
            archiveEventInfo = nodeEventDeletion.getChild("archiveFileFormat").getValueString();

            if (trace.detail)
                trace.info("AutoDeleteEnabled: " + autoDeleteEnabled);

            if (trace.detail)
                trace.info("AutoDeleteTime:    " + new Date(autoDeleteTime));

            if (trace.detail)
                trace.info("AutoDeleteDays:    " + autoDeleteAge);

            if (trace.detail)
                trace.info("ArchiveEnabled:    " + archiveEnabled);

            if (trace.detail)
                trace.info("ArchiveFilename:   " + archiveFileName);

            if (trace.detail)
                trace.info("ArchiveFileFormat: " + archiveEventInfo);

        }
        catch (CJException ex)
        {
            String strMsg = "Alarm auto-deletion has been disabled. Error in reading system settings: ";
            autoDeleteEnabled = false;
            if (trace.general)
                trace.error(strMsg, ex);
            throw new CoreEventManagerException(strMsg, ex);
        }
        // The existing schedule is always cancelled first, so disabling auto-delete removes any
        // pending run.
        autoDeleteRunnable.unschedule();

        if (autoDeleteEnabled)
            autoDeleteRunnable.schedule(new Date(autoDeleteTime));
    }

    public static String getArchiveFileName()
    {
        return CJProduct.getProperty(ALARM_ARCHIVE_KEY, ALARM_ARCHIVE_DEFAULT);
    }


    private static long getAutoDeleteLaunchTime(CoreNode nodeParent, String strField) throws CoreEventManagerException
    {
        try
        {
            CoreTimeNode nodeTime = (CoreTimeNode) nodeParent.getChild(strField);

            CJTimeContent timeContent = nodeTime.getValue();
            Date time = timeContent.getTimeRelativeToNow();

            // If the time is before the current time,
            // move it 24 hours later.
            if (time.getTime() < System.currentTimeMillis())
                time.setTime(time.getTime() + (24 * 3600000));

            return time.getTime();
        }
        catch (CJException ex)
        {
            String strMsg = "Could not get core time node! Exception: ";
            if (trace.general)
                trace.error(strMsg, ex);

            throw new CoreEventManagerException(strMsg, ex);
        }
    }


    private void doAutoDelete(EventRequestContainer container, int priority) throws CJException
    {

        if (trace.detail)
            trace.info("Starting AutoDelete...");

        // delete only incidents where incident gone time of the event is
        // earlier than autoDeleteIncidentsTime
        // so if time of action is now, and age is 5, we delete
        // events before now minus five days
        long autoDeleteIncidentsTime = container.getActionTime() - (autoDeleteAge * 24L * 60 * 60 * 1000);

        int maxDeleteCount = (archiveEnabled) ? maxDelEventWithArchivingCount : maxDelEventCount;

        List listEvents = CoreEventRecordManager.selectAutoDeleteEvents(maxDeleteCount, autoDeleteIncidentsTime);

        int nTotal = listEvents.size();

        // The count is added before the deletion, so it includes records whose deletion later
        // fails.
        container.setEventCount(container.getEventCount() + nTotal);

        if (trace.verbose)
            trace.info("Alarm records to autodelete: " + nTotal);

        CoreEventRecordManager.deleteEventsInList(listEvents);

        if (archiveEnabled)
        {
            archiveToFile(listEvents, null);
        }

        // Every requeued batch keeps the original action time, so the cutoff does not drift
        // forward while the batches run.
        if (nTotal >= maxDeleteCount)
        {
            requestAction(107,
                    container, null, priority);
        }
        else
        {
            String summary = "Completed deleting " + container.getEventCount() + " expired alarm(s)";
            AuditLog.logComment(null, null, summary, "");
        }
    }

    private static void initGeoRootLevels(CoreDataSession session)
    {
        // Ten slots, matching the depth limit in getLevels.
        GEO_ROOT_LEVELS = new long[10]; // help with allocation

        GEO_ROOT_LEVELS[0] = session.getExpectedNode("/trees/geographic").getDbid();

    }

    public static CoreNode getEventValuesNode(CoreEventRecord eventRecord, CoreDataSession session)
    {
        try
        {
            return EventAdapter.createAdapter(session, eventRecord).getEventValuesNode(eventRecord);
        }
        catch (CoreEventManagerException e)
        {
            CJProduct.logFault("Cannot decode alarm values:", e);
            return null;
        }
    }


    /**
     * Returns the dbids of the node and its ancestors up to the tree root, root first.
     * Falls back to the geographic root levels if the node is not found or the tree is too deep.
     *
     * @param dbid    the dbid of the node
     * @param session the session used to look up the nodes
     * @return the ancestor dbids, root first
     */
    public static long[] getLevels(long dbid, CoreDataSession session)
    {
        // Dbid 0 means no equipment and maps to the geographic root.
        if (dbid == 0)
            return GEO_ROOT_LEVELS;
        int i = 0;
        long[] levels = new long[10];
        try
        {
            long[] tmp = new long[10];
            CoreNode node = session.getNode(new Long(dbid).longValue());
            tmp[i++] = dbid;

            // climb up a levels, get the dbids and store them
            // in reverse order
            while (!TreeType.isTreeRoot(node))
            {
                CoreNode parent = node.getParent();
                if (i < 10)
                    tmp[i++] = parent.getDbid();
                else
                    return GEO_ROOT_LEVELS;
                node = parent;
            }

            // now reverse the array
            i--;
            for (int j = i; j >= 0; j--)
                levels[i - j] = tmp[j];
            return levels;
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general)
                trace.error("getAncestorsToTree: Node with dbid :" + dbid + " not found", e);
            return GEO_ROOT_LEVELS;
        }
    }


    /*
     * Puts an incoming event on the service request queue to be logged.
     */
    public static void addEventToServiceQueue(CoreEventRecord eventRecord) throws CJException
    {
        Service service = ServiceManager.lookup(NAME);

        if (service == null)
            throw new CJException(NAME + " not found");

        try
        {
            EventRequestContainer container = new EventRequestContainer();
            container.setEventRecord(eventRecord);
            EventServiceRequest serviceRequest =
                    new EventServiceRequest(101, 20, container, null);

            service.putAsyncRequest(serviceRequest);
        }
        catch (CJServiceException ex)
        {
            String msg = "Error while notifying Event Request Service of new alarm: ";

            if (trace.general)
                trace.error(msg, ex);

            Core.fatalError("Can not notify the Event Request Service of an incoming alarm. ", ex);
            throw new CJException(ex.getMessage(), ex);
        }

    }

    public static String resolveFieldCodes(String rawText, CoreDataSession session,
                                           CoreEventRecord eventRecord, CoreNode eventValues, CoreNode alarmSource)
    {
        return resolveFieldCodes(rawText, session, eventRecord, eventValues, alarmSource, false);
    }

    /**
     * Takes a string and substitutes the pattern of $nn$ with the appropriate field code value.
     *
     * @param rawText       The string on which the substitutions are to occur
     * @param session       GreenTree Session required by some field codes
     * @param eventRecord   All the alarm information
     * @param eventValues   Event Values holding specific event information
     * @param alarmSource   GreenTree Node of the alarm Source, if any.
     * @param replacePipes  if true, '|' characters in the inserted field code values are replaced with '_'
     * @return the text with field codes resolved, or an empty string if rawText is null or empty
     */
    public static String resolveFieldCodes(String rawText, CoreDataSession session,
                                           CoreEventRecord eventRecord, CoreNode eventValues, CoreNode alarmSource,
                                           boolean replacePipes)
    {
        if (rawText == null || rawText.length() == 0)
            return "";

        StringBuffer formattedTextBuff = new StringBuffer(256); // Formatted string buffer

        if (trace.verbose)
            trace.info("String to format: " + rawText);

        // Text without any '$' is returned as it is, without copying.
        int beginIndex = rawText.indexOf("$");
        if (beginIndex == -1)
            return rawText;

        int currentPos = 0;
        while (beginIndex != -1)
        {
            formattedTextBuff.append(rawText.substring(currentPos, beginIndex));
            currentPos = beginIndex;

            // A '$' with no closing partner ends the scan, and the rest of the text, including
            // that '$', is copied unchanged.
            int endIndex = rawText.indexOf("$", beginIndex + 1);

            if (endIndex != -1)
            {
                String fieldCodeText = rawText.substring(beginIndex + 1, endIndex);

                EventFieldCode fieldCode =
                        EventFieldCode.parseFieldCode(fieldCodeText); // might be null

                if (fieldCode != null)
                {
                    String fieldCodeValue =
                            fieldCode.getValue(session, eventRecord, eventValues, alarmSource);

                    // in this case, event values are themselves field codes;
                    // recursive field codes are removed before resolving them.
                    if (fieldCode.isRecursible())
                    {
                        fieldCodeValue = fieldCode.removeRecusiveFieldCodes(fieldCodeValue);
                        // The nested call uses the overload without replacePipes. Pipes produced
                        // inside recursive values are replaced afterwards by the step below, when
                        // requested.
                        fieldCodeValue = resolveFieldCodes(fieldCodeValue, session, eventRecord, eventValues, alarmSource);
                    }
                    // replace pipes '|' with underscores
                    if (replacePipes)
                        fieldCodeValue = fieldCodeValue.replace('|', '_');

                    formattedTextBuff.append(fieldCodeValue);

                    currentPos = endIndex + 1;
                }
                else    //skip over it
                {
                    // An unknown code copies only its opening '$' and rescans from the next
                    // character, so its closing '$' can start the next code. For example,
                    // "$bad$Name$" emits "$bad" and then tries "Name".
                    formattedTextBuff.append(rawText.charAt(currentPos++));
                }

                beginIndex = rawText.indexOf("$", currentPos);
            }
            else
            {
                beginIndex = -1;    // no closing '$' - will cause loop to exit
            }
        }

        if (currentPos < rawText.length())
            formattedTextBuff.append(rawText.substring(currentPos));

        if (trace.verbose)
            trace.info("Formatted text: " + formattedTextBuff);
        return formattedTextBuff.toString();
    }


    /**
     * Return a TEST event in this green session.
     *
     * @param session the current Green session
     * @return the test event
     */
    public static CoreEventRecord getTestRecord(CoreDataSession session)
    {
        // Builds an in-memory sample record of type 0 at the geographic root. Nothing is stored.
        Date timeNow = new Date();

        CoreEventRecord eventRecord = new CoreEventRecord();
        eventRecord.setGenerationTime(timeNow);
        eventRecord.setRecordType(0);
        eventRecord.setEventType(1);
        eventRecord.setFromState(0);
        eventRecord.setToState(2);
        eventRecord.setMessageText("Sample field message for the TEST event.");
        eventRecord.setShortText("Sample short text for the TEST event.");
        eventRecord.setLongText("Sample long text for the TEST event.");
        eventRecord.setEquipmentDbid(0);
        eventRecord.setSourcePath("");
        eventRecord.setCritical(true);
        eventRecord.setReceiptTime(getNextReceiptTime(eventRecord));
        eventRecord.setReturnExpected(false);
        eventRecord.setAckRequired(true);
        eventRecord.setFieldAckPending(false);
        eventRecord.setTemplate("unknown");
        eventRecord.setCategory(SYSTEM_INFO_STRING);

        eventRecord.setLevels(GEO_ROOT_LEVELS);

        return eventRecord;
    }


    /**
     * Builds the quoted state, source and generation time text used in audit entries. The source
     * part is left out for type 6, and the raw source path is used when it cannot be resolved to a
     * node.
     */
    private static String getAuditText(CoreEventRecord record, CoreNode eqNode)
    {
        StringBuffer buff = new StringBuffer("");
        buff.append("\"");
        buff.append(CoreEventRecord.getBACnetStateString(record.getToState()));
        buff.append("\" alarm ");

        if (record.getRecordType() != 6)
        {
            buff.append(" from \"");
            try
            {
                String sourceName = eqNode.evalToNode(record.getSourcePath()).getDisplayName();
                buff.append(sourceName);
            }
            catch (CoreExpressionException e)
            {
                buff.append(record.getSourcePath());
            }
            buff.append("\"");
        }

        Date generationTime = record.getGenerationTime();
        if (generationTime != null)
        {
            buff.append("\r\n     Generation Time \"");
            buff.append(LanguageManager.getSystemDateFormat().format(generationTime));
            buff.append("\"");
        }
        return buff.toString();
    }


    /**
     * Writes one audit entry at the request's location, or at $geo for location 0. Category
     * reference names are replaced by their display names where they can be resolved. Failures are
     * only traced.
     */
    private static void auditHelper(EventRequestContainer container, List eventCats, String auditText)
    {
        CoreDataSession tempSession = null;
        try
        {
            tempSession = CoreDataSession.open();
            int locationDbid = (int) container.getLocationDbid();
            CoreNode location;
            if (locationDbid == 0)
            {
                // Log summary to $geo
                location = tempSession.getExpectedNode("$geo");
            }
            else
                location = tempSession.getNode(new Long(locationDbid).longValue());

            if (!eventCats.isEmpty())
            {
                StringBuffer catsDeleted = new StringBuffer();
                for (Iterator it = eventCats.iterator(); it.hasNext(); )
                {
                    String catRefName = (String) it.next();
                    String catDisplayName;
                    try
                    {
                        CoreNode eventCat = tempSession.getRoot().evalToNode("#eventcategories/" + catRefName);
                        catDisplayName = eventCat.getDisplayName();
                    }
                    catch (CoreExpressionException e)
                    {
                        catDisplayName = catRefName;
                    }
                    catsDeleted.append(catDisplayName);
                    if (it.hasNext())
                    {
                        catsDeleted.append(", ");
                    }


                }
                auditText += " \"" + catsDeleted + "\" alarms";
            }
            else
            {
                auditText += " alarms";
            }
            String reason = selectAuditReason(container);
            AuditLog.logComment(container.getOperator(), location, auditText, reason);

        }
        catch (CJException e)
        {
            if (trace.general)
                trace.error("Cannot create temporary session", e);
        }
        finally
        {
            if (tempSession != null)
                tempSession.close();
        }
    }

    /**
     * Selects the comment to be included with the builtin delete and/or acknowledge comments from the given container.
     * Typically the comment will come from the container if not empty.
     *
     * @param container the delete or acknowledge container
     * @return the container's comment, or an empty string; never null
     */
    @NotNull
    static String selectAuditReason(EventRequestContainer container)
    {
        String reason = "";
        String containerAuditReason = container.getComments();
        if (containerAuditReason != null && containerAuditReason.length() > 0)
            reason = containerAuditReason;
        return reason;
    }


    /**
     * Gets the event configuration manager for the given node.
     *
     * @param node the node to be configured
     * @return the associated event configuration manager.
     */
    public static EventConfigManager getEventConfigManager(CoreNode node) throws CJException
    {
        // A new manager is created on every call.
        return new EventConfigManager(node);
    }


    /**
     * Tries to log a system information message as an alarm.
     * If that is not possible, the message is written to the fault log instead.
     *
     * @param errornum error number that corresponds to a message resource
     * @param longMsg  a detailed error message
     * @param locDbid  the geographic path that corresponds to error
     */
    public static void logInfoAtLocation(int errornum, String longMsg, long locDbid)
    {
        // convert errornum to string
        String shortMsg = ErrorNumber.numberToText(errornum, true, null);

        if (hasStarted())
            try
            {
                EventRequestProcessor.systemError(
                        EventRequestProcessor.SYSTEM_INFO, shortMsg, longMsg, locDbid);
                return;
            }
            catch (CoreEventManagerException e)
            {
                // if we get an error in trying to log an alarm, write it directly to the log file below
            }

        String fullMsg
                = "The original error was: \n"
                + shortMsg
                + "\n"
                + longMsg;

        String msg = "The ErrorManager was unable to log a system error as an alarm.";
        CJProduct.logFault(fullMsg
                + "\n"
                + msg);
    }


    /**
     * Logs reporting action information as a system information alarm.
     *
     * @param errornum error number that corresponds to a message resource
     * @param longMsg  a detailed error message
     * @param locDbid  the geographic path that corresponds to the error
     */
    public static void logRAInfo(int errornum, String longMsg, long locDbid)
    {
        logInfoAtLocation(errornum, longMsg, locDbid);
    }


    public static boolean getIsIgnoreEventsEnabled()
    {
        // The database value is read once and then cached, and a read failure caches false.
        // resetInitialized forces a fresh read. The flag is not synchronized, so concurrent first
        // calls may each read the value.
        if (!initialized)
        {
            try
            {
                ignoreUnknownEvents =
                        CoreDataSession.getBooleanAttribute("/trees/config/system/ignore_unknownsource_events",
                                CoreNode.VALUE, false);

                if (trace.detail)
                    trace.info("Database value of ignoreUnknownEvents read. " + ignoreUnknownEvents);

            }
            catch (CJException e)
            {
                CJProduct.logFault("Can't get database value of 'ignoreUnknownEvents'.  Defaulting to false.", e);
            }
            initialized = true;
        }

        return ignoreUnknownEvents;
    }


    /**
     * Forces the ignore-unknown-events setting to be read from the database again on next use.
     */
    protected static void resetInitialized()
    {
        initialized = false;
    }


    private TimedEvent autoDeleteRunnable = new TimedEvent()
    {

        // Runs on the timer. It queues the first auto-delete batch with the current time as the
        // cutoff base, then reschedules itself one day later even if queueing failed.
        public void run()
        {
            AuditLog.logComment(null, null, "Beginning to delete expired alarms", "");
            try
            {
                EventRequestContainer container = new EventRequestContainer();
                container.setActionTime(System.currentTimeMillis()); // time of delete operation

                // the autodelete is broken into smaller chunks by the request processing
                requestAction(107,
                        container, null, 20);
            }
            catch (CoreEventManagerException ex)
            {
                if (trace.general)
                    trace.error("Could not launch AutoDelete, rescheduling in 24 hours: ", ex);
            }
            rescheduleInDays(1);
        }

        public String getName()
        {
            return "Alarm Auto-Delete";
        }
    };

    private static TimedEvent disconnectEvent = new TimedEvent()
    {


        // Closes the device connections held by the service user. processRequest arms this timer
        // once the queue is empty.
        public void run()
        {
            ConnectionManager.disconnectUser(serviceUserSession);
        }

        public String getName()
        {
            return "Disconnect Event Request Service";
        }
    };


    /**
     * This throws NullPointerException if initialize() never ran.
     */
    public void terminate()
    {
        statusObserver.setStatus("Shutting down service");
        serviceUserSession.close();
    }


    public void setStatusObserver(ServiceStatusObservable statusObserver)
    {
        this.statusObserver = statusObserver;
    }

    public String getDiagnosticInfo()
    {
        return null;
    }
}
