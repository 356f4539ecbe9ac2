/*
 * Turns CMnet alarm and trend notifications for one connection into core event records. They
 * arrive either as pushed packets through processCMnetEvent or from a timed poller that queries
 * one pollable gateway per run. Both paths end in queryAndGatherAlarms or gatherAllHelper, which
 * fetch buffers from the client service through query, alarm and trend containers and read them
 * entry by entry with getOneEvent. Alarm records go to the event request service one at a time,
 * while trend records collect in pendingTrendNotifications, keyed by device and object, and are
 * flushed to the trend historian when each gather ends. The send flags set at construction decide
 * which timed events registerForEventsAndTrends schedules; close unschedules both and closes the
 * stat group.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetAlarmContainer;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.service.CMnetEventContainer;
import com.callazo.green.comm.cmnet.service.CMnetQueryContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetTrendEventContainer;
import com.callazo.green.comm.cmnet.service.EndOfAlarms;
import com.callazo.green.comm.cmnet.service.EndOfBuffer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.ServerStatGroup;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.comm.CMnetDeviceLookUp;
import com.callazo.green.core.comm.CMnetObjectLookUp;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.core.event.EventServiceRequest;
import com.callazo.green.core.trend.NotifyBufferReadyContainer;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceState;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handles only CMnet traffic, since the BACnet entry point always throws. The poll timed event
 * runs its work on a new thread each time, and processCMnetEvent runs in its caller's thread, so
 * the pending trend map can be reached from more than one thread.
 */
public class CMnetEventConsumer implements IEventConsumer {
    private final static CJTrace trace = new CJTrace(CMnetEventConsumer.class);

    /**
     * Values of the type field read from a pushed packet header, and of the type argument passed
     * to queryAndGatherAlarms and gatherAllHelper; gatherAllHelper ignores any other value.
     */
    private final short ALARM_TYPE = 1;
    private final short TREND_TYPE = 2;
    /**
     * Read from the product license in the constructor; while false, the two setters ignore every
     * call, so both send flags keep their initial false.
     */
    private boolean licenseEventsAndTrends = true;
    private boolean sendEvents = false;
    private boolean sendTrends = false;

    private Connection myConnection;

    /**
     * Created on first use by addPendingTrendNotification; holds at most one record per device and
     * object pair until sendTrendNotifications flushes and clears it.
     */
    private Map pendingTrendNotifications;
    /**
     * Counts alarm and trend notifications seen by processCMnetEvent after the header check but
     * before the send flags are applied, so ignored notifications are counted too.
     */
    private ServerStatGroup cmnetServerObservable = new ServerStatGroup("CMnet Events");

    public IStatGroup getStatGroup() {
        return cmnetServerObservable;
    }

    /**
     * The license flag must be read before the two setters run, because they consult it. The
     * connection must also implement CMnetConnectionInterface, or the casts here throw
     * ClassCastException.
     */
    public CMnetEventConsumer(Connection conn) {
        myConnection = conn;
        licenseEventsAndTrends = CJProduct.doesCMnetEvents();
        setSendEvents(((CMnetConnectionInterface) myConnection).areEventsEnabled());
        setSendTrends(((CMnetConnectionInterface) myConnection).areTrendsEnabled());
        if (trace.general) {
            trace.info("Initialized CMnetServerService for :" + myConnection.getName());
        }
    }

    /**
     * Unschedules both timed events whatever the send flags say, unlike
     * unregisterForEventsAndTrends; the flags themselves are left as they are.
     */
    public void close() {
        pollCMnetEventsRunnable.unschedule();
        registerNewTrendsRunnable.unschedule();
        cmnetServerObservable.close();
    }

    public void setSendEvents(boolean value) {
        if (licenseEventsAndTrends)
            this.sendEvents = value;
    }

    public void setSendTrends(boolean value) {
        if (licenseEventsAndTrends)
            this.sendTrends = value;
    }

    private boolean getSendEvents() {
        return sendEvents;
    }

    private boolean getSendTrends() {
        return sendTrends;
    }

    /**
     * CMnet connections have no BACnet path, so any call fails with UnsupportedOperationException.
     */
    public void processBACnetEvent(Buffer buffer) {
        throw new UnsupportedOperationException("Can not use BACnet handler for CMnet events");
    }

