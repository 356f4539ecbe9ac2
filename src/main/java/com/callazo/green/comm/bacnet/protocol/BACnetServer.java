package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackTimerStatistic;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * BACnet device server
 *
 * This class implements the core BACnet device server functionality.  It
 * processes client requests through registered service handlers and
 * sends responses to requests.
 * @see BACnetServer#init
 */

public class BACnetServer {
    private static final CJTrace trace = new CJTrace(BACnetServer.class);

    protected BACnetProtocol myProtocol = null;

    private List<BACnetServicesSupported> servicesSupported = new ArrayList<BACnetServicesSupported>();
    private Set<BACnetObjectsSupported> objectsSupported = new HashSet<BACnetObjectsSupported>();

    private TreeMap<Integer, IBACnetServiceExecutor> confirmedServicesSupported = new TreeMap<Integer, IBACnetServiceExecutor>();
    private TreeMap<Integer, IBACnetServiceExecutor> unconfirmedServicesSupported = new TreeMap<Integer, IBACnetServiceExecutor>();

    private DeviceServerProcessingThread deviceServerProcessingThread;

    private IStackMeterStatistic statUnconfirmedSend;
    private IStackMeterStatistic statUnconfirmedReceive;
    private IStackMeterStatistic statConfirmedSend;
    private IStackTimerStatistic statConfirmedReceive;
    private IStackGaugeStatistic statReceiveQueue;
    private IStackMeterStatistic statErrorResponseCount;
    private IStackMeterStatistic statDroppedReceived;
    private Optional<Supplier<Integer>> deviceCommunicationControlState = Optional.empty();
    
    /**
     * Capacity of the bounded receive queue. Once it holds this many packets (750 unless the
     * property overrides it), further packets are dropped and counted.
     */
    private static final int DEVICE_SERVER_PROCESSING_THREAD_QUEUE_SIZE = CommEnvironment.getIntProperty("bacnet.device_server_processing.queue.size", 750);

    /**
     * A helper class to process confirmed and unconfirmed requests
     *
     * This class is used by the BACnetServer class to help
     * handle messages to its device.  
     */
    private class DeviceServerProcessingThread extends Thread {

        private volatile boolean bAlive = true;
        private BlockingQueue<Packet> receiveQueue = new LinkedBlockingQueue<Packet>( DEVICE_SERVER_PROCESSING_THREAD_QUEUE_SIZE );

        protected void addPacket( Packet p ){
            // offer never blocks, so a full queue costs a packet rather than stalling the caller
            // that delivered it.
            if ( ! receiveQueue.offer(p))
                statDroppedReceived.mark();
        }

        private void checkReceiveQueue( ) {

            Packet gp = null;

            // The 100 ms poll wakes the loop regularly so a cleared bAlive flag is noticed within
            // about that time even with no traffic. An interrupt just gives one empty pass.
            try { gp = receiveQueue.poll( 100, TimeUnit.MILLISECONDS ); } catch (InterruptedException e) { }

            if( gp != null ) {
                BACnetPacket p = (BACnetPacket)gp;

                try {
                    // PDU type 0 is a confirmed service request
                    if( p.receivedPduType == 0) {
                        // The sender's binding is updated only for confirmed requests, before the
                        // handler runs, so a handler that replies can resolve the requester.
                        myProtocol.getDevice().getAddressBindingTable().updateBindingData(p);
                        confirmed_indication(p,myProtocol.getServer());
                    }
                    else {
                        unconfirmed_indication(p, myProtocol.getServer());
                    }
                } catch( BACnetAbortException ae ) {
                    if( p.receivedPduType == 0 )
                        respondNegatively(p, (short) 112, ae.getReason(), true);
                } catch( BACnetRejectException re ) {
                    if( p.receivedPduType == 0 )
                        respondNegatively(p, (short) 96, re.getReason(), true);
                } catch( BACnetException e ) {
                    if( p.receivedPduType == 0 )
                        respondNegatively(p, (short) 80, e.getReason(), true);
                } catch( CommException e ) {
                    // A CommException that is not a BACnet exception is answered as an error with
                    // a device/other reason, so the requester still gets a reply.
                    if( p.receivedPduType == 0 )
                        respondNegatively(p, (short) 80,
                                BACnetErrorException.buildReason(BACnetErrorException.ERROR_DEVICE, BACnetErrorException.ERROR_OTHER),
                                true);
                }
            }
        }

