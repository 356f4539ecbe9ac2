package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base class for all TSM_Worker instances.  TSM workers are responsible for
 * both client and server applications.
 * This TSM_Worker derives its actions from the BACnet Application Specification
 * Section 5.4 State Machines
 *
 * Workers start up executing the "call" method in a thread.
 * The "call" method has access to the thread-safe blocking queue.
 * The blocking queue allows the worker to function as a state machine
 * and wait for data to be delivered from the software protocol layers.
 *
 * Derived classes must define process methods that implement all of the
 * TSM State Machine requirements.  The call method access the state machine
 * via a runStateMachine method.
 *
 */
public abstract class TSM_Worker implements StackListenerEx, Callable<BACnetPacket> {

    private static final CJTrace trace = new CJTrace(TSM_Worker.class);

    /**
     * Volatile because closeThread and cancel may clear it from another thread while call() polls
     * it.
     */
    private volatile boolean bAlive = true;

    private static int workerID = 0;
    private int myId = 0;

    public enum WorkerStates {
        IDLE, SEGMENTED_REQUEST, AWAIT_CONFIRMATION, SEGMENTED_CONF, AWAIT_RESPONSE, SEGMENTED_RESPONSE,
        SEGMENTED_REQUEST_RETRY, WAIT_FOR_IDLE
    }

    ;

    protected CJObservableValueImpl<WorkerStates> obs_state = new CJObservableValueImpl<WorkerStates>(WorkerStates.IDLE);

    // BACnet Stack Interfaces
    protected BACnetProtocol protocol = null;
    protected BACnetDevice myDevice = null;
    protected BACnetTSMLayer myTSMLayer = null;
    protected BACnetNetLayer myNetLayer = null;

    // Input from the LLC layer
    protected BlockingQueue<Packet> inputResponse = new LinkedBlockingQueue<Packet>();

    // current Request and Response packets
    protected BACnetPacket currentRequest = null;
    protected BACnetPacket.PacketKey currentKey = null;
    protected BACnetPacket currentResponse = null;
    private CommException currentError = null;
    protected BACnetPacket savedFinalSegmentAck = null;

    // Window Size default
    private static byte DEFAULT_WINDOW_SIZE = (byte) CommEnvironment.getIntProperty("bacnet.windowsize", 20);
    // Allow seting a different windowsize for server than client.
    private static byte myServerWindowSize = -1;

    public static void setDefaultWindowSize(int size) {
        DEFAULT_WINDOW_SIZE = (byte) size;
    }

    public static void setServerDefaultWindowSize(int size) {
        myServerWindowSize = (byte) size;
    }

    // Segment Drop Tests
    protected dropSegmentTest myServerDropSegmentTest = null;
    protected dropSegmentTest myClientDropSegmentTest = null;

    protected dropSegmentTest myClientDropSendSegmentTest = null;
    protected dropSegmentTest myServerDropSendSegmentTest = null;

    protected dropSegmentTest myClientDropSegAckTest = null;
    protected dropSegmentTest myServerDropSegAckTest = null;

    protected dropSegmentTest myClientDropComplexAckReceivedTest = null;
    protected dropSegmentTest myServerDropComplexAckReceivedTest = null;

    protected static boolean firstTime = true;

    // static values for setting up segment drop tests
    protected static int myServerDropSegmentTest_s = -1;
    protected static int myClientDropSegmentTest_s = -1;

    protected static int myServerDropSendSegmentTest_s = -1;
    protected static int myClientDropSendSegmentTest_s = -1;

    protected static int myServerDropSegAckTest_s = -1;
    protected static int myClientDropSegAckTest_s = -1;

    protected static int myServerInvalidApduTest_s = -1;
    protected static int myClientInvalidApduTest_s = -1;

    protected static int myClientDropComplexAckReceived_s = -1;
    protected static int myServerDropComplexAckSent_s = -1;

    /**
     * Allow Repeat
     */
    public static void resetFirstTime() {
        firstTime = true;
    }

    public static void setDropComplexAck(int whichOne, boolean client) {
        if (client) {
            myClientDropComplexAckReceived_s = whichOne;
        } else {
            myServerDropComplexAckSent_s = whichOne;
        }
    }

    public static void sendInvalidAPDUTest(int segment, boolean client) {
        if (client) {
            myClientInvalidApduTest_s = segment;
        } else {
            myServerInvalidApduTest_s = segment;
        }
    }

    /**
     * Used by tests for segment drop simulation
     * This is a static setup method for segment dropping.
     * The segment is used to simulate a lost packet.  Setting this property causes the
     * receiving system to ignore this specific segment.
     *
     * @param segment The segment # to drop
     * @param client  Server or Client
     */
    public static void setDropSegmentTest(int segment, boolean client) {
        if (client) {
            myClientDropSegmentTest_s = segment;
        } else {
            myServerDropSegmentTest_s = segment;
        }
    }

    /**
     * Used by tests for send segment drop simulation
     * This is a static setup method for segment dropping.
     * The segment is used to simulate a lost packet.  Setting this property causes the
     * receiving system to ignore this specific segment.
     *
     * @param segment The segment # to drop
     * @param client  Server or Client
     */
    public static void setDropSendSegmentTest(int segment, boolean client) {
        if (client) {
            myClientDropSendSegmentTest_s = segment;
        } else {
            myServerDropSendSegmentTest_s = segment;
        }
    }

    /**
     * Used by tests for segment-ack drop simulation
     * This is a static setup method for segment dropping.
     * The segment is used to simulate a lost packet.  Setting this property causes the
     * receiving system to ignore this specific segment.
     *
     * @param segment The segment # to drop
     * @param client  Server or Client
     */
    public static void setDropSegAckTest(int segment, boolean client) {
        if (client) {
            myClientDropSegAckTest_s = segment;
        } else {
            myServerDropSegAckTest_s = segment;
        }
    }

    /**
     * Drop segment logic
     * This class is used to determine whether to drop a segment.  The
     * way the class works is that the static segment settings are
     * loaded into a new object if they have been set by the tests.
     * <p/>
     * The tests set these static references external of running the
     * tests.   During the call to the transfer of a packet this
     * class will determine if a segment needs to drop.
     */
    protected class dropSegmentTest {
        boolean segmentDropped = false;
        int segmentNumberToDrop = 5;

        public dropSegmentTest(int segment) {
            segmentNumberToDrop = segment;
        }

        /**
         * @param lastSegment the segment number being considered
         * @return true if this segment is the one to drop and none has been dropped yet
         */
        public boolean timeToDrop(int lastSegment) {
            // Drop only one segment during the complexAck Transfer
            // only drop the segment for the first time that it is received.
            if (segmentDropped) {
                return false;
            }

            // Each drop test fires once: after drop() is called, timeToDrop always returns false.
            if (lastSegment == segmentNumberToDrop) {
                System.out.println("Segment " + segmentNumberToDrop + " is being dropped for testing purposes.");
                TSM_Worker.firstTime = false;
                return true;
            }
            return false;
        }

        public void drop() {
            segmentDropped = true;
        }
    }