    /**
     * Handles one pushed notification: checks the flags, validates the two-character header, reads
     * the gateway and the type, then gathers for that gateway. With both flags off it returns
     * before touching the buffer, so nothing is counted.
     */
    public void processCMnetEvent(Packet packet) throws CommException {
        if (!getSendEvents() && !getSendTrends()) {
            if (trace.general)
                trace.info("Event Notification is turned off.  Ignoring this event.");
            return;
        }

        // The packet's buffer must be a CMnetBuffer, or the cast throws.
        CMnetBuffer CMnetbuffer = (CMnetBuffer) packet.getBuffer();
        int gateway = 0;
        try {
            // A header other than "-U" is logged and dropped without throwing, and nothing is
            // counted for it.
            String header = CMnetbuffer.decodeASCII(2);
            if (!header.equals("-U")) {
                if (trace.general)
                    trace.error("Header not what expected: " + header + " ==> " + CMnetbuffer.toString());
                return;
            }
            // Gateway is read before type; if decoding fails before this line, the error message
            // below reports gateway 0.
            gateway = CMnetbuffer.decodeInteger(2);
            int type = CMnetbuffer.decodeInteger(2);
            if (type == ALARM_TYPE)
                cmnetServerObservable.addEvent();
            if (type == TREND_TYPE)
                cmnetServerObservable.addTrends();
            // A type of 1 or 2 is dropped when its own flag is off; other types pass both checks.
            if (type == ALARM_TYPE && !getSendEvents()) {
                if (trace.general)
                    trace.info("Event Notification is turned off.  Ignoring this event.");
                return;
            } else if (type == TREND_TYPE && !getSendTrends()) {
                if (trace.general)
                    trace.info("Trend Notification is turned off.  Ignoring this event.");
                return;
            }
            // IP connections resolve the binding from the packet's source address and gateway and
            // gather straight from it; other connections first query the configured site, whose
            // reply can name several gateways.
            if (myConnection instanceof CMnetIPConnection) {
                CMnetClientRequestProcessor myProcessor = (CMnetClientRequestProcessor) myConnection.getClientService().getRequestProcessor();
                CMnetAddressBinding binding = myProcessor.getDevice().getBinding(gateway, (CMnetAddress) packet.getSourceAddress());
                // A missing binding becomes a CMnetException, which the catch below annotates and
                // rethrows like any other comm failure.
                if (binding == null)
                    throw new CMnetException("Binding not found for: " + packet.getSourceAddress() + " on gateway " + gateway + ". This device may not exist in this database." , (short) 0x6e08);
                gatherAllHelper(binding, type, 20);
            } else {
                int site = ((CMnetConnectionInterface) myConnection).getSite();
                // Priority 20 is the same value pollAlarms passes for polled alarms.
                queryAndGatherAlarms(site, gateway, type, 20);
            }
        } catch (CommException e) {
            // The gateway is added to the exception's info before it is rethrown, so the caller
            // sees which gateway failed.
            String msg = "Could not gather Alarms/Trends for (" + gateway + ") Exception: ";
            e.addInfo(msg);
            if (trace.general)
                trace.error(msg, e);
            throw e;
        }
    }

    /**
     * Polls one gateway per run. run only starts a new thread, so the scheduler is not held during
     * the query; the worker reschedules the event only when pollAlarms returns true, so a false
     * result ends polling until registerForEventsAndTrends schedules it again.
     */
    private TimedEvent pollCMnetEventsRunnable = new TimedEvent() {
        private Runnable doTheWork = new Runnable() {
            public void run() {
                if (trace.general)
                    trace.info("Starting to poll for alarms");
                if (pollAlarms()) {
                    // The interval is read again on every run, so a changed polling interval
                    // applies from the next reschedule. It is in milliseconds and divided by 1000
                    // with integer division: 5000 gives 5, and anything below 1000 gives 0.
                    interval = ((CMnetConnectionInterface) myConnection).getPollingInterval();
                    reschedule(interval / 1000);
                    if (trace.general)
                        trace.info("Polling rescheduled after " + interval + " msecs");
                } else
                    if (trace.general)
                        trace.info("Not adding polling back on as timed event because there are either no " +
                                "legacy gateways, events is turned off, or station# is not between 1 and 6");
            }
        };

        // Last polling interval read by the worker, used only for the reschedule and the trace
        // message.
        private int interval;

        public void run() {
            Thread myThread = new Thread(doTheWork);
            myThread.start();
        }

        public String getName() {
            return "Poll CMnet Events";
        }
    };

    /**
     * Runs registerNewTrendNotifications inside the scheduler's call and reschedules with the
     * CMNET_NEWTREND_REGISTER tuning value divided by 1000 for as long as that returns true. A
     * CJException is logged and the event is not rescheduled.
     */
    private TimedEvent registerNewTrendsRunnable = new TimedEvent() {
        public void run() {
            try {
                if (registerNewTrendNotifications()) {
                    int interval = myConnection.getTuningParameter(TuningParameter.CMNET_NEWTREND_REGISTER).getValue();
                    reschedule(interval / 1000);
                } else
                    if (trace.general)
                        trace.info("New Trend notification registration was stopped.");
            } catch (CJException e) {
                if (trace.general)
                    trace.error("Can't register for new trends", e);
            }
        }

        public String getName() {
            return "Register CMnet New Trends";
        }
    };

    /**
     * Schedules only the timed events whose flag is set now; with both flags off nothing is
     * scheduled, and processCMnetEvent would ignore any pushed packet.
     */
    public void registerForEventsAndTrends() {
        if (getSendEvents()) {
            if (trace.general)
                trace.info("Polling for events.");
            pollCMnetEventsRunnable.schedule();
        }
        if (getSendTrends()) {
             if (trace.general)
                trace.info("Registering for separate trends.");
            registerNewTrendsRunnable.schedule();
        }
    }

    /**
     * Unschedules only the events whose flag is set now; an event scheduled before its flag was
     * turned off stays scheduled until close.
     */
    public void unregisterForEventsAndTrends() {
        if (getSendEvents()) {
            if (trace.general)
                trace.info("Unregistering for events.");
            pollCMnetEventsRunnable.unschedule();
        }
        if (getSendTrends()) {
            if (trace.general)
                trace.info("Registering for trends.");
            registerNewTrendsRunnable.unschedule();
        }
    }