        public long getQueueSize(){
            return receiveQueue.size();
        }

        public void closeThread( ) {
            bAlive = false;
        }

        public void run() {
            try {
                if (trace.detail) {
                    trace.info("Device Server Processing thread up on " + Thread.currentThread().getName());
                }

                // Up to 100 failures are allowed over the thread's life, with a 2 s pause after
                // each. The count is never reset, so the 100th failure rethrows and ends the
                // thread, which isAlive then shows as false.
                int tries = 100;
                while (bAlive) {
                    try {
                        checkReceiveQueue();

                    } catch (Throwable e) {
                        if (trace.general) {
                            trace.error("Throwable exception occured. Device Server will try to recover. ", e);
                        }

                        CommEnvironment.logError(4017,
                                "Exception occured. Device Server will try to recover. " + CJIO.traceToString(e));

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ie) { /* Ignore */ }

                        tries--;
                        if (tries == 0) {
                            throw e;
                        }
                    }
                }

                if (trace.detail) {
                    trace.info("Device Server Processing Thread stopping " + Thread.currentThread().getName());
                }
            } catch (Throwable e) {
                if (trace.general) {
                    trace.error("Throwable exception occured Device Server ending ", e);
                }

                CommEnvironment.logError(4017,
                        "Too many errors occurred.  Device Server Processing Thread ending. " + CJIO.traceToString(e));
            }
        }
    }

    /**
     *
     * Initialize BACnetServer layer.
     * Binds the server to its protocol and creates the statistics
     * used while processing or sending BACnet packets.
     * @param protocol  The BACnet protocol implementation object
     *
     */
    public void init(BACnetProtocol protocol) {
        myProtocol = protocol;
        // init must run before start or any packet arrives, because the queue and drop statistics
        // used by the thread are created here.
        createStatistics(myProtocol.getStatisticsFactory());

    }

    public void setDCCSupplier(final Supplier<Integer> dccSupplier){
        this.deviceCommunicationControlState = Optional.ofNullable(dccSupplier);
    }
    void createStatistics(final IStackStatisticsFactory factory) {
        final IStackStatisticsFactory serverFactory = factory.createFactory("server");

        statUnconfirmedSend = serverFactory.createMeterStatistic("unconfirmed.send");
        statUnconfirmedReceive = serverFactory.createMeterStatistic("unconfirmed.receive");
        statConfirmedSend = serverFactory.createMeterStatistic("confirmed.send");
        // The gauge reads the queue size through the processing thread, so the gauge should be
        // read only between start and close.
        statReceiveQueue = serverFactory.createGaugeStatistic("queue", this::getQueueSize);
        statConfirmedReceive = serverFactory.createTimerStatistic("confirmed.receive");
        statErrorResponseCount = serverFactory.createMeterStatistic("errors.sent");
        statDroppedReceived = serverFactory.createMeterStatistic("dropped.received");
    }

    private long getQueueSize() {
        return deviceServerProcessingThread.getQueueSize();
    }

    public byte getNextInvokeID( ) { return( myProtocol.nextInvokeID( )); }

    public IBACnetObject getObject(int objid) {
       return( getDevice().getLocalObject(objid));
    }

    public BACnetDevice getDevice( ) {
        return( myProtocol.getDevice( ));
    }

    public BACnetClientHelper getHelper( ) {
        return( new BACnetClientHelper( myProtocol ));
    }

    /**
     * Set the BACnet device to be used by the server.
     * The device is set on the protocol this server belongs to.
     *
     * @param device        A BACnetDevice configured for this server
     * @return The device returned by the protocol when setting the new one.
     * @see BACnetDevice
     */
    public BACnetDevice setDevice( BACnetDevice device) {
        return( myProtocol.setDevice( device ));
    }


    /**
     * Service unconfirmed requests
     * Device schedules execution of a handler for each
     * unconfirmed service request received from a client.
     * @see BACnetServicesSupported
     * @see BACnetPacket
     * @see BACnetServer#confirmed_indication
     * @param p      Packet received
     * @param s      BACnetServer that received the packet
     * @exception CommException Thrown when unable to process unconfirmed service
     */
    public void unconfirmed_indication(BACnetPacket p, BACnetServer s) throws  CommException {
        statUnconfirmedReceive.mark();

        IBACnetServiceExecutor service = findUnconfirmedServiceHandler( p.receivedServiceChoice );

        if( service != null ) {
            service.execute(s,p);
        }
    }

    /**
     * Indicates that a confirmed service was received
     * Confirmed Service requests are scheduled for
     * execution using the configured service handler.
     * @see BACnetServicesSupported
     * @see BACnetPacket
     * @see BACnetServer#unconfirmed_indication
     * @param p       BACnetPacket received
     * @param s       BACnetServer that received the packet
     * @exception CommException Thrown when unable to process confirmed service
     */
    public void confirmed_indication(BACnetPacket p, BACnetServer s) throws CommException {
        statConfirmedReceive.start();
        try {
            IBACnetServiceExecutor service = findConfirmedServiceHandler(p.receivedServiceChoice);

            if (service == null) {
                if (trace.verbose) {
                    trace.info("Rejected Packet " + p.dump(trace));
                }

                BACnetRejectException e = new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, null);
                e.addInfo("Service (" + p.receivedServiceChoice + ") not recognized. ");
                throw e;
            }

            service.execute(s, p);
        } finally {
            statConfirmedReceive.close();
        }
    }

    /**
     * Check if App communication (Send/Receive) is enabled in the device
     * The app can be disabled by a DeviceCommuncationControl message
     * @param packet     Packet being sent or received
     * @param send       true when sending, false when receiving
     * @param confirmed  true for confirmed services
     * @return boolean  Flag indicating whether app layer communication is enabled
     */
    protected boolean isAppCommEnabled(BACnetPacket packet, boolean send, boolean confirmed) {
        final int receivedServiceChoice = packet.getReceivedServiceChoice();
        final int sentServiceChoice = packet.getServiceChoice();
        // When no supplier is set, the state is ENABLE and every send and receive is allowed.
        final byte dccState = getDeviceCommunicationState();
        // note -- we cast the state to byte because the message is packed with unsigned bytes (0-255)
        if(dccState == (byte)BACnet.DeviceCommunicationControlRequest.DISABLE.ordinal()){
            if(send)
                return false;
            else {
                if(confirmed) {
                    // While communication is disabled, only incoming confirmed
                    // DeviceCommunicationControl and ReinitializeDevice requests get through. This
                    // leaves a way to re-enable or restart the device.
                    return receivedServiceChoice == BACnetServicesSupported.DEVICE_COMMUNICATION_CONTROL.getServiceChoice()
                            // Reinitialize Device is always allowed even when communication is DISABLED
                            || receivedServiceChoice == BACnetServicesSupported.REINITIALIZE_DEVICE.getServiceChoice();
                }
                else
                    return false;
            }
        }
        else if (dccState == (byte)BACnet.DeviceCommunicationControlRequest.DISABLE_INITIATION.ordinal()
                && send
                && (confirmed || (receivedServiceChoice != BACnetServicesSupported.WHO_IS.getServiceChoice() ||
                    sentServiceChoice != BACnetServicesSupported.I_AM.getServiceChoice()))) {
            return false;
        }

        return true;
    }

    protected byte getDeviceCommunicationState() {
        // note -- we cast the state to byte because the message is packed with unsigned bytes (0-255)
        return this.deviceCommunicationControlState.isPresent()
                ? this.deviceCommunicationControlState.get().get().byteValue()
                : (byte)BACnet.DeviceCommunicationControlRequest.ENABLE.ordinal();
    }

    /**
     * Send confirmed request
     * The request is sent through the application layer
     * if communication is enabled.
     * @see BACnetServer#confirmed_response
     * @see BACnetServer#sendUnconfirmed
     * @see BACnetPacket
     * @param p  The BACnetPacket encoded for transmission.
     * @return The response packet, or null if communication is disabled
     */
    public BACnetPacket sendConfirmed(BACnetPacket p) throws CommException{
        if (isAppCommEnabled(p, true, true)) {
            statConfirmedSend.mark();

            return myProtocol.getAppLayer().sendConfirmed(p);
        }
        else
            return null;
    }

    /**
     * Send Unconfirmed request
     * @see BACnetServer#sendConfirmed
     * @exception CommException Reporting internal transmission errors
     */
    public void sendUnconfirmed(BACnetPacket p) throws CommException {
        if (isAppCommEnabled(p, true, false)) {
            statUnconfirmedSend.mark();
            myProtocol.getAppLayer().sendUnconfirmed(p);
        }
    }

    /**
     * Respond to confirmed request
     * The response is passed to the application layer
     * with the given response type.
     * @see BACnetServer#confirmed_indication
     * @param p         Encoded request
     * @param apci_type Type of response to send
     */
    public void confirmed_response(BACnetPacket p, byte apci_type) {
        myProtocol.getAppLayer().confirmed_response(p,apci_type);
    }

    /**
     * Register support for a specific BACnet Object.
     * The Protocol_Objects_Supported string is generated
     * from the registrations made.
     * @see BACnetObjectsSupported
     * @see BACnetServer#registerConfirmedServiceHandler
     * @see BACnetServer#registerUnconfirmedServiceHandler
     * @see BACnetServer#registerNpduServiceHandler
     * @param objType The supported object type
     */
    public void registerObjectSupport(BACnetObjectsSupported objType) {
        objectsSupported.add(objType);
    }

    /**
     * Register handler for confirmed requests
     * The device will send received requests to the handlers
     * as they are received.
     * @see BACnetServicesSupported
     * @see BACnetServer#registerObjectSupport
     * @see BACnetServer#registerUnconfirmedServiceHandler
     * @see BACnetServer#registerNpduServiceHandler
     * @param serviceChoice A BACnetServicesSupported Type
     * @param service       Service executor to run.
     */
    public void registerConfirmedServiceHandler( BACnetServicesSupported serviceChoice, IBACnetServiceExecutor service) {
        servicesSupported.add( serviceChoice );
        // Registering the same service choice again replaces the handler in the map, but
        // servicesSupported gets a duplicate entry, which displayServicesSupported will list
        // twice.
        confirmedServicesSupported.put(new Integer(serviceChoice.getServiceChoice()), service);
    }

    /**
     * Finds the handler for a confirmed service choice
     * Used to get the confirmed service handler
     * @param serviceChoice   BACnet Service choice assigned to request.
     * @return Registered handler of NULL if none registered for code
     */
    public synchronized IBACnetServiceExecutor findConfirmedServiceHandler(int serviceChoice) {
        if (confirmedServicesSupported.containsKey(serviceChoice))
            return confirmedServicesSupported.get(serviceChoice);
        else
            return null;
    }

    /**
     * Register handler for unconfirmed requests
     * @see BACnetServer#registerConfirmedServiceHandler
     * @see BACnetServer#registerObjectSupport
     * @see BACnetServer#registerNpduServiceHandler
     * @param serviceChoice A BACnetServicesSupported Type
     * @param service       Service executor to run.
     */
    public void registerUnconfirmedServiceHandler(BACnetServicesSupported serviceChoice, IBACnetServiceExecutor service) {
        servicesSupported.add(serviceChoice);
        unconfirmedServicesSupported.put(new Integer(serviceChoice.getServiceChoice()), service);
    }


    /**
     * Finds the handler for an unconfirmed service choice
     * Used to get the unconfirmed service handler
     * @param serviceChoice   BACnet Service choice assigned to request.
     * @return Registered handler of NULL if none registered for code
     */
    private synchronized IBACnetServiceExecutor findUnconfirmedServiceHandler(int serviceChoice) {
        if (unconfirmedServicesSupported.containsKey(serviceChoice))
            return unconfirmedServicesSupported.get(serviceChoice);
        else
            return null;
    }

    /**
     * Register NPDU Handlers
     * This routine allow network layer messages to be processed
     * by the device in much the same way as the APCI messages
     * are processed.
     * @see BACnetServer#registerConfirmedServiceHandler
     * @see BACnetServer#registerUnconfirmedServiceHandler
     * @see BACnetServer#registerObjectSupport
     * @param service Registered service executor
     */
    public void registerNpduServiceHandler(INetworkServiceExecutor service) {
        // cast the NetLayer to a BACnetRouterNetLayer to allow registration of NPDU handlers of router packets
        BACnetRouterNetLayer routerNetLayer = (BACnetRouterNetLayer) myProtocol.getNetLayer();
        routerNetLayer.getNetworkMessageServer().registerServiceExecutor(service);
    }

    public void unregisterNpduServiceHandler(int messageType) {
        // cast the NetLayer to a BACnetRouterNetLayer to allow unregistration of NPDU handlers of router packets
        BACnetRouterNetLayer routerNetLayer = (BACnetRouterNetLayer) myProtocol.getNetLayer();
        routerNetLayer.getNetworkMessageServer().unregisterServiceExecutor(messageType);
    }

    /**
     * Adds a packet to be processed
     * If the receive queue is full the packet will be dropped.
     * @param p BACnet packet
     */
    public void addPacketToProcess(BACnetPacket p) {
        // Packets that arrive before start or after close are silently discarded and are not
        // counted as dropped.
        if (deviceServerProcessingThread != null )
            deviceServerProcessingThread.addPacket( p );
    }


    /**
     * Close the thread started by the start method
     * @see BACnetServer#start
     */
    public void close() {
        // This must follow start. If no thread is running, deviceServerProcessingThread is null
        // and this call throws NullPointerException.
        deviceServerProcessingThread.closeThread();

        // join can wait up to one poll interval (100 ms) plus any handler still running.
        try { deviceServerProcessingThread.join();} catch( InterruptedException e) {/* ignore */}

        deviceServerProcessingThread = null;
    }

    /**
     * Start the server thread
     * Creates a thread to process received packets.
     */
    public void start(String name) {
        if( deviceServerProcessingThread == null ) {
            deviceServerProcessingThread = new DeviceServerProcessingThread();
            deviceServerProcessingThread.setName(name + " Server Processing Thread");
            deviceServerProcessingThread.start();
        }
    }


    /**
     * Test if server thread is alive
     * @see BACnetServer#start
     * @return boolean  true if server thread is alive.
     */
    public boolean isAlive() {
        if (deviceServerProcessingThread == null)
            return false;

        return( deviceServerProcessingThread.isAlive( ));
    }

    /**
     * Respond with a negative response
     * This routine will send error, reject, or abort
     * responses to the originator of a request with a
     * reason code.
     * @see BACnetServer#confirmed_response
     * @param rp         Received packet causing this response
     * @param apci_type  Type of negative response (error, reject or abort)
     * @param reason     Reason the message was rejected.
     * @param server     Value of the server bit in reject and abort responses
     */
    public void respondNegatively(BACnetPacket rp, short apci_type, int reason, boolean server) {
        statErrorResponseCount.mark();

        BACnetPacket response = rp.createResponsePacket();
        // A fresh 100-byte buffer is used because the received packet's buffer must not be
        // overwritten by the response.
        response.setBuffer(new ASNBuffer(100));
        response.resetWritePointers();

        try {
            switch (apci_type) {
                case 80: // error
                    response.setServiceChoice(rp.receivedServiceChoice);
                    // The service choice is copied from the request because an error response
                    // echoes the service it answers.
                    // AddListElement, RemoveListElement and CreateObject (8, 9, 10) answer with the
                    // error in tag 0 and the first failed element in tag 1 (0: none named).
                    int choice = rp.receivedServiceChoice;
                    if (choice == 8 || choice == 9 || choice == 10) {
                        response.encodeError(0, reason);
                        response.encodeUnsigned(1, 0);
                    } else
                        response.encodeError(-1, reason);
                    confirmed_response(response, (byte) 80);
                    break;

                case 96: // reject
                    // Reject and abort carry only a one-byte reason, so reason values above 255
                    // are truncated.
                    response.writeByte((byte) reason);
                    response.setServerBit(server);
                    confirmed_response(response, (byte) 96);
                    break;

                case 112: // abort
                    response.writeByte((byte) reason);
                    response.setServerBit(server);
                    confirmed_response(response, (byte) 112);
                    break;
            }
        } catch (CommException ce) {
            String s="Internal error occurred while attempting to respond negatively to a module.";
            if (trace.general)
                trace.error(s, ce);

            ce.logError(s);
        }
    }

    public String displayServicesSupported( ) {
        StringBuffer buf = new StringBuffer( );

        for( BACnetServicesSupported s: servicesSupported ) {
            buf.append(s.toString() + ", ");
        }
        return( buf.toString());
    }

    public Set<BACnetObjectsSupported> getObjectsRegistered( ) {
        return( objectsSupported );
    }

    public String getObjectsSupported( ) {
        // The bitstring is indexed by protocolValue. It starts with requiredSize zeros; add(index,
        // "1") inserts, which shifts later zeros right. The trailing trim then restores the
        // length. For example, with size 3 and object 1 registered: 000 becomes 0100, which is
        // trimmed to 010.
        ArrayList<String> myObjectsSupported = new ArrayList<String> (38);

        BACnetObjectsSupported objectsSupportedAll[] = BACnetObjectsSupported.values();

        int pr = myProtocol.getDevice().getProtocolRevision();
        int requiredSize = BACnet.getRequiredObjectSupportedSize(pr);

        for(int i = 0; i < requiredSize; i++)
            myObjectsSupported.add("0");
        
        for( BACnetObjectsSupported s: objectsSupportedAll ) {
            if( objectsSupported.contains(s))  {
                if(s.protocolValue() < requiredSize)
                    myObjectsSupported.add(s.protocolValue(), "1");
            }
        }

        // check and remove excess information
        while (myObjectsSupported.size() > requiredSize)
            myObjectsSupported.remove(myObjectsSupported.size()-1);

        StringBuffer buf = new StringBuffer();

        for (int i = 0 ;i<myObjectsSupported.size(); i++) {
            buf.append(myObjectsSupported.get(i));
        }

        return( buf.toString());
    }


    public String getServicesSupported( ) {
        ArrayList<String> myServicesSupported = new ArrayList<String>(43);

        BACnetServicesSupported servicesSupportedAll[] = BACnetServicesSupported.values();

        int pr = myProtocol.getDevice().getProtocolRevision();

        for( BACnetServicesSupported s: servicesSupportedAll ) {
            // This relies on enum constants being declared in order of non-decreasing required
            // revision, so break drops only later services. The list is built by inserting at
            // protocolValue, which equals declaration order, so bits come out in order.
            if (s.getRequiredRevision() > pr)
                break; // throw away extra bits

            if( servicesSupported.contains(s))  {
                myServicesSupported.add(s.protocolValue(), "1");
            } else {
                myServicesSupported.add(s.protocolValue(), "0");
            }
        }

        StringBuffer buf = new StringBuffer();

        for (int i=0 ;i<myServicesSupported.size(); i++) {
            buf.append(myServicesSupported.get(i));
        }

        return( buf.toString());
    }

    /**
     * Disable request timeouts for a received packet
     * When implementing services that send asynchronous responses, the request timeout
     * mechanism built into the TSM layer must be disabled.  This can be done on the BACnetPacket
     * which represents the original request.
     *
     * @see BACnetServer#addPacketToProcess
     * @param response       The request packet to disable timeouts for
     */
    public void disableRequestTimeout(BACnetPacket response) {
        myProtocol.getTSMLayer().disableRequestTimeout(response);
    }
}