    /**
     * Utility method for sending segment transfers.
     *
     * @param me         TSM Worker for Server or Client
     * @param segmentNum The segment that we are considering dropping.
     * @return True if we should drop the segment.  This could be initiated by either the client or the server.
     */
    public static boolean shouldDropThisSegment(TSM_Worker me, int segmentNum) {
        if (me.isClient()) {
            if (me.myClientDropSendSegmentTest != null) {
                if (me.myClientDropSendSegmentTest.timeToDrop(segmentNum)) {
                    return true;
                }
            }
        } else {
            if (me.myServerDropSendSegmentTest != null) {
                if (me.myServerDropSendSegmentTest.timeToDrop(segmentNum)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Utility method for sending segment ack transfers
     *
     * @param me         TSM Worker for Server or Client
     * @param segmentNum The segment that we are considering dropping.
     * @return True if we should drop the segment.  This could be initiated by either the client or the server.
     */
    public static boolean shouldDropThisSegmentAck(TSM_Worker me, int segmentNum) {
        if (me.isClient()) {
            if (me.myClientDropSegAckTest != null) {
                if (me.myClientDropSegAckTest.timeToDrop(segmentNum)) {
                    // A segment-ACK drop marks itself used right away; a send-segment drop is
                    // marked by dropSegment instead.
                    me.myClientDropSegAckTest.drop();
                    return true;
                }
            }
        } else {
            if (me.myServerDropSegAckTest != null) {
                if (me.myServerDropSegAckTest.timeToDrop(segmentNum)) {
                    me.myServerDropSegAckTest.drop();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Utility method for sending segment transfers.
     *
     * @param me TSM Worker for Server or Client
     */
    public static void dropSegment(TSM_Worker me) {
        if (me.isClient()) {
            if (me.myClientDropSendSegmentTest != null) {
                me.myClientDropSendSegmentTest.drop();
            }
        } else {
            if (me.myServerDropSendSegmentTest != null) {
                me.myServerDropSendSegmentTest.drop();
            }
        }
    }

    public static String DropSetupSummary() {
        return "Client Drop Segment " + myClientDropSegmentTest_s +
                "\nClient Drop Segment Send " + myClientDropSendSegmentTest_s +
                "\nClient Drop Segment Ack " + myClientDropSegAckTest_s +
                "\nClient Drop Complex Ack Recv " + myClientDropComplexAckReceived_s +
                "\nClient Invalid Apdu " + myClientInvalidApduTest_s +
                "\nServer Drop Segment " + myServerDropSegmentTest_s +
                "\nServer Drop Segment Send " + myServerDropSendSegmentTest_s +
                "\nServer Drop Segment Ack " + myServerDropSegAckTest_s +
                "\nServer Drop Complex Ack Recv " + myServerDropComplexAckSent_s +
                "\nServer Invalid Apdu " + myServerInvalidApduTest_s +
                "\n";
    }

    /**
     * Base constructor for TSM_Worker classes
     */
    protected TSM_Worker() {
    }

    ;

    /**
     * Base constructor for TSM_Worker classes
     * Basic service parameters set up in the base class
     *
     * @param protocol The BACnet Stack Protocol
     * @param pkt      The BACnet Packet that initiated the state machine
     */
    protected TSM_Worker(BACnetProtocol protocol, BACnetPacket pkt) {

        this.protocol = protocol;

        // Pre-set common interfaces
        myDevice = protocol.getDevice();
        myTSMLayer = protocol.getTSMLayer();
        myNetLayer = protocol.getNetLayer();
        // Register for messages to the NL layer from the LLC layer.
        myNetLayer.registerStackListener(this);

        myId = getNextID();
        // The leading space in " Server" gives server names one extra space.
        String tmp = isClient() ? "Client " : " Server";
        name = tmp + "Worker: " + myId;

        currentRequest = pkt;

        // set the Timeout Timer from the settings in the Device
        Tout = myDevice.getApduTimeout();
        // set the Segment Timeout Timer from the settings in the Device
        Tseg = myDevice.getApduSegmentTimeout();
        // Set the APDU Seg Timer per BACnet specification.
        Twait_for_seg = 4 * Tseg;
        // Set the timeout retries from settings in the Device
        Nretry = myDevice.getNumberOfApduRetries();

        if (trace.verbose) {
            trace.info("Worker Using: Apdu Timeout: " + Tout + " Apdu SegTimeout: " + Tseg + " Apdu Retries: " + Nretry);
        }
        // Initial state for each TSM is IDLE
        obs_state.setValue(WorkerStates.IDLE);


        // Drop tests are built only while firstTime is true; the first drop clears it, so later
        // workers get none until resetFirstTime is called.
        if (firstTime) {
            if (myServerDropSegmentTest_s != -1) {
                myServerDropSegmentTest = new dropSegmentTest(myServerDropSegmentTest_s);
            }
            if (myClientDropSegmentTest_s != -1) {
                myClientDropSegmentTest = new dropSegmentTest(myClientDropSegmentTest_s);
            }

            if (myServerDropSendSegmentTest_s != -1) {
                myServerDropSendSegmentTest = new dropSegmentTest(myServerDropSendSegmentTest_s);
            }
            if (myClientDropSendSegmentTest_s != -1) {
                myClientDropSendSegmentTest = new dropSegmentTest(myClientDropSendSegmentTest_s);
            }

            if (myServerDropSegAckTest_s != -1) {
                myServerDropSegAckTest = new dropSegmentTest(myServerDropSegAckTest_s);
            }
            if (myClientDropSegAckTest_s != -1) {
                myClientDropSegAckTest = new dropSegmentTest(myClientDropSegAckTest_s);
            }

            if (myClientDropComplexAckReceived_s != -1) {
                myClientDropComplexAckReceivedTest = new dropSegmentTest(myClientDropComplexAckReceived_s);
            }
            if (myServerDropComplexAckSent_s != -1) {
                myServerDropComplexAckReceivedTest = new dropSegmentTest(myServerDropComplexAckSent_s);
            }
        }

    }

    public String toString() {
        return "Worker: " + myId;
    }

    private String name = "";
    private static final int DEFAULT_TSEG = 5000;

    protected String getName() {
        return name;
    }

    ;

    /**
     * Is this Instance a client
     *
     * @return true for a client worker, false for a server worker
     */
    protected abstract boolean isClient();

    ;

    protected abstract void processIdle(BACnetPacket pkt) throws CommException;

    ;

    protected abstract void processSegmentedRequest(BACnetPacket pkt) throws CommException;

    ;

    protected abstract void processSegmentedConf(BACnetPacket pkt) throws CommException;

    ;

    protected abstract void processAwaitConfirmation(BACnetPacket pkt) throws CommException;

    ;

    protected abstract void processSegmentedResponse(BACnetPacket pkt) throws CommException;

    ;

    protected abstract void processAwaitResponse(BACnetPacket pkt) throws CommException;

    ;

    protected void processWaitForIdle(BACnetPacket pkt) throws CommException {
    }

    ;

    protected void processSegmentedRequestRetry(BACnetPacket pkt) throws CommException {
    }

    ;

    public void closeThread() {
        if (trace.detail) trace.info("closeThread: " + getName());
        bAlive = false;
        myNetLayer.unregisterStackListener(this);
    }

    public int getSize() {
        int size = 0;
        if (currentRequest != null) {
            size += currentRequest.getPacketSize();
        }
        if (currentResponse != null) {
            size += currentResponse.getPacketSize();
        }
        return size;
    }

    protected void returnToIDLEState() {
        if (trace.detail) {
            trace.info("returnToIDLEState: " + getName());
        }

        obs_state.setValue(WorkerStates.IDLE);
        closeThread();
    }

    protected void returnToWaitForIdleState() {
        if (trace.detail) {
            trace.info("returnToWaitForIdleState: " + getName());
        }

        obs_state.setValue(WorkerStates.WAIT_FOR_IDLE);
        closeThread();
    }

    /**
     * Synchronized on the instance, yet workerID is static, so two workers can still take an ID at
     * the same moment; IDs run from 1 to 5000 and then start again from 0.
     */
    protected synchronized int getNextID() {
        workerID++;
        if (workerID > 5000) {
            workerID = 0;
        }
        if (workerID < 0) {
            workerID = 0;
        }
        return workerID;
    }

    /**
     * Manages the periodic (100ms) call and the incoming packets into a state machine.
     * BACnet State Machine processing lives in this method
     * Each state requires pre-defined logic.
     *
     * @param p the received packet, or null if none arrived within the poll period
     * @throws CommException
     */
    private void runStateMachine(BACnetPacket p) throws CommException {

        if (trace.detail) {
            trace.info(getName() + " runStateMachine: " + obs_state.getValue() +
                    (p == null ? " no pkt" : " pkt id: " + p.getInvokeID()));
        }

        // An error reported by the stack is raised only on a poll that brought no packet, so a
        // queued packet is always processed before the error ends the worker.
        if (p == null && currentError != null) {
            throw currentError;
        }

        switch (obs_state.getValue()) {

            case IDLE:
                if (trace.verbose) trace.info("IDLE " + getName());
                processIdle(p);
                break;

            case SEGMENTED_REQUEST:
                processSegmentedRequest(p);
                break;

            case AWAIT_CONFIRMATION:
                // client - wait on confirmation
                processAwaitConfirmation(p);
                break;
            case SEGMENTED_CONF:
                processSegmentedConf(p);
                break;

            case AWAIT_RESPONSE:
                processAwaitResponse(p);
                break;

            case SEGMENTED_RESPONSE:
                processSegmentedResponse(p);
                break;

            case SEGMENTED_REQUEST_RETRY: {
                processSegmentedRequestRetry(p);
                break;
            }

            case WAIT_FOR_IDLE: {
                if (trace.verbose) trace.info("WAIT_FOR_IDLE " + getName());
                processWaitForIdle(p);
                break;
            }

            default:
                throw new CommException(getName() + " Invalid worker state: " + obs_state.getValue(), 0);

        }

    }

    /**
     * The call method starts java thread execution and serves as the BACnet state machine processor
     * This method is responsible for processing state machine responses from the Lower Layers.
     * It runs until there is an error or the service is completed.
     *
     * @return the response packet, or null
     * @throws Exception
     */
    public BACnetPacket call() throws Exception {
        if (trace.detail) {
            trace.info(getName() + " Worker called " + Thread.currentThread().getName());
        }

        // Server TSM Workers do not pass back a return packet to the NET layer
        // Unregistering from the NET layer is another appropriate pattern for servers.
        try {
            while (bAlive) {
                try {
                    // The 100 ms poll returns null when the queue is empty, which drives the state
                    // handlers on timer ticks even without input.
                    BACnetPacket p = (BACnetPacket) inputResponse.poll(100, TimeUnit.MILLISECONDS);
                    runStateMachine(p);
                } catch (Exception e) {
                    trace.error("Worker closed due to exception: " + e.getMessage(), e);
                    // Rethrowing ends the loop; the finally block still removes the worker from
                    // the TSM layer.
                    throw e;
                }
            }

            // Clean up any remaining packets
            if (!inputResponse.isEmpty()) {
                String tmp = isClient() ? "Client" : "Server";
                trace.error(getName() + " Throwing away responses in our " + tmp + " input Queue. ");
                BACnetPacket p2 = null;
                while (!inputResponse.isEmpty()) {
                    p2 = (BACnetPacket) inputResponse.poll(0, TimeUnit.MILLISECONDS);
                    trace.error("packet=" + p2 + (!p2.isIncomingRequest() ? " sent [" + p2.getInvokeID() + "] PDU Type: " + p2.getPduType() : " Received: [" + p2.getReceivedInvokeID() + "] PDU Type: " + p2.receivedPduType));
                }
            }

            if (trace.detail) {
                trace.info(getName() + " Worker stopping " + Thread.currentThread().getName());
            }
        } finally {

            if (trace.detail) {
                trace.info("Unregistering: " + getName());
            }

            // This always runs, even after an exception, so a failed worker never stays registered
            // with the TSM layer.
            myTSMLayer.unregisterWorker(this);

            if (trace.detail) {
                trace.info("Worker is Unregistered: " + getName());
            }
        }

        // Server workers and returnToClient leave this null; only returnResponse sets a value.
        return currentResponse;
    }

    protected BACnetPacket restartTransaction(BACnetPacket response, ExecutorService exec) throws CommException {

        // A worker that is still running just takes the packet on its queue; a stopped one is
        // marked alive again and resubmitted.
        if (bAlive) {
            receiveResponse(response);
        } else {
            // restart the worker with the new response

            bAlive = true;

            if (trace.general) {
                trace.info("Restarting Worker: " + getName());
            }

            receiveResponse(response);
            exec.submit(this);
        }
        return null;
    }

    public boolean isWaitForIdleDone() {
        return getWorkerState() == WorkerStates.WAIT_FOR_IDLE && !isRunning();
    }

    ;

    public boolean isRunning() {
        return bAlive;
    }

    /**
     * Launch a new Worker thread and begin the state machine.
     * Derived classes call this method to start a BACnet message transaction for a client
     *
     * @param exec the executor that runs the worker
     * @return the response for a client, null for a server
     * @throws CommException
     */
    protected BACnetPacket startTransaction(ExecutorService exec) throws CommException {

        // replace the Downcall that would normally use the inputResponse queue.
        receiveResponse(currentRequest);

        // call is already instrumented inside this class so pass this
        Future<BACnetPacket> future = exec.submit(this);

        // get the result of the call Async return

        if (isClient()) {
            BACnetPacket response = null;
            try {

                // This is the brick wall for the client.
                response = future.get();

            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
                // Convert the Exception to a comm exception and rethrow
                if (e.getCause() instanceof CommException) {
                    // A CommException thrown inside the worker reaches the caller unchanged; any
                    // other failure is wrapped with code 4001.
                    throw (CommException) e.getCause();
                }

                // pass an checked exception along
                throw new CommException(4001, e.getMessage());

            }
            return response;
        }

        return null;
    }

    protected CommException getError() {
        // Reading the error clears it, so each reported error is handed out only once.
        CommException ex = currentError;
        currentError = null;
        return ex;
    }

    /* 
      Process DataLink Errors here

      Basically if this exception comes in as a link error, the LLC has already
      dropped tail.
     */
    protected void reportDataLinkError(String msg, Exception e) {
        currentError = new CommException(msg, 107);
    }

    /*
      Process Reject Message to Network return warning as Abort Exception
    */
    protected void reportRejectMessageToNetwork(BACnetRejectMessage rm) {
        currentError = new RejectMessageToNetworkException("Reject Message to network received: " + rm.binding, rm.reason);
    }

    /**
     * Confirmation from the lower layer that a packet has been received
     *
     * @param pkt the received packet
     */
    protected void receiveResponse(BACnetPacket pkt) {

        if (trace.detail) {
            trace.info(getName() + " receiveResponse");
        }
        // The queue is unbounded, so offer is not expected to fail; a failure is only traced and
        // the packet lost.
        if (!inputResponse.offer(pkt)) {
            trace.error("Packet could not be added to the inputResponse Q due to size restrictions." + inputResponse.size());
        }
    }

    /**
     * Local application layer has sent a response
     *
     * @param pkt the response packet
     */
    protected void sendResponse(BACnetPacket pkt, byte APCI_Type) {

        if (trace.detail) {
            trace.info(getName() + " sendResponse for " + pkt.receivedInvokeID);
        }

        // Used when constructing MPDU to tell if this is a response
        pkt.setPDUType(APCI_Type);
        // Invoke ID is used for routing the response to the correct controlling TSM
        pkt.setInvokeID(pkt.receivedInvokeID);
        //When the response pdu wnet down it did not have maxApdu.  We need to set it per TSM
        pkt.setMaxAPDU(calculateMaxAPDUAccepted(pkt));

        if (!inputResponse.offer(pkt)) {
            trace.error("Packet could not be added to the inputResponse Q due to size restrictions." + inputResponse.size());
        }
    }

    protected BACnetPacket.PacketKey getWorkerKey() {
        return currentKey;
    }

    /**
     * Force this worker to stop running.
     */
    protected void cancel() {
        // The flag stops the loop at its next check, which happens within one 100 ms poll;
        // notifyAll does not wake a thread blocked in poll.
        bAlive = false;
        synchronized (inputResponse) {
            inputResponse.notifyAll();
        }
    }

    protected WorkerStates getWorkerState() {
        return obs_state.getValue();
    }

    /**
     * Allows the user to determine whether this worker
     * has more segments needing to be sent.
     *
     * @param p the received packet
     * @return true if the received sequence number is before the final segment
     */
    protected boolean stillHaveSegmentsToSend(BACnetPacket p) {

        if (trace.detail) {
            trace.info(getName() + " stillHaveSegmentsToSend: ");
        }
        // The sequence number is held in a byte, so it is masked to 0..255 before the comparison;
        // without the mask, values above 127 would be negative and always count as earlier than
        // FinalSegment.
        int receivedSequenceNo = p.receivedSequenceNo & 0xFF;
        if (receivedSequenceNo < FinalSegment) {
            return true;
        } else {
            // If we have received a final segment we are done
            return false;
        }
    }

    /**
     * Used by Segmented requests
     * Calculate the actual window size
     *
     * @param proposedWindowSize the window size proposed by the peer
     * @return the window size to use
     */
    protected byte computeActualWindowSize(byte proposedWindowSize) {
        if (trace.detail) {
            trace.info(getName() + " computeActualWindowSize: ");
        }

        // Set it to the proposed window size first
        int actualCalculated = proposedWindowSize & 0xFF;

        if (actualCalculated > 0x7F) {
            trace.error("Window Size received is larger than 127.  This is an invalid window size.");
        }

        // A server with a configured server window size is capped by that value; every other
        // worker is capped by its own ProposedWindowSize.
        if (!isClient() && (myServerWindowSize != -1)) {
            //Always allow override using the server default window size
            if (actualCalculated > myServerWindowSize) {
                actualCalculated = myServerWindowSize;
            }
        } else {
            if (actualCalculated > ProposedWindowSize) {
                actualCalculated = ProposedWindowSize;
            }
        }
        if (trace.detail) {
            trace.info(getName() + " calculated window size=" + actualCalculated);
        }
        return (byte) actualCalculated;
    }

    /**
     * Used by Segmented requests
     * Calculate the actual window size.  This signature is called with the window size param coming from the datalink layer
     *
     * @param proposedWindowSize the window size proposed by the peer
     * @return the window size to use
     */
    protected byte computeActualWindowSize(byte proposedWindowSize, byte dlMaxWindowsSize) {
        if (trace.detail) {
            trace.info(getName() + " computeActualWindowSize: ");
        }

        // Set it to the proposed window size first
        int actualCalculated = proposedWindowSize & 0xFF;

        if (actualCalculated > 0x7F) {
            trace.error("Window Size received is larger than 127.  This is an invalid window size.");
        }

        // This variant caps the window by the limit from the data link layer instead of the local
        // proposal.
        if (actualCalculated > dlMaxWindowsSize) {
            actualCalculated = dlMaxWindowsSize;
        }

        if (trace.detail) {
            trace.info(getName() + " calculated window size=" + actualCalculated);
        }
        return (byte) actualCalculated;
    }

    protected void setWindowSizes() {
        if (trace.detail) {
            trace.info(getName() + " setWindowSizes: ");
        }

        //Always allow override using the server default window size
        if (!isClient() && (myServerWindowSize != -1)) {
            // Both branches set only the proposal; the actual window always starts at 1 until it
            // is negotiated.
            this.ProposedWindowSize = myServerWindowSize;
        } else {
            this.ProposedWindowSize = DEFAULT_WINDOW_SIZE; //Coded default window size.  Overrideable with param.
        }
        // setActualWindowSize also sets Ndup, so the two stay equal.
        setActualWindowSize(1);
    }

    /**
     * Compare the packet size against the available max APDU length
     * Returns true if the packet can be transmitted to the end destination(s)
     * Per BACnet Specification Spec 5.4.
     *
     * @param p the packet to check
     * @return true if the packet fits in the max APDU
     */
    protected boolean isAPDULengthTransmittable(BACnetPacket p) {
        int maxAPDU;

        if (p.isIncomingRequest()) {
            // initial original request back from the server.
            maxAPDU = translateMaxAPDU(p.getMaxAPDU());
            System.out.println("Is this ever called? isAPDULengthTransmittable on an incoming packet.");
        } else {
            maxAPDU = calculateMaxAPDUAccepted(p);
        }

        // 6-7 bytes per segment are extra for the APCI.
        // Pull something here so that we do not exceed the maxAPDU
        maxAPDU = maxAPDU - 6;


        if (trace.detail) {
            trace.info("isAPDULengthTransmittable: maxAPDU=" + maxAPDU + " PacketSize=" + p.getPacketSize());
        }

        return (maxAPDU >= p.getPacketSize());
    }

    protected boolean isSegmentationSupported(BACnetPacket p) {

        //Outgoing messages must comply with this.
        //Incoming messages / Tests my not set address bindings and instead will use p.getSegmentsCanBeTransmitted()

        boolean segSupported = p.getSegmentsCanBeTransmitted();

        // Still need to check the entire dest cycle
        BACnetAddressBinding binding = getPacketDestinationBinding(p);
        if (binding != null) {
            // valid binding; destination supports segmentation values 0 or 2
            boolean dest_support = (binding.getSegSupport() == 0 ||
                    binding.getSegSupport() == 2);
            if (trace.detail) {
                trace.info(getName() + " Destinations seg supported=" + dest_support);
            }
            segSupported = segSupported && dest_support;
        }
        return segSupported;
    }

    /**
     * Does this packet request and device response exceed the max segments allowed.
     *
     * @return true if neither side is able to handle this many segments
     */
    protected boolean willExceedMaxSegmentsAccepted(BACnetPacket p) {
        if (trace.detail) {
            trace.info(getName() + " willExceedMaxSegmentsAccepted: ");
        }

        // Local segmentation support values 3 and 1 cannot take part
        if (myDevice.getSegmentationSupported() == 3 ||
                myDevice.getSegmentationSupported() == 1) {
            return true;
        }

        // Need the destination device and its properties
        // Get the routing information for the local device
        BACnetAddressBinding binding = getPacketDestinationBinding(p);

        if (binding != null) {
            int dest_maxAPDU = binding.getMaxApdu();
            int dest_maxSegSupported = binding.getMaxSegsAccepted();
            // Handle the case when the remote device is not configured for segment reception.  No response
            if (dest_maxSegSupported == 0) {
                return false;
            }

            int req_segments = calculateRequiredSegments(p.getPacketSize(), dest_maxAPDU);

            return (req_segments > dest_maxSegSupported);
        }
        // Without a binding the answer is true, so the packet is treated as exceeding the limit.
        return true;
    }

    /**
     * This method evaluates the local device to see if the number of segments
     * that have to be sent is larger than the sending device can handle.
     *
     * @param p the packet to send
     * @return true if the local max segments is below the required count
     */
    protected boolean isNumSegTransmitLessThanTotalRequired(BACnetPacket p) {
        if (trace.detail) {
            trace.info(getName() + " isNumSegTransmitLessThanTotalRequired: ");
        }
        int mymaxSegments = myDevice.getMaxSegments();

        // A local max segments of 0 means no limit is enforced.
        if (mymaxSegments == 0) return false;

        int apdu_max = calculateMaxAPDUAccepted(p);
        int pktRequiredSegments = calculateRequiredSegments(p.getPacketSize(), apdu_max);
        return (mymaxSegments < pktRequiredSegments);
    }

    /**
     * Client is sending and cannot support the required segmentation sizes
     *
     * @param p the packet to send
     * @return true if the destination's max segments is below the required count
     */
    protected boolean isClientMaxSegAcceptedToLowToTransmit(BACnetPacket p) {
        if (trace.detail) {
            trace.info(getName() + " isClientmaxSegAcceptedToLowToTransmit: ");
        }

        int destmaxSegments = 0;
        // The current request's received max segments takes precedence over the packet's own
        // value.
        if (currentRequest != null) {
            destmaxSegments = currentRequest.getReceivedMaxSegs();
        } else {
            destmaxSegments = p.getReceivedMaxSegs();
            // -1 means no value was received and is treated like 0, which skips the check.
            if (destmaxSegments == -1) {
                destmaxSegments = 0;
            }
        }

        if (destmaxSegments == 0) return false;

        int apdu_max = calculateMaxAPDUAccepted(p);
        int pktRequiredSegments = calculateRequiredSegments(p.getPacketSize(), apdu_max);
        return (destmaxSegments < pktRequiredSegments);
    }

    /**
     * Used to determine if I have the ability to receive segmented messages
     *
     * @return true if the device segmentation support is 0 or 2
     */
    protected boolean canDeviceReceiveSegmentedMessages() {
        int seg_support = myDevice.getSegmentationSupported();

        // Values 0 and 2 allow receiving segments; canDeviceTransmitSegmentedMessages uses 0 and 1
        // for sending.
        return seg_support == 0
                || seg_support == 2;
    }

    /**
     * Used to determine if I have the ability to transmit segmented messages
     *
     * @return true if the device segmentation support is 0 or 1
     */
    protected boolean canDeviceTransmitSegmentedMessages() {
        int seg_support = myDevice.getSegmentationSupported();

        return seg_support == 0 ||
                seg_support == 1;
    }

    /**
     * Method is  used to determine if we can save this segment in memory.
     * The save operation is local to the device.  The segment may be lost.
     *
     * @param p the segment
     * @return always false
     */
    protected boolean cannotSaveSegment(BACnetPacket p) {
        // don't care
        return false;
    }

    ;

    /**
     * Logic for determining if a segment is in the window.
     * Windows can be from 1 to 127 elements.
     * window size of 1 is stop and wait.
     *
     * @param seqA
     * @param seqB
     * @return true if seqA lies within ActualWindowSize after seqB
     */
    protected boolean InWindow(int seqA, int seqB) {
        // Sequence numbers wrap at 256, so the distance is taken modulo 256 before comparing with
        // the window; with window 4, InWindow(0,255) is true because (0-255)&0xFF = 1.
        if ((((seqA & 0xFF) - (seqB & 0xFF)) & 0xFF) < ActualWindowSize) {
            return true;
        }
        return false;
    }

    /**
     * Routine for Sending the Request Window
     *
     * @param p the packet being segmented
     * @param sequenceNum the first sequence number of the window
     * @throws CommException
     */
    protected void FillWindow(BACnetPacket p, int sequenceNum) throws CommException {
        if (trace.general) {
            trace.info(getName() + " FillWindow: sequenceNum=" + sequenceNum);
        }

        // Send all messages until the window is filled or the final segment is reached.
        int ix = 0;
        int finalSegment = FinalSegment;
        for (; ix < ActualWindowSize; ix++) {

            // The final segment is never sent inside the loop; leaving the loop here lets the code
            // below send it with moreFollows false.
            if ((((sequenceNum + ix) % 256) == finalSegment)) {
                break;
            }

            // Sequence numbers wrap modulo 256, so a window that starts at 254 with size 4 sends
            // 254, 255, 0 and 1.
            int sequence_number = ((sequenceNum + ix) % 256);

            // A segment picked by the send-drop test is marked dropped and skipped, yet still
            // takes up its place in the window, so the peer sees a gap.
            if (shouldDropThisSegment(this, sequence_number)) {
                dropSegment(this);
            } else {
                // Send the window
                sendSegmentedRequest(p, true, (byte) sequence_number);
            }
        }

        // If the whole window was used before the final segment came up, more windows must follow
        // and SentAllSegments stays false.
        if (ix == ActualWindowSize) {
            return;
        }

        // If we reached the end the fall through and finish up.
        if (trace.detail) {
            trace.info(getName() + " Sending final segment");
        }

        int sequence_number = ((sequenceNum + ix) % 256);
        sendSegmentedRequest(p, false, (byte) sequence_number);

        SentAllSegments = true;
    }

    /**
     * Used by AWAIT_CONFIRMATION, AWAIT
     * Basically calculates the number of segments we could have and simply looks to see if they are in range.
     *
     * @param seqA
     * @param firstSeqNum
     * @param lastSeqNum
     * @return true if seqA is a duplicate within the window
     */
    protected boolean DuplicateInWindow(int seqA, int firstSeqNum, int lastSeqNum) {
        // The count of received segments is the modulo-256 distance from first to last, so a
        // window that wrapped past 255 still counts correctly; for first 254 and last 1 the count
        // is 3.
        int result = ((lastSeqNum - firstSeqNum) & 0xFF);
        int receivedCount = result % 256;
        // A span wider than the window cannot be a window of duplicates, so nothing is reported as
        // a duplicate.
        if (receivedCount > ActualWindowSize) {
            return false;
        }
        // seqA counts as a duplicate when its wrapped offset from the first sequence number lies
        // within the span already received, both ends included.
        result = ((seqA - firstSeqNum) & 0xFF);
        if (result % 256 <= receivedCount) {
            return true;
        }
        // When only one segment has been received, a seqA up to ActualWindowSize before the first
        // number also counts as a duplicate; with window 4, DuplicateInWindow(0,1,0) is true
        // because (1-0)&0xFF = 1.
        result = ((firstSeqNum - seqA) & 0xFF);
        if (receivedCount == 0 && result % 256 <= ActualWindowSize) {
            return true;
        }
        return false;
    }

    /**
     * BACnet Standard variable Tseg
     * From the specification:
     * This parameter shall represent the maximum time, in milliseconds, the sending TSM will wait on a segment-ack
     * This parameter shall represent the maximum time, in milliseconds, the receiving TSM will wait for the next segment from the
     * Device's Tseg parameter according to Clause K.2.1
     */
    protected int Tseg = DEFAULT_TSEG;

    /**
     * BACnet Standard variable Twait_for_initial_seg
     * From the specification:
     * This parameter shall represent the maximum time, in milliseconds, the receiving TSM will wait for the first segment of
     * a segmented PDU.
     */
    private static final int DEFAULT_TWAIT_FOR_SEG = 20000; // minimum of 2 x Tseg required
    protected int Twait_for_seg = DEFAULT_TWAIT_FOR_SEG;

    /**
     * BACnet Standard variable Tout
     * From the specification:
     * This parameter shall represent the maximum time, in milliseconds, the sending TSM will wait for a response to a BACnet-Confirmed-Request-PDU from the peer TSM
     * The value should be set based on Clause K.2.1 as recommend by the device.
     */
    private static final int DEFAULT_TOUT = 6000;

    protected int Tout = DEFAULT_TOUT;

    /**
     * BACnet Standard variable Nretry
     * From the specification:
     * This parameter shall represent the maximum number of times the sending TSM will retransmit a BACnet-Confirmed-Request-PDU on the
     * Local user interface specification provides this parameter
     */
    private static final int DEFAULT_NRETRY = 3;
    protected int Nretry = DEFAULT_NRETRY;

    /**
     * BACnet Standard variable Ndup
     */
    protected int Ndup = DEFAULT_WINDOW_SIZE;

    protected int DuplicateCount = 0;
    protected int LastSequenceNum = 0;

    protected int InitialSequenceNum = 0;
    protected int ActualWindowSize = 0;

    protected int SegmentRetryCount = 0;
    protected byte ProposedWindowSize = DEFAULT_WINDOW_SIZE;

    /**
     * Local TSM SegmentRequest retry count
     */
    protected int RetryCount = 0;

    /**
     * Local TSM sent all segments
     * Allows the local TSM to see if the Confirmation is negative
     * The confirmation does not contain any data, the whole record is not valid
     */
    protected boolean SentAllSegments = false;

    /*
      Max APDU Length is the minimum of
      — the maximum octets of application data that can be accepted by the receiving object,
      — the maximum octets of application data that can be sent by the initiating object, and
      — the largest APDU that both objects can handle in the underlying network.
     */

    /**
     * Sequence Number of the Final Segment to be received
     * Filled in by TSM in Await and Seg_Response states
     */
    protected int FinalSegment = 0;
    protected int maxAPDUAccepted = 50; // Minimum size


    protected void setProposedWindowSize(BACnetPacket p) {
        p.proposed_window_size = ProposedWindowSize;
    }

    /**
     * Assigns a new InvokeID k for this transaction.  The maximum number
     * of invoke id values (256) was chosen to be large enough such that
     * no Tack provisions are needed.
     *
     * @param p the packet to receive the invoke id
     */
    private void assignInvokeID(BACnetPacket p) {
        // The invoke ID comes from the protocol, shared by all workers, so concurrent transactions
        // get distinct IDs.
        byte invokeID = protocol.nextInvokeID();
        p.setInvokeID(invokeID);
    }

    /**
     * Max APDU Length Accepted
     * The minimum of client and server
     * per the BACnet spec
     *
     * @return the minimum of the local and destination max APDU
     */
    int calculateMaxAPDUAccepted(BACnetPacket p) {
        int mymaxapdu = myDevice.getMaxApdu();

        //
        // The slave determines the max APDU length.  The slave/server will put
        // the max in the packet that it intends to send to the client/master.
        //

        // Need the destination device and its properties
        // Get the routing information for the local device
        BACnetAddressBinding binding = getPacketDestinationBinding(p);

        // 480 is only a starting value; both branches below replace it.
        int maxDestAPDU = 480;
        if (binding != null && binding.isDataValid()) {
            maxDestAPDU = binding.getMaxApdu();

            if (trace.detail) {
                trace.info(getName() + " Destination MAX APDU from binding=" + maxDestAPDU);
            }

        } else {
            // With no valid binding, the code encoded in the packet is used and translateMaxAPDU
            // maps it to octets.
            maxDestAPDU = translateMaxAPDU(p.getMaxAPDU());
        }

        // Check to see if the destination address has a temporary binding.
        // This is used during segmented response so the local device knows what the max responses is
        // else the rule is min(local,remote)
        // Received maxAPDU is a number 0-5 which represents the max allowed
        // 0 - 50, 1 - 128, 2 - 206, 3 - 480, 4 - 1024, 5 - 1476
        if (p.isResponsePacket()) {
            int incomingMaxDestAPDU = translateMaxAPDU(p.getMaxAPDU());

            if (trace.detail) {
                trace.info(getName() + " Destination MAX APDU from incoming request=" + incomingMaxDestAPDU);
            }

            // A temporary or invalid binding is ignored for responses, so the requester's
            // advertised maximum alone decides the size.
            if (binding == null || binding.isTemporaryBinding() || !binding.isDataValid()) {
                maxDestAPDU = incomingMaxDestAPDU;
            } else {
                // With a valid permanent binding the smaller of the binding value and the
                // requester's advertised value is used, so neither limit is exceeded.
                maxDestAPDU = Math.min(maxDestAPDU, incomingMaxDestAPDU);
            }

        }


        if (trace.detail) {
            trace.info(getName() + " Max APDU accepted=" + mymaxapdu);
        }

        //Return the minimum of the local device or destination device
        return Math.min(mymaxapdu, maxDestAPDU);
    }

    /**
     * Translates an encoded max APDU value into its length in octets.
     * Codes outside the defined range map to the smallest length.
     *
     * @param code the encoded max APDU value
     * @return the max APDU length
     */
    private static int translateMaxAPDU(int code) {
        // Codes that are negative or past the end of the table fall back to entry 0 instead of
        // throwing an index exception.
        if (code < 0 || code >= BACnet.maxResponseTranslationArray.length) {
            return BACnet.maxResponseTranslationArray[0];
        }
        return BACnet.maxResponseTranslationArray[code];
    }


    /**
     * Centralized method to get a packets destination binding
     *
     * @param p the packet
     * @return the destination binding, or null if none is known
     */
    private BACnetAddressBinding getPacketDestinationBinding(BACnetPacket p) {
        BACnetAddressBinding binding = null;
        // A device id of -1 means no id is set, so the binding is found by destination address;
        // otherwise it is found by device id.
        if (p.getDevid() == -1) {
            binding = protocol.getDevice().getAddressBindingTable().getAddressBinding((BACnetAddress) p.getDestinationAddress());
        } else {
            binding = protocol.getDevice().getAddressBindingTable().getAddressBinding(p.getDevid(), 0);
        }

        // A missing binding is expected for responses and is only traced for outgoing requests.
        if (binding == null && !p.isResponsePacket()) {
            if (trace.general) {
                trace.info(getName() + " Address Binding was null in the packet being sent.  " +
                        "Result is default APDU and segmentation state will be assumed. ");
            }
        }
        return binding;
    }

    /**
     * Function calculateRequiredSegments() references Max APDU length Accepted
     *
     * @param bufsize
     * @param max_apdu
     * @return the number of segments needed, rounded up
     */
    private int calculateRequiredSegments(int bufsize, int max_apdu) {
        // An empty buffer still takes one segment, so the count is never zero.
        if (bufsize == 0) return 1;

        // Each segment loses 6 octets to the APCI header, so a 480 max APDU carries 474 payload
        // bytes per segment.
        int actualMaxSegSize = max_apdu - 6;
        // Integer division rounds down and the remainder check below adds one for a partial
        // segment; 950 bytes over 474 gives 2, plus 1 for the remaining 2 bytes, so 3.
        int seg_req = bufsize / actualMaxSegSize;
        if ((bufsize % actualMaxSegSize) != 0) {
            seg_req += 1;
        }
        if (trace.detail) {
            trace.info(getName() + " Calculated Segments Required=" + seg_req + " bufsize=" + bufsize + " maxapdu=" + max_apdu);
        }
        return seg_req;
    }

    protected void sendRequest(BACnetPacket p, boolean dataExpectingReply) {

        if (trace.detail) {
            trace.info(getName() + " sendRequest: InvokeID=" + (p.getInvokeID() & 0xFF));
        }

        // Make a copy for problems with concurrency
        // This keeps us from setting the APCI value and destroying the original
        BACnetPacket copy = (BACnetPacket) p.clone();

        copy.constructAPCI();

        myNetLayer.send(copy, dataExpectingReply);
    }

    /**
     * Local TSM generates the Segmented Request
     * Does not increase the sequence number but may need to resend the initial seq num.
     *
     * @param p
     * @param moreFollows
     * @param sequenceNum
     * @throws CommException
     */
    protected void sendSegmentedRequest(BACnetPacket p, boolean moreFollows, byte sequenceNum)
            throws CommException {

        if (trace.general) {
            trace.info(getName() + " sendSegmentedRequest: " + sequenceNum);
        }

        // Every segment is cut to maxAPDUAccepted, so sendFirstSegment must run first to set that
        // value.
        BACnetPacket segment = p.getSegment(sequenceNum, ProposedWindowSize, maxAPDUAccepted);

        // The next step is to send it over the LLC
        sendRequest(segment, true);
    }

    /**
     * Fill out the APCI with segmentation data
     * Set the More Follows Flag
     * Send ProposedWindowSize, maxAPDUAccepted
     *
     * @param p the packet being segmented
     * @throws CommException
     */
    protected void sendFirstSegment(BACnetPacket p) throws CommException {

        if (trace.detail) {
            trace.info(getName() + " sendFirstSegment:");
        }

        maxAPDUAccepted = calculateMaxAPDUAccepted(p);

        // Used when sending segments to deliver the final segment of the packet
        FinalSegment = calculateRequiredSegments(p.getPacketSize(), maxAPDUAccepted) - 1; // max seq number is Final - 1

        if (trace.general) {
            trace.info(getName() + " FinalSegment=" + FinalSegment);
        }

        // always set the first segment as the initial seq number (0)
        sendSegmentedRequest(p, true, (byte) 0);
    }

    /**
     * One packet instance is reused for every segment-ACK of this worker, so it must only be used
     * on the worker's own thread.
     */
    private BACnetPacket segmentACKPacket = new BACnetPacket();

    /**
     * Allows the receiving TSM to send a segment ACK back to the server.
     *
     * @param pr
     * @param negack
     * @param server
     * @param lastsegnum
     * @throws CommException
     */
    protected void sendSegmentACK(BACnetPacket pr, boolean negack, boolean server, int lastsegnum, int windowsize) throws CommException {
        // Reused packet to reduce Garbage Collection
        BACnetPacket p = segmentACKPacket;

        if (trace.detail) {
            trace.info(getName() + " sendSegmentACK: " + lastsegnum);
        }

        //
        // We are responding to the current response packet.
        // We cannot set the original source address without losing track of who
        // sent this original request.
        //

        if (pr.getDestinationAddress() != null) {
            // Source and destination are swapped so the ACK goes back to the sender of pr.
            p.setSourceAddress(pr.getDestinationAddress());
        }

        // Use the source address as the destination for the response
        p.setDestinationAddress(pr.getSourceAddress());
        // Set the same source, this is important to match between packets
        p.setInvokeID(pr.receivedInvokeID);

        // Set the source interface for SNET routing
        p.setSourceInterface(pr.getSourceInterface());

        // Nak one is only set for segment ACK PDUs and indicates whether it is a POSITIVE Ack (b0) or NEGATIVE Ack (b1),
        p.setNak(negack);
        // Server (b1) or client (b0)
        p.setServerBit(server);

        // The window size is passed as a byte, so values above 127 turn negative in the packet.
        p.setSegmentationData(false, (byte) lastsegnum, (byte) windowsize);

        // Segment-ACK PDU type
        p.setPDUType((byte) 64);

        if (trace.general) {
            trace.info("Send Segment ACK: Last Seg Num: " + lastsegnum + " Final Seg: " + FinalSegment + " from " + (server ? "server" : "client"));
        }

        // Tickle code will resend the saved final segment ack.
        if (TSM_WorkerServer.j5TickleRetries > 0 && (server && (lastsegnum == FinalSegment) && (lastsegnum != 0))) {
            if (trace.general) {
                trace.info("Save Final Segment ACK for Tickle: Last Seg Num: " + lastsegnum + " Final Seg: " + FinalSegment);
            }
            // A clone is needed because segmentACKPacket is overwritten by the next ACK.
            savedFinalSegmentAck = (BACnetPacket) p.clone();
        }

        // Send this back to the network layer
        // Segment acks do not have response data.
        sendRequest(p, false);
    }

    protected void sendTickleSegmentACK(BACnetPacket pr) throws CommException {

        if (trace.detail) {
            trace.info("Tickle: Re-send Segment ACK: Last Seg Num: " + pr.sequence_number + " Final Seg: " + FinalSegment);
        }

        sendRequest(pr, false);
    }

    /**
     * Checks whether the packet is a Segment-ACK that should be processed.
     *
     * @param p
     * @param useReceivedPDU
     * @return true if the packet is a Segment-ACK that was not dropped for testing
     */
    protected boolean receivedSegmentACK(BACnetPacket p, boolean useReceivedPDU) {
        // Need to allow a response from either a NAK or ACK.

        int sequenceNo = p.receivedSequenceNo & 0xFF; // need a signed int for expected segment
        byte pduType;

        // Received packets carry their PDU type in receivedPduType; locally built packets use
        // getPduType.
        if (useReceivedPDU) {
            pduType = p.receivedPduType;
        } else {
            pduType = p.getPduType();
        }

        if (pduType == 64) {
            if (shouldDropThisSegmentAck(this, sequenceNo)) {
                System.out.printf("We dropped Segment-ACK [%d] for testing.\n", sequenceNo);
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Construct and send an abort back to our local network layer
     *
     * @param reason
     * @param der
     * @param server
     * @param msg
     * @throws BACnetAbortException
     */
    protected void sendAbortToLocal(BACnetAbortException.AbortReason reason, boolean der, boolean server, String msg)
            throws BACnetAbortException {
        trace.error(getName() + " sendAbortToLocal: send an abort to our local application via ABORT.indication.  " + reason.toString() + " Msg: " + msg);
        // The abort is raised as an exception, which ends call() and reaches the client through
        // the Future.
        throw new BACnetAbortException(reason, (server ? "Server " : "Client ") + " TSM is responding with ABORT.indication to local. " + msg);
    }

    private java.util.List<BACnetPacket> segments = new ArrayList<BACnetPacket>();

    /**
     * A private segment comparator for comparing lastSequenceNumber
     */
    private class SegmentComparator implements Comparator<BACnetPacket> {
        /* Compare last sequence numbers for Segments */
        public int compare(BACnetPacket o1, BACnetPacket o2) {
            int o1receivedSequenceNo = o1.receivedSequenceNo & 0xFF;
            int o2receivedSequenceNo = o2.receivedSequenceNo & 0xFF;
            // Sequence numbers are compared as plain 0..255 values without wrap, so reassembly
            // order is right only for transfers of at most 256 segments.
            return (o1receivedSequenceNo - o2receivedSequenceNo);
        }
    }

    /**
     * Client or Server TSM assembles the saved segments into one packet here
     *
     * @return the assembled packet
     */
    protected BACnetPacket assembleSegments() throws CommException {
        if (trace.detail) {
            trace.info(getName() + " assembleSegments:");
        }

        // Assembling with no saved segments is an error, code 101.
        if (segments == null || segments.size() == 0) {
            throw new CommException(101);
        }

        // Sort the segments by sequence number
        SegmentComparator sc = new SegmentComparator();
        Collections.sort(segments, sc);

        // Use the first segment from the list as the prototype
        BACnetPacket firstSegment = segments.get(0);

        // The lowest-numbered segment's headers become the template; its payload is copied again
        // in the loop after the write pointers are reset.
        BACnetPacket p = (BACnetPacket) firstSegment.clone();

        // We need to reset the ASN.1 encoding buffers
        p.resetWritePointers();

        // Make segments one contiguous APDU message
        byte[] segBuf = null;
        for (int i = 0; i < segments.size(); i++) {

            int size = segments.get(i).getBuffer().getBufferSize();
            if (trace.verbose) trace.info(getName() + " Segment (" + i + ") Size: " + size);

            segBuf = segments.get(i).getBuffer().readBytes_fast(size);

            if (trace.verbose) trace.info(getName() + " BYTES: " + BACnetDebug.tsByteArray(segBuf, -1));

            // write the entire segment byte array in a "fast" bulk copy
            p.getBuffer().writeBytes_fast(segBuf, 0, size);
        }

        // Clear the segment list since we've re-used the first item and copied the rest to it.
        segments.clear();

        if (trace.verbose) {
            trace.info(getName() + " Assembled Buffer: " + BACnetDebug.tsByteArray(p.getAsnBuffer().getData(), 0));
        }
        if (trace.verbose) {
            trace.info(getName() + " Assembled Buffer: " + BACnetDebug.tsByteArray(p.getAsnBuffer().getData(), -1));
        }

        return p;
    }

    /**
     * Client or Server TSM appends the segment data here
     *
     * @param p the received segment
     */
    protected void saveSegment(BACnetPacket p) {
        if (trace.detail) trace.info(getName() + " saveSegment: " + p.receivedSequenceNo);

        // Save the packet in a list to allow reassembly at the end of transmission.
        segments.add(p);
    }

    /**
     * Client returns to the state machine and UNLOCKs the thread so
     * that the client application gets control of the thread
     */
    protected void returnToClient() {
        if (trace.detail) {
            trace.info(getName() + " returnToClient:");
        }

        // The state is set before closeThread so an observer never sees a stopped worker in an
        // active state.
        obs_state.setValue(WorkerStates.IDLE);
        currentResponse = null;

        closeThread();

        if (trace.detail) {
            trace.info("Client Worker ending.  Response=null");
        }

    }

    /**
     * Server returns to client with response
     *
     * @param p the response packet
     */
    protected void returnResponse(BACnetPacket p) {
        if (trace.detail) {
            trace.info(getName() + " returnResponse:");
        }
        obs_state.setValue(WorkerStates.IDLE);

        currentResponse = p;

        closeThread();

        if (trace.detail) {
            trace.info("Client Worker ending.  Response set.");
        }

    }

    /**
     * Local TSM aborts the Send
     *
     * @param p
     * @param reason
     * @param server
     * @throws CommException
     */
    protected void sendAbortResponse(BACnetPacket p, BACnetAbortException.AbortReason reason, boolean server)
            throws CommException {
        if (trace.detail) {
            trace.info(getName() + " sendAbortResponse:");
        }

        // For a request, the addresses are swapped so the abort returns to the sender; a response
        // packet already points at the peer.
        if (!p.isResponsePacket()) {
            p.setDestinationAddress(p.getSourceAddress()); // reverse the addresses for return
            if( myNetLayer instanceof BACnetRouterNetLayer ){
                // clear the DL destination address to facilitate destination address decoding for new xmit cycle
                p.setDLDestinationAddress( null );
            }
        }

        // reset the packet size
        p.setBuffer(new ASNBuffer(100));
        p.resetWritePointers();
        p.writeByte((byte) (reason.getValue())); // Reason

        // Abort PDU type
        p.setPDUType((byte) 112);
        p.setServerBit(server);

        // Set the invoke id so that the Client segment TSM can find the worker
        p.setInvokeID(p.getReceivedInvokeID());

        // Send the Abort back to the network
        sendRequest(p, false);
    }

    // Single thread reusable packet
    private BACnetPacket replyPostponedPacket = new BACnetPacket();

    /**
     * Sends a Reply Postponed Packet to the Network
     *
     * @param pr the request being postponed
     */
    protected void sendReplyPostponed(BACnetPacket pr) {


        // Reused packet to reduce Garbage Collection
        BACnetPacket p = replyPostponedPacket;

        if (trace.detail) {
            trace.info(getName() + " sendReplyPostponed");
        }

        p.setDestinationAddress(pr.getSourceAddress());
        p.setSendReplyPostponed(true);

        // The request should be reattempted at a later time

        myNetLayer.processReplyPostponed(p);
    }

    /**
     * Stack has received an event
     *
     * @param eventType
     * @param object
     */
    public void stackEvent(int eventType, Object object) {

        BACnetRejectMessage rejectMessage = null;

        switch (eventType) {
            // Reject message event
            case 3:
                rejectMessage = (BACnetRejectMessage) object;
                break;

            // Any other types are cast as null and rejectMessage is never assigned
            default:
                break;
        }

        if (rejectMessage == null) {
            return;
        }

        // If this is a Reject Message and the reason is MESSAGE_TOO_LONG then
        // this worker needs to report abort
        if (rejectMessage.reason == NetworkRejectReason.MESSAGE_TOO_LONG.getValue()) {

            // Only a too-long reject from the network this worker's request targets is reported;
            // it is raised at the next poll that brings no packet.
            int currentDestinationNetwork = ((BACnetAddress) currentRequest.getDestinationAddress()).getNetwork();
            int rejectedNetwork = (rejectMessage.getBinding()).getNetwork();

            if (rejectedNetwork == currentDestinationNetwork) {
                if (trace.general) {
                    trace.info(getName() + ": Network Reject Message because it was too long. " + rejectMessage + " dest: " + currentDestinationNetwork);
                }
                reportRejectMessageToNetwork(rejectMessage);
            }
        }
    }

    /**
     * BACnet standard timer Tout
     * From the specification:
     * After a BACnet-Confirmed-Request-PDU is sent and the BACnet-ROJECT-PDU is received, or
     * after a BACnet-Confirmed-Request-PDU is sent, and the value of the time Tout has passed without receipt of the
     * BACnet-SimpleACK-PDU, BACnet-ComplexACK-PDU, or the first segment of a segmented BACnet-ComplexACK-PDU, the local
     * TSM shall take one of two actions:
     * — If the value of the local variable RetryCount is no greater than the value of the local parameter Nretry, then increment RetryCount by
     * one, re-transmit a copy of the original BACnet-Confirmed-Request-PDU, and start or re-start the timer Tout.
     * — else discard the original request, issue an indication to the local application entity that the transaction has failed, and enter Idle state.
     */
    protected CJTimer request_timer   = new CJTimer( Tout, TimeUnit.MILLISECONDS );
    /**
     * These timers are built at field initialisation, before the constructor sets Tout and Tseg
     * from the device, so they use the default values.
     */
    protected CJTimer segment_timer   = new CJTimer( Tseg, TimeUnit.MILLISECONDS );
    protected CJTimer waitOnIdle_timer= new CJTimer( Tout/2, TimeUnit.MILLISECONDS );
    
    boolean requestTimerDisabled = false;


    //
    // startRequestTimer() and stopRequestTimer() need 
    //
    // 1) to be called from the context of TSM_WorkerClient or TSM_WorkerServer
    // 2) only be called once each per message/transition cycle
    //

    protected void startRequestTimer(){
        // Starting the request timer clears all three timers.
        if (trace.detail) trace.info(getName()+" Start Request Timer");
        segment_timer.clear();
        request_timer.clear();
        waitOnIdle_timer.clear();
    }

    protected void startSegmentTimer() throws CommException{
        if (trace.detail) trace.info(getName()+" Start Segment Timer");
        segment_timer.clear();
    }
   
    protected void stopRequestTimer(){
    }

    protected void stopSegmentTimer(){
    }

    /**
     * Disables the Request timer for this worker
     */
    protected void disableRequestTimeout(){
        if( trace.on ){
            trace.info( "Disabling request timer for worker: " + name );
        }
        // The flag is only set here; nothing in this class reads it.
        requestTimerDisabled = true;
    }


    /**
     * Utility method to get a test worker
     *
     * @return a new client worker
     */
    public static TSM_Worker getTestWorker() {
        return new TSM_WorkerClient();
    }

    public void setActualWindowSize(int size) {
        // Ndup follows the actual window, so duplicate counting always uses the negotiated size.
        ActualWindowSize = size;
        Ndup = ActualWindowSize;
    }

    public boolean testInWindow(int x, int y) {
        return InWindow(x, y);
    }


    /**
     * Utility main method for TSM_Worker class
     *
     * @param args
     */
    public static void main(String[] args) {
        // TEST CASES
        TSM_Worker tsm = new TSM_WorkerClient();

        System.out.println("ActualWindowSize=" + 4);
        tsm.setActualWindowSize(4);
        System.out.println("InWindow(0,0)=" + tsm.InWindow(0, 0));
        System.out.println("InWindow(1,0)=" + tsm.InWindow(1, 0));
        System.out.println("InWindow(3,0)=" + tsm.InWindow(3, 0));
        System.out.println("InWindow(4,0)=" + tsm.InWindow(4, 0));
        System.out.println("InWindow(4,5)=" + tsm.InWindow(4, 5));
        System.out.println("InWindow(0,255)=" + tsm.InWindow(0, 255));
        System.out.println("InWindow(1,1)=" + tsm.InWindow(1, 1));

        System.out.println("ActualWindowSize=" + 1);
        tsm.setActualWindowSize(1);
        System.out.println("InWindow(2,0)=" + tsm.InWindow(2, 0));

        System.out.println("DuplicateInWindow(0,0,1)=" + tsm.DuplicateInWindow(0, 0, 1));
        System.out.println("DuplicateInWindow(1,0,1)=" + tsm.DuplicateInWindow(1, 0, 1));
        System.out.println("DuplicateInWindow(2,0,1)=" + tsm.DuplicateInWindow(2, 0, 1));
        System.out.println("DuplicateInWindow(3,0,1)=" + tsm.DuplicateInWindow(3, 0, 1));
        System.out.println("DuplicateInWindow(0,1,0)=" + tsm.DuplicateInWindow(0, 1, 0));

        tsm.setActualWindowSize(4);
        System.out.println("DuplicateInWindow(0,1,0)=" + tsm.DuplicateInWindow(0, 1, 0));
        System.out.println("DuplicateInWindow(4,5,4)=" + tsm.DuplicateInWindow(4, 5, 4));
        System.out.println("DuplicateInWindow(7,5,7)=" + tsm.DuplicateInWindow(7, 5, 7));

        tsm.setActualWindowSize(4);
        System.out.println("DuplicateInWindow(0,0,1)=" + tsm.DuplicateInWindow(0, 0, 1) + " == TRUE");
        System.out.println("DuplicateInWindow(1,0,1)=" + tsm.DuplicateInWindow(1, 0, 1) + " == TRUE");
        System.out.println("DuplicateInWindow(2,0,1)=" + tsm.DuplicateInWindow(2, 0, 1) + " == FALSE");
        System.out.println("DuplicateInWindow(3,0,1)=" + tsm.DuplicateInWindow(3, 0, 1) + " == FALSE");

    }

}