    /**
     * Cursor into the pollable gateway list, advanced by getNextEntry on each poll. The list is
     * fetched again on each call, so the cursor is a position, not a link to a particular gateway.
     */
    private int currentGatewayIndex = 0;

    /**
     * Returns the entry at the cursor and advances it. Past the end the cursor goes back to 0;
     * with continuous polling the first entry is returned, otherwise every connection is
     * disconnected and null ends polling. With a list of 3, calls return entries 0, 1, 2, then
     * entry 0 again or null.
     */
    private CmnetAddressInfo getNextEntry() {
        List addressList = getCmnetAddressInfoList();
        if (trace.detail)
            trace.info("Next Entry is " + currentGatewayIndex + ". List size is " + addressList.size());
        if (addressList.size() < 1)
            return null;
        if (currentGatewayIndex < 0)
            return null; //no address info to fetch
        if (currentGatewayIndex < addressList.size()) {
            CmnetAddressInfo addr = (CmnetAddressInfo) addressList.get(currentGatewayIndex);
            ++currentGatewayIndex;
            return addr;
        }
        currentGatewayIndex = 0;
        // The recursive call starts at index 0 of a freshly fetched list, so it returns at once
        // with the first entry, or null if the list has become empty.
        if (((CMnetConnectionInterface) myConnection).isPollingContinuous()) {
            if (trace.detail)
                trace.info("Go back to the beginning of the address list.");
            return getNextEntry();
        }
        if (trace.general)
            trace.info("Calling disconnectAll");
        myConnection.disconnectAll();
        return null;
    }

    /**
     * Gateways whose last poll failed. It makes the dead-module alarm go out once per outage and
     * the return-to-normal record once on recovery; membership uses List.contains, so it depends
     * on how CmnetAddressInfo defines equality.
     */
    List registerFailure = new ArrayList();

    /**
     *
     * @return true if polling should continue, false if there is nothing to poll
     */
    private boolean pollAlarms() {
        if (!getSendEvents()) {
            return false;
        }
        if (trace.general)
            trace.info("Getting next address info entry");
        // Takes one gateway per call, so a full pass over N gateways takes N timed runs.
        CmnetAddressInfo addrInfo = getNextEntry();
        if (trace.general)
            trace.info("Next address info entry is: " + addrInfo);
        if (addrInfo == null) {
            if (trace.general)
                trace.info("No alarms/trends to monitor.");
            return false;
        }

        try {
            if (trace.general)
                trace.info("queryAndGatherAlarms called for: " + addrInfo);
            // A failed query still returns true below, so polling goes on past a dead gateway;
            // only a disabled flag or a null entry stops it.
            queryAndGatherAlarms(addrInfo.site, addrInfo.gateway, ALARM_TYPE, 20);
            if (trace.general)
                trace.info("queryAndGatherAlarms completed for " + addrInfo);
            //if comm was restored from a previous failure, send a NOT_DEAD event
            if (registerFailure.contains(addrInfo)) {
                // Passing false builds the transition from state 2 back to 0 for the recovered
                // gateway.
                CoreEventRecord record = createDeadModuleEventRecord(addrInfo, false);
                sendEvent(record);
                registerFailure.remove(addrInfo);
            }
        } catch (CommException e) {
            String msg = "Polling for alarms for " + addrInfo + " failed. ";
            if (trace.general)
                trace.error(msg, e);
            // Only the first failure of an outage raises the dead-module alarm; later failures for
            // the same gateway are just logged.
            if (!registerFailure.contains(addrInfo)) {
                try {
                    CoreEventRecord record = createDeadModuleEventRecord(addrInfo, true);
                    sendEvent(record);
                } catch (CMnetException e1) {
                    if (trace.general)
                        trace.error("Failed to send dead module alarm for " + addrInfo, e1);
                    CommEnvironment.logError(4903, "Failed to send dead module alarm for " + addrInfo);
                }
                // The gateway is marked failed even when the alarm could not be built or sent, so
                // that alarm is not retried on later polls.
                registerFailure.add(addrInfo);
            }
        }
        return true;
    }

    /**
     * Builds a critical record of type 4 for module loss on one gateway, with the object looked up
     * by the device, function block 15 and reference DEADMODULE. toOffNormal true gives states 0
     * to 2, false gives 2 to 0. For site 1, gateway 2, module 3 the text is "Legacy Alarm:
     * (1,2,3,15) Alert Id=DEADMODULE".
     */
    private CoreEventRecord createDeadModuleEventRecord(CmnetAddressInfo addrInfo, boolean toOffNormal) throws CMnetException {
        final String DEAD_MODULE = "DEADMODULE";
        CoreEventRecord record = new CoreEventRecord();

        String deviceId = CMnetDeviceLookUp.getDeviceIdAndLookup(addrInfo.site, addrInfo.gateway, addrInfo.module);
        int devid             = ConnectionUtility.stringToInt(deviceId, 1);
        record.setDevice(devid);

        String objectid       = CMnetObjectLookUp.getObjectIdAndLookup(deviceId, 15, DEAD_MODULE);
        int    objid          = ConnectionUtility.stringToInt(objectid, 1);
        record.setObject(objid);


        record.setGenerationTime(new Date());
        record.setEventType(1); //todo: make up event type

        record.setReturnExpected(true);
        if (toOffNormal) {
            record.setFromState(0);
            record.setToState(2);
        } else {
            record.setFromState(2);
            record.setToState(0);
        }
        record.setCritical(true);
        record.setEventValues(null);
        record.setRecordType(4);
        record.setAlertId(DEAD_MODULE);
        record.setMessageText("Legacy Alarm: (" + addrInfo.site + "," + addrInfo.gateway + "," + addrInfo.module + ",15) Alert Id=" + DEAD_MODULE);
        return record;
    }

