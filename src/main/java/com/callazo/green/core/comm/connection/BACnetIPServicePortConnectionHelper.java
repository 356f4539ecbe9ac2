/*
 * Tracks IP address assignment for a BACnet/IP service-port connection and reacts to the
 * connection events it receives. connectionEvent stores the event type and info under
 * servicePortIPAddressAssignmentLock, raises the received flag and forwards the event to
 * registered listeners. Two consumers read that flag. During startup,
 * waitForInitialIPAddressAssignment polls it and copies a good address and subnet mask onto the
 * connection. Afterwards, the ConnEventChecker thread stops or restarts the connection on matching
 * events, and otherwise reads a device property to confirm that BACnet traffic still flows.
 * Whichever consumer sees the flag first clears it, so each raised flag is handled by one of them.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.download.impl.NetworkStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BACnetIPServicePortConnectionHelper implements BACnetIPServicePortConnectionListener {
    private static final CJTrace trace = new CJTrace(BACnetIPServicePortConnectionHelper.class);

    /**
     * Guards the pairing of connEventType with the received flag. connectionEvent writes both
     * under it, and the checker reads the type and clears the flag under it, so the two steps
     * cannot interleave with a new event's writes.
     */
    private final Object servicePortIPAddressAssignmentLock = new Object();

    /**
     * Set by stopConnEventChecker and cleared by startConnEventChecker. The checker thread reads
     * it on each loop pass and interrupts itself when it is true.
     */
    private boolean connEventInterrupted;

    private boolean isConnEventInterrupted() {
        return connEventInterrupted;
    }

    private void setConnEventInterrupted(boolean connEventInterrupted) {
        this.connEventInterrupted = connEventInterrupted;
    }

    /**
     * Raised by connectionEvent and cleared by whichever consumer handles the event. It is an
     * AtomicBoolean because the thread firing events, the thread waiting for the first address and
     * the checker thread all read or write it.
     */
    private AtomicBoolean receivedServicePortIPAddressAssignment = new AtomicBoolean();

    private BACnetIPServicePortConnection conn;

    private boolean isReceivedNewServicePortIPAddressAssignment() {
        return receivedServicePortIPAddressAssignment.get();
    }

    private void setReceivedNewServicePortIPAddressAssignment(boolean receivedServicePortIPAddressAssignment) {
        this.receivedServicePortIPAddressAssignment.set(receivedServicePortIPAddressAssignment);
    }

    public BACnetIPServicePortConnection getConn() {
        return conn;
    }

    /**
     * Raw list of BACnetIPServicePortConnectionListener objects. The list itself is the monitor
     * for register, unregister and the copy taken in notifyListeners.
     */
    private ArrayList listenerList = new ArrayList();

    /**
     * Assigned only in waitForInitialIPAddressAssignment, so temporarilyStopConnection depends on
     * that method having run first.
     */
    private BACnetIPServicePortConnectionWatcher connWatcher;

    /**
     * Null while no checker thread is recorded. startConnEventChecker creates one only when this
     * is null, so repeated starts do not create extra threads.
     */
    private BACnetIPServicePortConnectionHelper.ConnEventChecker connEventChecker;

    /**
     * Holds only the latest event's type. If a second event arrives before the first is consumed,
     * the first type is overwritten and never acted on.
     */
    private int connEventType;

    private int getConnEventType() {
        return connEventType;
    }

    private void setConnEventType(int connEventType) {
        this.connEventType = connEventType;
    }

    private BACnetIPServicePortConnectionInfo connInfo;

    public BACnetIPServicePortConnectionInfo getConnInfo() {
        return connInfo;
    }

    public void setConnInfo(BACnetIPServicePortConnectionInfo connInfo) {
        this.connInfo = connInfo;
    }

    /**
     * Created when the checker thread starts running; until then isNetworkBusy reports false.
     */
    private NetworkStatus networkStatus;

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    protected void setNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    /**
     * Read once when the class loads from a product property, with 5 passed as the fallback. It
     * serves both as the seconds allowed for the first address and as the checker thread's sleep
     * between passes.
     */
    static int IP_ADDR_RESPONSE_TIMEOUT =  CJProduct.getIntProperty("connection.bacnetipserviceport.ipaddrresponsetimeout", 5);

    /**
     * The device id the checker builds when the routing info's device instance is -1; such a
     * device is not probed.
     */
    private static final String SERVICE_PORT_UNCONFIGURED_DEVICE_INSTANCE = "8:-1";

    BACnetIPServicePortConnectionHelper(BACnetIPServicePortConnection conn) {
        if (trace.general) {
            trace.info("Created BACnetIPServicePortConnection object :" + this);
        }
        this.conn = conn;
    }

    /**
     * Clears the watcher's previous info, then polls until an event is consumed or the timer
     * expires. A ConnectionException raised while processing an error event is swallowed, so the
     * final null checks decide the outcome. Example: the timeout is 5 and no event arrives on a
     * first start. The loop breaks after 5 seconds, the info has no address, the state becomes
     * CONNECTION_FAILED and error 4027 is thrown.
     */
    void waitForInitialIPAddressAssignment() throws ConnectionException {
        if (trace.verbose) {
            trace.info("At the beginning of the waitForInitialIPAddressAssignment method");
        }

        connWatcher = conn.getConnWatcher();
        connWatcher.setPreviousConnInfo(new BACnetIPServicePortConnectionInfo());

        try { // wait for the response
            CJTimer timer = new CJTimer(IP_ADDR_RESPONSE_TIMEOUT, TimeUnit.SECONDS);
            // Each pass checks the timer first. The loop ends only on expiry or once
            // checkForIPAddressAssignmentUpdates reports a consumed event.
            do {
                if (timer.expired()) {
                    // still didn't find an assigned address.  Will throw an exception below.
                    break;
                }
                if (trace.verbose) {
                    trace.info("In waitForInitialIPAddressAssignment run - received boolean =" + isReceivedNewServicePortIPAddressAssignment());
                }
            } while (!checkForIPAddressAssignmentUpdates());
            if (trace.verbose) {
                trace.info("In WaitForInitialIPAddressAssignment - initial IP address was found - breaking");
            }
        } catch (ConnectionException e) {
            // likely the user is not plugged in; continue below so that a missing address is reported
            if (trace.verbose) {
                trace.info("In waitForInitialIPAddressAssignment method - caught a connection exception - user was likely not plugged in");
            }
        }

        // did not receive a valid address to use - need to log an error message and throw a ConnectionException
        if (trace.verbose) {
            trace.info("In waitForInitialIPAddressAssignment method - conninfo ip addr = " + (getConnInfo() == null ? null : getConnInfo().getAssignedAddress()));
        }
        // getConnInfo() is null here when no event arrived; an error event that carried no address
        // also ends up in this branch.
        if (getConnInfo() == null || getConnInfo().getAssignedAddress() == null) {
            if (trace.verbose) {
                trace.info("In waitForInitialIPAddressAssignment... Did not find a valid ip.");
            }
            conn.setState(Connection.CONNECTION_FAILED);
            throw new ConnectionException(4027, "Did not receive valid Service Port IP address from router.  Ensure cables are properly connected.");
        }

        if (trace.verbose) {
            trace.info("At the end of the waitForInitialIPAddressAssignment method");
        }
    }

    /**
     * Returns true only after consuming an event: it processes the stored info, then clears the
     * flag. If processing throws, the flag stays raised, because the clear comes after the call,
     * and the exception goes to the caller.
     */
    private boolean checkForIPAddressAssignmentUpdates() throws ConnectionException {
        boolean receivedUpdate = false;
        if (trace.verbose) {
            trace.info("in checkForIPAddressAssignmentUpdates - received boolean = " + isReceivedNewServicePortIPAddressAssignment());
        }
        if (isReceivedNewServicePortIPAddressAssignment()) {
            if (trace.verbose) {
                trace.info("in the received");
            }
            processAssignedConnectionDeviceInfo();
            setReceivedNewServicePortIPAddressAssignment(false);
            if (trace.verbose) {
                trace.info("At end of checkForIPAddressAssignmentUpdates");
            }
            receivedUpdate = true;
        }
        return receivedUpdate;
    }

    /**
     * This method will listen to connection events and record them for processing.
     *
     * @param type     connection event that fired (could be an exception event or an IP address assignment event)
     * @param argument the connection info instance
     */
    @Override
    public void connectionEvent(int type, Object argument) {
        // Type, info and flag are set together before waiters are woken. Listeners are notified
        // while the lock is still held, so every listener callback runs under it.
        synchronized (servicePortIPAddressAssignmentLock) {
            if (trace.verbose) {
                trace.info("in synch part of ConnectionEvent - type = " + type);
            }
            setConnEventType(type);
            // If the argument is not a BACnetIPServicePortConnectionInfo, the cast throws
            // ClassCastException. By then the type is already stored, but the flag is not raised.
            setConnInfo((BACnetIPServicePortConnectionInfo) argument);
            setReceivedNewServicePortIPAddressAssignment(true);
            servicePortIPAddressAssignmentLock.notifyAll();
            notifyListeners(type, argument);
        }
    }

    /**
     * Process the information returned from the connection watcher.
     *
     * @throws ConnectionException If invalid info is received from connection device
     */
    private void processAssignedConnectionDeviceInfo() throws ConnectionException {
        if (trace.verbose) {
            trace.info("In the processAssignedConnectionDeviceInfo method");
        }
        BACnetIPServicePortConnectionInfo connInfo = getConnInfo();
        if (trace.verbose) {
            trace.info("in processAssignedConnectionDeviceInfo - conninfo addr =  " + connInfo.getAssignedAddress());
        }
        // Error number 0 copies the subnet mask and address onto the connection. 4027 becomes the
        // cable-check exception. Any other nonzero number, negatives included, becomes a generic
        // exception carrying that number.
        int errorNumber = connInfo.getErrorNumber();

        if (errorNumber == 0) {
            conn.setSubnetMask(connInfo.getSubnetMask());
            conn.setMyAddress(connInfo.getAssignedAddress());
            if (trace.verbose) {
                trace.info(" processAssignedConnectionDeviceInfo - no error number was received");
            }
            return;
        }

        if (errorNumber == 4027) {
            if (trace.verbose) {
                trace.info(" processAssignedConnectionDeviceInfo - throwing an error");
            }
            throw new ConnectionException(errorNumber, "Did not receive valid Service Port IP address from router.  Ensure cables are properly connected.");
        }

        // we received an error, but not the error we normally expect
        throw new ConnectionException(errorNumber,  "Received error trying to processed assigned IP address/subnet mask from connection device");
    }

    /**
     * Restart the connection.
     */
    void reStartConnection() {
        if (trace.verbose) {
            trace.info("In the reStartConnection method");
        }

        try {
            // Only a positive error number aborts. Example: info carrying 4027 throws here, the
            // catch below calls handleException, and the connection is stopped with stop(0)
            // instead of being started again.
            if (connInfo.getErrorNumber() > 0) {  // checked before the connection info is replaced by the restart
                throw new ConnectionInitializationException(connInfo.getErrorNumber(), "");
            }

            // Blanking the info and clearing the flag keeps an event from before the restart from
            // being acted on later. The state is set to NOT_CONNECTED before subsequentStart runs.
            setConnInfo(new BACnetIPServicePortConnectionInfo());
            setReceivedNewServicePortIPAddressAssignment(false);
            conn.setState(Connection.NOT_CONNECTED);
            conn.subsequentStart();
        } catch (ConnectionInitializationException ex) {
            if (trace.verbose) {
                trace.error("Connection initialization error " + ex.getErrorNumber() + ": " + ex.getMessage());
            }
            handleException(ex);
        } catch (Exception e) {
            handleException(e);
        } finally {
            if (trace.verbose) {
                trace.info("In Conn Helper - startConnection - end ");
            }
        }
    }

    /**
     * The failure path for a restart. It logs when tracing is on, always prints a warning to
     * standard output, then stops the connection with stop(0).
     */
    private void handleException(Exception e) {
        String msg = "BACnet/IP Service Port Connection failed to start. Stopping connection. " + e.getMessage();
        if (trace.on) trace.error(msg, e);
        System.out.println("WARNING: " + msg);
        conn.stop(0);
    }


    /**
     * Temporarily stop the connection, but do not completely get rid of objects.
     */
    void temporarilyStopConnection() {
        if (trace.verbose) {
            trace.info("In the temporarilyStopConnection method");
        }
        // Stops through subsequentStop, then blanks both this helper's info and the watcher's
        // previous info, so both hold empty values for a later restart.
        conn.subsequentStop(0);
        setConnInfo(new BACnetIPServicePortConnectionInfo());
        connWatcher.setPreviousConnInfo(new BACnetIPServicePortConnectionInfo());
        if (trace.verbose) {
            trace.info("In Conn helper stopConnection - end ");
        }
    }

    protected void startConnEventChecker() {
        // The stop flag is cleared before the null check, so a new thread's loop is not ended by a
        // stale stop request.
        setConnEventInterrupted(false);
        if (connEventChecker == null) {
            if (trace.detail) {
                trace.info("Starting ConnEventChecker thread..");
            }
            connEventChecker = this.new ConnEventChecker();
            connEventChecker.getThread().start();
        }
    }

    protected void stopConnEventChecker() {
        if (trace.verbose) {
            trace.info("Stopping the connEventChecker thread.");
        }
        // The flag gives the loop a second way to see the stop request, besides the thread's
        // interrupt status. The reference is dropped so the next start builds a new thread.
        setConnEventInterrupted(true);
        if (connEventChecker != null) {
            connEventChecker.getThread().interrupt();
            connEventChecker = null;
        }
    }

    boolean isNetworkBusy() {
        // Reports false until the checker thread has created networkStatus.
        return networkStatus == null ? false : networkStatus.isAnythingBusy();
    }

    /**
     * This class will have a separate thread and will process the connection events fired from the watcher
     */
    private class ConnEventChecker implements Runnable {
        /**
         * Built together with the checker but not started; startConnEventChecker starts it.
         */
        private Thread thread = new Thread(this);

        ConnEventChecker() {
        }

        Thread getThread() {
            return thread;
        }

        /**
         * Run a separate connection Event checker thread since we don't want to process successive events within the
         * watcher thread.
         */
        @Override
        public void run() {
            if (trace.verbose) trace.info("In the ConnEventChecker run method for thread: " + thread.getId());

            // Each run gets a new NetworkStatus, which replaces any left from an earlier checker
            // thread.
            setNetworkStatus(new NetworkStatus());

            try {
                while (!thread.isInterrupted()) {
                    if (trace.verbose) {
                        trace.info("In ConnEventChecker while loop for thread: " + thread.getId());
                    }
                    // When the stop flag is seen, the thread interrupts itself. This pass still
                    // processes events, and the sleep that follows throws InterruptedException at
                    // once, which ends the loop.
                    if (isConnEventInterrupted()) {
                        thread.interrupt();
                    }
                    processAnyReceivedConnectionEvents();
                    // Example: with the timeout at 5, events and the health check are looked at
                    // about every 5 seconds. An interrupt during the sleep ends the thread.
                    TimeUnit.SECONDS.sleep(IP_ADDR_RESPONSE_TIMEOUT); // so that I don't spin in a while(true) loop with nothing ever happening
                }
            }
            catch (InterruptedException e) {
                // do nothing - just leave the run method - this thread was killed
                if (trace.verbose) {
                    trace.info("connEventChecker was interrupted" + thread.getId());
                }
            }
            if (trace.verbose) {
                trace.info("At the end of the connEventChecker run method");
            }
        }  // run method

        private void processAnyReceivedConnectionEvents() throws InterruptedException{
            if (trace.verbose) {
                trace.info("In ConnEventChecker processAnyReceivedConnectionEvents.");
            }
            // The flag is checked outside the lock. The type is read and the flag cleared together
            // inside it, so the pair matches what connectionEvent wrote.
            if (isReceivedNewServicePortIPAddressAssignment()) {
                int eventType;
                synchronized (servicePortIPAddressAssignmentLock) {
                    eventType = getConnEventType();
                    setReceivedNewServicePortIPAddressAssignment(false);
                }
                switch (eventType) {
                    case IP_ADDRESS_ASSIGNED:
                        if (trace.verbose) {
                            trace.info("In ConnEventChecker- in the first type - ip address  - thread id=" + thread.getId());
                        }
                        // nothing to do; the connection info has already been stored
                        break;
                    case STOP_CONNECTION:
                        if (trace.verbose) {
                            trace.info("In ConnEventChecker - in the 2nd type - stop- thread id=" + thread.getId());
                        }
                        temporarilyStopConnection();
                        break;
                    case RESTART_CONNECTION:
                        if (trace.verbose) {
                            trace.info("In ConnEventChecker - in the 3rd type - restart - thread id=" + thread.getId());
                        }
                        reStartConnection();
                        break;
                    // Unknown types are consumed and ignored.
                    default:
                }
            }
            // periodically verify BACnet communications while connected and the network is not busy
            else if (conn.getState() == Connection.CONNECTED && !isNetworkBusy()) {
                try {
                    // The id is "8:" followed by the routing info's device instance. Example:
                    // instance 1234 gives "8:1234", while instance -1 matches the unconfigured id
                    // and is skipped.
                    String devId = "8:" + conn.getRoutingInfo().getDeviceInstance();

                    if (devId.equals(SERVICE_PORT_UNCONFIGURED_DEVICE_INSTANCE)) {
                        if (trace.verbose) {
                            trace.info("In ConnEventChecker - found unconfigured device - skipping the verification that BACnet service is still active -devId= " + devId + " ,thread id=" + thread.getId());
                        }
                    }
                    else {
                        if (trace.verbose) {
                            trace.info("In ConnEventChecker - attempting to verify that BACnet service is still active -devId= " + devId + " ,thread id=" + thread.getId());
                        }
                        // Only whether the read succeeds matters. The status string is just
                        // logged, and a CJException from building the id or from the read sends
                        // control to the catch, which stops the connection temporarily.
                        String systemStatus = RPUtility.readPropertyAsString(conn, devId, devId, BACnet.PROPID_SYSTEM_STATUS, -1);
                        if (trace.verbose) {
                            trace.info("In ConnEventChecker - systemStatus =" + systemStatus + ". Successfully read from devId = " + devId + " ,thread id=" + thread.getId());
                        }
                    }
                } catch (CJException e) {
                    if (trace.verbose) {
                        trace.info("In ConnEventChecker - stopping connection due to lack of BACnet communications - thread id=" + thread.getId());
                    }
                    temporarilyStopConnection();
                }
            }
        }
    } // connEventChecker

    /**
     * Null listeners and ones already present, matched by equals through contains, are ignored, so
     * each listener is held once.
     */
    public void registerServicePortConnectionListener(BACnetIPServicePortConnectionListener listener) {
        if (listener == null)
            return;
        synchronized (listenerList) {
            if (!listenerList.contains(listener))
                listenerList.add(listener);
        }
    }

    /**
     * Ignores null and removes at most one occurrence, which is all that register allows.
     */
    public void unregisterStackListener(BACnetIPServicePortConnectionListener listener) {
        if (listener == null)
            return;
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    /**
     * Copies the list under its lock and calls the listeners outside it, so a callback may
     * register or unregister without disturbing this loop. Listeners are called in registration
     * order; one that throws stops delivery to those after it.
     */
    public void notifyListeners(int type, Object args) {
        List theCopy;
        synchronized (listenerList) {
            theCopy = new ArrayList(listenerList);
        }
        int size = theCopy.size();
        for (int i = 0; i < size; i++) {
            BACnetIPServicePortConnectionListener listener = (BACnetIPServicePortConnectionListener) theCopy.get(i);
            listener.connectionEvent(type, args);
        }
    }
}
