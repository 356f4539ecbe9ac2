/*
 * Periodically checks the system status of configured peer caching gateways and queues an event
 * when a gateway starts or stops failing. registerForPolling stores the gateway list and interval
 * and schedules a TimedEvent. Each firing runs pollPeerCaches on a new thread and reschedules only
 * if it returns true. registerFailure holds the gateways currently known to be failing, so only
 * changes of state produce events. Statuses 3 and 64 leave that record untouched.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.ServiceUtility;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.comm.connection.BACnetEventConsumer;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class PollBACnetGateways {
    private static final CJTrace trace = new CJTrace(PollBACnetGateways.class);

    private Connection myConnection;
    private int pollInterval;
    private Collection<String> peerCachingGatewayList;
    /**
     * Device ids for which a failure event was queued and no recovery event has followed yet.
     */
    List<String> registerFailure = new ArrayList<String>();


    private TimedEvent pollBACnetPeerCachingGatewaysRunnable = new TimedEvent() {

        private Runnable doTheWork = new Runnable() {
            public void run() {
                // Returns false only when the gateway list is null or empty; polling then stops
                // until registerForPolling is called again.
                if (pollPeerCaches()) {
                    reschedule(60 * pollInterval);
                } else {
                    if (trace.general) {
                        trace.info("Not adding polling back on as timed event because there are either no peer caching gateways");
                    }
                }
            }
        };

        @Override
        public void run() {
            // Polling runs on its own thread, so this run returns without waiting for the device
            // calls.
            Thread myThread = new Thread(doTheWork);
            myThread.start();
        }

        @Override
        public String getName() {
            return "Poll Peer Caching Gateways";
        }
    };


    public PollBACnetGateways(Connection connection) {
        myConnection = connection;
    }

    /**
     * The raw Collection is stored as Collection<String>, and its entries are iterated as strings
     * later. The first poll is scheduled at 60 times the interval, so an interval of 2 gives 120.
     */
    public void registerForPolling(Collection gateways, int interval) {
        peerCachingGatewayList = gateways;
        pollInterval = interval;
        pollBACnetPeerCachingGatewaysRunnable.schedule(60 * pollInterval);
    }

    public void unregisterForPolling() {
        pollBACnetPeerCachingGatewaysRunnable.unschedule();
    }

    public boolean pollPeerCaches() {
        if (peerCachingGatewayList == null || peerCachingGatewayList.size() == 0) {
            return false;
        }

        CoreDataSession session = null;
        try {
            // One data session serves the whole pass and is closed in the finally block.
            session = CoreDataSession.open();
            for (String deviceId : peerCachingGatewayList) {
                // Stays -1 if the lookup or status call throws CJException, which is treated as no
                // response.
                int status = -1;  // -1 indicates that the communication failed
                try {
                    CoreHWDevice deviceNode = DeviceAndObjectCache.findDeviceNode(session, deviceId);

                    // Gateways flagged by NetworkStatus are skipped entirely, with no poll and no
                    // change to registerFailure.
                    if (new NetworkStatus().isDeviceAffected(deviceNode)) {
                        continue;
                    }

                    Service clientService = myConnection.getClientService();
                    TuningParameter tp = myConnection.getTuningParameter(TuningParameter.DOSYNC);
                    if (trace.verbose) {
                        trace.info("Polling peer caching gateway: " + deviceNode.getPath() + ", at " + new Date());
                    }

                    status = ServiceUtility.checkSystemStatus(clientService, deviceId, deviceId, tp);
                    if (trace.verbose) {
                        trace.info("Response from device: " + status + ", at " + new Date());
                    }


                } catch (CJException e) {
                    if (trace.general) {
                        trace.error("Exception when checking system status (" + new Date() + "): ", e);
                    }
                }

                // if we register the failure and we get the same thing again, we're taking no action because we know about the fault ( regardless of if we alarmed when it occurred)
                if (status == 3 || status == 64) {
                    // do nothing in this case
                } else {
                    // An event is queued only when the recorded state disagrees with the new one.
                    // Example: a gateway in registerFailure now reports 0, giving true == true, so
                    // a recovery event is queued and the gateway removed. A gateway not listed
                    // that reports -1 gives false == false, so a failure event is queued and the
                    // gateway added. Repeated failures therefore raise one event.
                    boolean operational = (status == 0 || status == 1);
                    if (registerFailure.contains(deviceId) == operational) {
                        CoreEventRecord record = createModuleDeadEvent(deviceId, status);
                        BACnetEventConsumer.putEventOnQueue(record);

                        if (operational) {
                            registerFailure.remove(deviceId);
                        } else {
                            registerFailure.add(deviceId);
                        }
                    }
                }
            }
        } catch (CoreDatabaseException e) {
            // A CoreDatabaseException that reaches here ends the pass early. Returning true keeps
            // the polling scheduled.
            CJProduct.logFault("Unexpected Exception: ", e);
            return true;
        } finally {
            if (session != null) {
                session.close();
            }
        }

        return true;
    }

    /**
     * An operational status (0 or 1) builds a state 2 to 0 event; any other status builds 0 to 2.
     * The failure text uses the instance part of the device id and says "did not respond" only for
     * -1. Example: "did not respond" for -1, or the decoded status for 2.
     */
    private CoreEventRecord createModuleDeadEvent(String deviceId, int status) {
        CoreEventRecord record = new CoreEventRecord();

        Date currentTime = new Date();
        record.setGenerationTime(currentTime);
        record.setEventType(1);
        record.setReturnExpected(true);
        record.setCritical(true);

        if (status == 0 || status == 1) {
            record.setFromState(2);
            record.setToState(0);
            record.setMessageText("Peer cache module " + deviceId + " reported a status of " + BACnet.deviceStatusIntToString(status));
        } else {
            record.setFromState(0);
            record.setToState(2);
            if (status == -1) {
                record.setMessageText(BACnet.getObjidInstance(BACnet.stringToInt(deviceId)) + ". Peer cache did not respond. ");
            } else {
                record.setMessageText(BACnet.getObjidInstance(BACnet.stringToInt(deviceId)) + ". Peer cache reported a status of " + BACnet.deviceStatusIntToString(status));
            }
        }
        record.setRecordType(0);
        record.setDevice(BACnet.stringToInt(deviceId));
        // The object is always the fixed identifier parsed from "5:4001000", whichever gateway is
        // reported.
        record.setObject(BACnet.stringToInt("5:4001000"));
        record.setEventValues(null);
        return record;
    }
}