    /**
     * Asks each pollable gateway whose device has the separate-trends flag set whether it has
     * trends. A comm failure for one gateway is logged and the loop moves on, but a CJException
     * from separateTrends ends the run. Returns false when trends are off or the list is empty,
     * otherwise whether polling is continuous, which decides the reschedule.
     */
    private boolean registerNewTrendNotifications() throws CJException {
        if (!getSendTrends())
            return false;

        List addressInfoList = getCmnetAddressInfoList();
        if (addressInfoList.isEmpty()) {
            if (trace.general)
                trace.info("No trends to register for.");
            return false;
        } else {
            for (Iterator iter = addressInfoList.iterator(); iter.hasNext(); ) {
                CmnetAddressInfo addrInfo = (CmnetAddressInfo) iter.next();
                if (separateTrends(addrInfo)) {
                    try {
                        if (trace.verbose)
                            trace.info("Requesting doyouhaveTrends for :" + addrInfo);
                        requestDoYouHaveTrends(addrInfo.site, addrInfo.gateway);
                    } catch (CommException e) {
                        if (trace.general)
                            trace.error("Failed to register for separate trends", e);
                    }
                }
            }
        }
        return ((CMnetConnectionInterface) myConnection).isPollingContinuous();
    }

    /**
     * Queries one site and gateway for alarms, or for trends when type is anything but ALARM_TYPE,
     * then gathers from each gateway the parsed reply names. If the client service is missing or
     * not RUNNING it returns quietly, which pollAlarms counts as success.
     */
    private void queryAndGatherAlarms(int site, int gateway, int type, int priority) throws CommException {
        Service myClient = null;
        myClient = myConnection.getClientService();

        if (myClient == null || myClient.getState().get() != ServiceState.RUNNING) {
            if (trace.general) {
                String msg = myClient == null ? "Client is null." : "" + myClient.getState().get();
                trace.info("Client service is not running yet, can not gather alarms until client is running.  Current client state=" + msg);
            }
            return;
        }

        boolean isAlarm = (type == ALARM_TYPE);
        if (trace.detail)
            trace.info("Querying for " + (isAlarm ? "alarm" : "trend") + " from (site =" + site + ", gateway =" + gateway + ")");
        CMnetQueryContainer qc = new CMnetQueryContainer(site, gateway, isAlarm, priority);
        CMnetBuffer buff = qc.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
        if (trace.general)
            trace.info("Completed querying for alarms. Response: " + buff);
        // No reply is a comm failure: pollAlarms then raises the dead-module alarm, and
        // processCMnetEvent rethrows.
        if (buff == null) {
            throw new CMnetException((short) 0x6e03, site, gateway, -1, -1);
        }
        // The reply parses into gateway numbers as Integer values; each is bound at the same site
        // before gathering.
        List gatewayList = qc.parse(buff);
        for (Iterator it = gatewayList.iterator(); it.hasNext();) {
            int aGateway = ((Integer) it.next()).intValue();
            try {
                CMnetAddressBinding binding = ((CMnetClientRequestProcessor) myClient.getRequestProcessor()).getDevice().getBinding(site, aGateway);
                if (binding == null) {
                    throw new CMnetException("Binding not found for : (site =" + site + ", gateway = " + aGateway + "). This device may not exist in this database." , (short) 0x6e08);
                }
                if (trace.detail)
                    trace.info("Processing " + (isAlarm ? "alarm" : "trend") + " notification for (site =" + site + ", gateway = " + aGateway + ")");
                gatherAllHelper(binding, type, priority);
                if (trace.detail)
                    trace.info("Completed gathering from (site =" + site + ", gateway = " + aGateway + ")");
            } catch (CommException ex) {
                // Any CommException for one gateway, including a failed gather, is logged with the
                // binding-not-found text, and the loop goes on to the next gateway.
                if (trace.general) {
                    trace.info("Binding not found for : (site =" + site + ", gateway = " + aGateway + "). This device may not exist in this database.");
                }
            }
        }
    }

    /**
     * Dispatches on type; types other than 1 and 2 gather nothing.
     */
    private void gatherAllHelper(CMnetAddressBinding binding, int type, int priority) throws CommException {
        if (type == ALARM_TYPE) {
            if (trace.detail)
                trace.info("Gathering Alarms.");
            gatherAllAlarms(binding, priority);

        } else if (type == TREND_TYPE) {
            if(trace.general)
            	trace.info("Gathering Trends.");
            gatherAllTrends(binding);
        }
    }

    /**
     * Each outer pass asks the gateway for a fresh alarm buffer. The inner loop reads entries
     * until EndOfBuffer, which triggers the next request, or EndOfAlarms, which ends gathering.
     * Null records are skipped, trend records (type 8) are held for the historian, type 5 records
     * are split into bit records, and the rest are sent as events.
     */
    private void gatherAllAlarms(CMnetAddressBinding binding, int priority) throws CommException {
        boolean done = false;
        try {
            while (!done) {
                CMnetAlarmContainer container = new CMnetAlarmContainer(binding.getSite(), binding.getGateway(), priority);
                CMnetBuffer buffer = container.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
                while (true) {
                    try {
                        CoreEventRecord record = null;
                        try {
                            record = getOneEvent(buffer, container);
                        } catch (EndOfBuffer be) {
                            break; //this will break out of the while(true) so that the buffer is filled up again
                        }
                        // createEventRecord returns null for STATUS alarms, so they are consumed
                        // without being sent.
                        if (record == null) {
                            if (trace.verbose)
                                trace.info("Continuing to process more records from the Alarm buffer.");
                            continue;
                        }
                        if (record.getRecordType() == 8) {
                            if (trace.detail)
                                trace.info("Sending trend notification for an alarm.");
                            addPendingTrendNotification(record);
                            continue;
                        }
                        // A type 5 record carries the raw event data, and each of its 16 alarm
                        // bits may yield a record: bit 0 yields none, bit 1 a trend notification,
                        // and bits 2 to 15 alarms.
                        if (record.getRecordType() == 5) {
                            //need to send 16 events
                            for (int i = 0; i < 16; i++) {
                                CoreEventRecord bitRecord = getBitEvent(record, i, container);
                                if (bitRecord != null) {
                                    if (bitRecord.getRecordType() == 8) {
                                        if (trace.detail)
                                            trace.info("Sending trend notification for an bit alarm.");
                                        addPendingTrendNotification(bitRecord);
                                    } else {
                                        sendEvent(bitRecord);
                                    }
                                }
                            }
                            continue;
                        }
                        sendEvent(record);
                    } catch (EndOfAlarms e) {
                        if (trace.general)
                            trace.info("End of alarms found for reason: " + e.toString());
                        done = true;
                        break;
                    }
                }
            }
        } finally {
            sendTrendNotifications(); // Send trend notifications in case of an error logging one of the events (e.g. EventManager not running)
        }
    }

    /**
     * Looks the event service up on each call, so events are dropped with only a trace while it is
     * not registered. A queue that refuses the request is reported through
     * CommEnvironment.fatalError instead of being thrown to the gatherer.
     */
    private void sendEvent(CoreEventRecord record) {
        Service service = getEventService();
        if (service != null) {
            EventRequestContainer eventContainer = new EventRequestContainer();
            eventContainer.setEventRecord(record);
            EventServiceRequest serviceRequest = new EventServiceRequest(101, 20, eventContainer, null);
            try {
                service.putAsyncRequest(serviceRequest);
            } catch (CJServiceException ex) {
                if (trace.general) {
                    trace.error("Event Manager's Queue is stopped or suspended so we can not log this incoming event. ", ex);
                }
                CommEnvironment.fatalError("Incoming event could not be processed by the Event Manager because he is either stopped or suspended. Check for errors as to why the event manager is not running properly. " + ex);
            }

        }
        // Traced whether or not the event was queued.
        if (trace.detail) {
            trace.info(record.getMessageText() + ": " + record.toString());
        }
    }

    /**
     * Looks the service up by the name EventRequestProcessor; a null result makes sendEvent drop
     * the record.
     */
    private Service getEventService() {
        Service service = ServiceManager.lookup("EventRequestProcessor");
        if (service == null) {
            if (trace.general) {
                trace.info("Event Request Service is not running.  Ignoring these events.");
            }
            return null;
        }
        return service;
    }

    /**
     * Reads the separate-trends boolean from the device of module 1 at this site and gateway,
     * under driver, legacy_fb, parameters, cmsp, trne. A missing node gives false, while other
     * CJExceptions propagate; once opened, the session is closed in finally.
     */
    private boolean separateTrends(CmnetAddressInfo addrInfo) throws CJException {
        CoreDataSession session = null;
        try {
            String deviceId = CMnetDeviceLookUp.getDeviceIdAndLookup(addrInfo.site, addrInfo.gateway, 1);
            session = CoreDataSession.open();
            CoreNode device = DeviceAndObjectCache.findDeviceNode(session, deviceId);
            CoreBooleanNode sepNode = (CoreBooleanNode) device.getChild("driver").getChild("legacy_fb").getChild("parameters")
                    .getChild("cmsp").getChild("trne");
            return sepNode.getValue();
        } catch (CoreNotFoundException e) {
            // Trend Separate Flag is not present for all devices/panels
            if (trace.general) {
                trace.info("Separate trends are not supported by " + addrInfo);
            }
        } finally {
            if (session != null)
                session.close();
        }
        return false;
    }

    /**
     * Synchronized on this consumer, so poll worker threads and the trend registration run fetch
     * the list one at a time; the list comes from the connection on each call.
     */
    private synchronized List getCmnetAddressInfoList() {
        return ((CMnetConnectionInterface) myConnection).findPollableGateways();
    }

    /**
     * Sends one synchronous DoYouHaveTrends request with the DOSYNC wait time. A missing client
     * service makes it return without sending; a CJException is rethrown as CMnetException for the
     * caller to log.
     */
    private void requestDoYouHaveTrends(int site, int gateway) throws CommException {
        Service service = myConnection.getClientService();
        TuningParameter waitTime = myConnection.getTuningParameter(TuningParameter.DOSYNC);
        if (service == null)
            return;
        CMnetTrendEventContainer container = new CMnetTrendEventContainer(site, gateway);
        CMnetServiceRequest request = new CMnetServiceRequest(114, 20, container, null);

        try {
            service.doSyncRequest(request, waitTime);
        } catch (CJException e) {
            String msg = "Request for DoYouHaveTrends (" + site + "," + gateway + ",) failed. ";
            if (trace.general)
                trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), (short) 0x006e);
        }

    }

    /**
     * Same buffer loop as gatherAllAlarms, but every non-null record is held as a trend
     * notification, and the pending map is flushed in finally even when an exception escapes.
     */
    private void gatherAllTrends(CMnetAddressBinding binding) throws CommException {
        boolean done = false;
        try {
            while (!done) {
                CMnetTrendEventContainer container = new CMnetTrendEventContainer(binding.getSite(), binding.getGateway());
                CMnetBuffer buffer = container.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
                while (true) {
                    try {
                        CoreEventRecord record = null;
                        try {
                            record = getOneEvent(buffer, container);
                        } catch (EndOfBuffer be) {
                            break; //this will break out of the while(true) so that the buffer is filled up again
                        }
                        if (record == null) {
                            if (trace.verbose)
                                trace.info("Continuing to process more records from the Trend buffer.");
                            continue;
                        }
                        addPendingTrendNotification(record);
                    } catch (EndOfAlarms e) {
                        done = true;
                        break;
                    }
                }
            }
        } finally {
            sendTrendNotifications(); // Send trend notifications in case of an error logging one of the events (e.g. EventManager not running)
        }
    }

    /**
     * TreeMap key ordered by device id, then object id. TreeMap compares with compareTo alone, so
     * two keys with the same pair address the same entry. Comparing (5,3) with (5,7) gives 0 for
     * the device, then 3 - 7 = -4, so (5,3) sorts first.
     */
    private class Key implements Comparable {
        int deviceid;
        int objectid;

        /**
         * Constructor for the Key object
         *
         * @param deviceid Node of the device
         * @param objectid Node of the object
         */
        public Key(int deviceid, int objectid) {
            this.deviceid = deviceid;
            this.objectid = objectid;
        }

        /**
         * Compares with natural ordering
         *
         * @param o the object to compare with
         * @return 0 for equal, neg for this less, pos for this greater
         */
        public int compareTo(final Object o) {
            if (o instanceof Key) {
                Key that = (Key) o;
                int test = this.deviceid - that.deviceid;
                if (test == 0) {
                    return this.objectid - that.objectid;
                }
                return test;
            } else {
                // Anything that is not a Key sorts after this one.
                return -1;
            }
        }
    }

    /**
     * A later record for the same device and object replaces the earlier one, so each pair is
     * notified at most once per flush.
     */
    private void addPendingTrendNotification(CoreEventRecord record) {
        //key on dev id and obj id; a newer record replaces the pending one for the same key

        int deviceid = record.getDevice();
        int objectid = record.getObject();

        // The map is created on the first trend record and never set back to null.
        if (pendingTrendNotifications == null) {
            pendingTrendNotifications = new TreeMap();
        }
        synchronized (pendingTrendNotifications) {
            Key newkey = new Key(deviceid, objectid);
            pendingTrendNotifications.put(newkey, record);
        }
    }

    /**
     * Sends one buffer-ready request to the trend historian per pending key, in key order,
     * carrying the record's message text. A historian error for one key is logged and the rest
     * still go out; the map is then cleared, failed keys included, so nothing is resent.
     */
    private void sendTrendNotifications() {
        if (pendingTrendNotifications == null || pendingTrendNotifications.isEmpty()) {
            return;
        }
        synchronized (pendingTrendNotifications) {
            Iterator iter = pendingTrendNotifications.keySet().iterator();
            while (iter.hasNext()) {
                Key thiskey = (Key) (iter.next());
                String devid = CommUtility.intToString(thiskey.deviceid);
                String objid = CommUtility.intToString(thiskey.objectid);

                CoreEventRecord record = (CoreEventRecord) pendingTrendNotifications.get(thiskey);
                try {
                    NotifyBufferReadyContainer container = new NotifyBufferReadyContainer(devid, objid, record.getMessageText());
                    TrendHistorianAPIs.requestBufferReadyEvent(container, myConnection);
                } catch (TrendHistorianServiceException ex) {
                    String msg = "Error while notifying Trend Historian of available trend data: ";
                    if (trace.general) {
                        trace.error(msg, ex);
                    }
                }
            }
            pendingTrendNotifications.clear();
        }
    }

    /**
     * Expects a record from createEventRecord's type 5 branch, the only branch that attaches
     * EventData. With alarm bits 0x0006, bits 0 and 3 give null because they are clear, while bits
     * 1 and 2 go to createBitEventRecord, which makes a trend record for bit 1 and an alarm record
     * for bit 2.
     */
    public CoreEventRecord getBitEvent(CoreEventRecord record, int bit, CMnetEventContainer container) throws CommException {
        CMnetEventContainer.EventData data = (CMnetEventContainer.EventData) record.getData();

        if ((data.getAlarmBits() & (1 << bit)) == 0)
            return null;
        CoreEventRecord newRecord = createBitEventRecord(container, data, bit);

        return newRecord;
    }

    /**
     * Parses the next entry and stores it as the container's current data before checking it. An
     * invalid parse means this buffer is used up (EndOfBuffer, fetch more); a valid entry with no
     * data means the gateway has nothing left (EndOfAlarms). Otherwise it returns the built
     * record, which may be null.
     */
    public CoreEventRecord getOneEvent(CMnetBuffer buffer, CMnetEventContainer container) throws CommException, EndOfAlarms, EndOfBuffer {
        CMnetEventContainer.EventData data = container.parse(buffer);
        container.currentData = data;
        if (!data.dataValid()) { //did we parse an alarm or reach the end of the buffer
            if (trace.detail)
                trace.info("Found end of buffer. Throwing end of buffer reached.");
            throw new EndOfBuffer("No more alarms in this portion of buffer.");
        }
        if (!data.hasData()) {
            throw new EndOfAlarms("No More Alarms in Buffer");
        }
        CoreEventRecord record = createEventRecord(container, data);

        return record;
    }

    /**
     * Bit 0 is a status bit and never produces a record. Bit 1 becomes a trend notification (type
     * 8) and bits 2 to 15 become alarms (type 5), all stamped with the current time and going from
     * state 0 to 2.
     */
    private CoreEventRecord createBitEventRecord(CMnetEventContainer container, CMnetEventContainer.EventData data, int bitEvent) {
        if (bitEvent == 0) {
            if (trace.general)
                trace.info("STATUS message was received and ignored. ");
            return null;
        }

        CoreEventRecord record = new CoreEventRecord();

        int devid = lookupDevId(container.getSite(), container.getGateway(), data.getModuleNumber());
        record.setDevice(devid);

        int objid = lookupObjId(devid, data.getFbNumber(), data.getAlarmId());
        record.setObject(objid);

        //todo: get real alarm info if exists

        record.setGenerationTime(new Date());

        //todo: alarm template mapping for 1
        record.setEventType(1);

        record.setAckRequired(false);
        record.setFromState(0);
        record.setToState(2);
        record.setEventValues(null);

        if (bitEvent == 1) {
            record.setRecordType(8);
            if (trace.verbose)
                trace.info("Received a TREND bit alarm");
        } else
            record.setRecordType(5);

        // A template from an XF function block returns null, so the bit is dropped. A template
        // starting with A in either case marks the record critical, and "Unknown" does not.
        String str = getEventTemplateFromBit(devid, objid, data, bitEvent);
        if (str.toLowerCase().startsWith("xf")) {
            if (trace.general)
                trace.info("Received a Bit Alarm from an XF? equipment.  Ignoring it.");
            return null;
        }
        if (str.toLowerCase().startsWith("a"))
            record.setCritical(true);
        else
            record.setCritical(false);
        record.setAlertId(str);

        // For bit 4 at site 1, gateway 2, module 3, block 5 with template M252, the text is
        // "Legacy Bit Alarm for bit(4): (1,2,3,5) Event: M252".
        record.setMessageText("Legacy Bit Alarm for bit(" + bitEvent + "): (" + container.getSite() + "," + container.getGateway() + "," + data.getModuleNumber() + "," + data.getFbNumber() + ") Event: " + str);

        return record;
    }

    /**
     * Builds the record for one parsed entry, taking the entry's date when present and the current
     * time otherwise. State, return-expected and critical are set only when the entry has a
     * control byte. The alarm id is tested in order: TREND gives type 8, STATUS gives null, an
     * alert alarm gives type 4 with its alert id, and anything else gives type 5 with the raw data
     * attached for bit expansion.
     */
    private CoreEventRecord createEventRecord(CMnetEventContainer container, CMnetEventContainer.EventData data) {
        CoreEventRecord record = new CoreEventRecord();

        int devid = lookupDevId(container.getSite(), container.getGateway(), data.getModuleNumber());
        record.setDevice(devid);

        int objid = lookupObjId(devid, data.getFbNumber(), data.getAlarmId());
        record.setObject(objid);

        //todo: get real alarm info if exists

        Date genTime = data.getDate();
        if (genTime == null)
            record.setGenerationTime(new Date());
        else
            record.setGenerationTime(genTime);

        //todo: alarm template mapping for 1
        record.setEventType(1);

        if (data.isControlByte()) {
            record.setReturnExpected(data.returnExpected());
            // returnToNormal true means a 2 to 0 transition; false means 0 to 2.
            record.setFromState(data.returnToNormal() ? 2 : 0);
            record.setToState(data.returnToNormal() ? 0 : 2);
            record.setCritical(data.criticalAlarm());
        }
        record.setEventValues(data.getEventValues());

        if (data.getAlarmId() != null && data.getAlarmId().equals("TREND")) {
            record.setRecordType(8);
            record.setMessageText("CMnet Object: (Site=" + container.getSite() + ", Gateway=" + container.getGateway() + ", Module=" + data.getModuleNumber() + ", FB=" + data.getFbNumber() + ") Alert Id=" + data.getAlarmId());
            if (trace.verbose)
                trace.info("Received an event that has a TREND alert id.");
        } else if (data.getAlarmId() != null && data.getAlarmId().equals("STATUS")) {
            //eat status alarms
            if (trace.general) {
                trace.info("We are EATING THIS STATUS ALARM from (" + container.getSite() + "," + container.getGateway() + "," + data.getModuleNumber() + "," + data.getFbNumber() + ") Alert Id=" + data.getAlarmId());
            }
            return null;
        } else if (data.isAlertAlarm()) {
            record.setRecordType(4);
            record.setMessageText("Legacy Alarm: (" + container.getSite() + "," + container.getGateway() + "," + data.getModuleNumber() + "," + data.getFbNumber() + ") Alert Id=" + data.getAlarmId());
            record.setAlertId(data.getAlarmId());
        } else {
            record.setRecordType(5);
            record.setData(data);
        }

        return record;
    }

    /**
     * Maps an alarm bit to a text label: A for bits 8 to 15 and M for bits 0 to 7, with bit
     * positions reversed within each byte. Block 0 is the gateway and uses fixed numbers counted
     * from 0xf8; other blocks read the number from the block's atxt or mtxt parameter list. Any
     * CJException gives "Unknown".
     */
    private String getEventTemplateFromBit(int devid, int objid, CMnetEventContainer.EventData data, int bit) {
        CoreDataSession session = null;
        try {
            // Opened before the branch, so even the gateway case, which reads no nodes, opens and
            // closes a session.
            session = CoreDataSession.open();
            int textNumber = 0;

            if (data.getFbNumber() == 0) { //gateway
                int newbit = bit;
                if (bit > 7) {
                    // For gateway bits 8 to 15 the number is 7 - bit % 8 plus 0xf8: bit 8 gives
                    // A255, bit 9 gives A254, and bit 15 gives A248.
                    newbit = 7 - (bit % 8);
                    textNumber = newbit + 0xf8;
                    return "A" + textNumber;
                } else {
                    // Bits 0 to 7 map the same way: bit 2 gives M253 and bit 7 gives M248.
                    newbit = 7 - bit;
                    textNumber = newbit + 0xf8;
                    return "M" + textNumber;
                }
            } else {
                // Finds the object node for this device and object; the function block's name
                // comes from its ~gcp reference.
                CoreNode object = DeviceAndObjectCache.findObjectNode(session, CommUtility.intToString(devid), CommUtility.intToString(objid));
                String fbName = object.evalToNode("~gcp").getReferenceName();
                //check to see if this fb is "xf?"
                if (fbName.toLowerCase().startsWith("xf"))
                    return "XF Bit Alarm";

                // The text lists sit under the object's parent, in legacy_fb/parameters/head. The
                // child sort index is the reversed bit position, so bit 2 reads mtxt child 5 and
                // bit 10 reads atxt child 5, defaulting to 0 when no value is set.
                CoreNode head = object.getParent().getChild("legacy_fb").getChild("parameters").getChild("head");
                if (bit > 7) {//lower byte
                    textNumber = head.getChild("atxt").getChildBySort(7 - (bit % 8)).getIntAttribute(CoreNode.VALUE, 0);
                    return "A" + textNumber;
                }
                textNumber = head.getChild("mtxt").getChildBySort(7 - bit).getIntAttribute(CoreNode.VALUE, 0);
                return "M" + textNumber;
            }
        } catch (CJException e) {
            if (trace.general)
                trace.error("Could not locate a text number.  Defaulting to UNKNOWN");
            return "Unknown";
        } finally {
            if (session != null)
                session.close();
            session = null;
        }
    }

    /**
     * Converts the device found for site, gateway and module to an int. A lookup failure is
     * traced, and the fixed id "-1:-1", converted the same way, is returned instead.
     */
    private int lookupDevId(int site, int gateway, int module) {
        try {
            String deviceId = CMnetDeviceLookUp.getDeviceIdAndLookup(site, gateway, module);
            return ConnectionUtility.stringToInt(deviceId, 1);
        } catch (CJException e) {
            if (trace.general)
                trace.error("Lookup device id failed for: (" + site + "," + gateway + "," + module + ")");
        }
        //if not found, just send back this:
        return ConnectionUtility.stringToInt("-1:-1", 1);
    }

    /**
     * With no reference name, block 0 or 15 maps to the device itself and any other block to the
     * id "CPRG:" plus the block number; otherwise the object is looked up by device, block and
     * name.
     */
    private int lookupObjId(int devid, int fbNumber, String refName) {
        String deviceid = CommUtility.intToString(devid);
        if (refName == null) {
            if (fbNumber == 0 || fbNumber == 15)
                return devid;
            return ConnectionUtility.stringToInt("CPRG:" + fbNumber, 1);
        }
        String objectid = CMnetObjectLookUp.getObjectIdAndLookup(deviceid, fbNumber, refName);
        return ConnectionUtility.stringToInt(objectid, 1);
    }
}
