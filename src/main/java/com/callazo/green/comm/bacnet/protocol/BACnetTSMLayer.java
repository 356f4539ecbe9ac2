package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is tasked with processing all BACnet TSM requests and
 * responses.  It also routes incoming packets to the application layer
 * or to the matching TSM worker.
 *
 */
public class BACnetTSMLayer
{

    private static final CJTrace trace = new CJTrace(BACnetTSMLayer.class);

    // Holds a reference back to the host object.
    private BACnetNetLayer myNetLayer = null;
    private BACnetProtocol myProtocol = null;

    // Maintains the set of outstanding client (master) TSM requests.
    private Map outstandingClientTSMs =
        new ConcurrentHashMap();

    // Maintains the set of outstanding server TSM requests.
    private Map outstandingServerTSMs =
        new ConcurrentHashMap();


    // Thread pool used to run the TSM worker transactions.  The number
    // of concurrently running workers is fixed at the pool size.
    private static final int NTHREADS =
        CommEnvironment.getIntProperty("bacnet.tsmthreads", 12);
    private final ExecutorService exec =
        Executors.newFixedThreadPool(NTHREADS);

    private int globalInvokeID = 0;
    private static int diagnose = CommEnvironment.getIntProperty("diagnose.invokeid", 0);


    /**
     * Initializes the transaction layer with a reference to the parent protocol instance
     * and the instance of the network layer contained within that protocol.
     *
     * @param protocol    the parent BACnetProtocol
     *
     */
    public void init(BACnetProtocol protocol) {
        myProtocol = protocol;
        myNetLayer = protocol.getNetLayer();
    }


    /**
     * Closes the transaction layer and frees references back to the
     * network layer that was opened.
     */
    public void close()
    {
        // Free references back to the network layer.
        myNetLayer.close();
        myNetLayer = null;
        exec.shutdown();
    }


    /**
     * This method grabs the next available invoke id.  It scans the range
     * [min, max] for an id that is not used by an outstanding client request.
     *
     * @param min
     * @param max
     * @return byte
     */
    public byte getNextInvokeID(int min, int max)
    {
    	//don't let the invokeIDs freeze
    	
    	int startedWith = globalInvokeID;
    	// Set once any candidate id is found in use, so the id finally chosen is logged only when
    	// at least one id was skipped.
    	boolean wrap = false;
    	// Loops until a free id is found. If every id in [min, max] is outstanding, the error is
    	// reported each time the scan comes back to the starting id and the loop keeps spinning
    	// until a worker is unregistered.
    	while (true)
    	{
    		// The id is advanced before testing, so the id handed out last is never returned again
    		// straight away while others are free.
    		globalInvokeID++;
    	    // Clamps a counter below the range up to min, for example when min is raised between
    	    // calls.
    	    if (globalInvokeID < min) {
                globalInvokeID = min;    	    	
    	    }
    	    // Wraps past max back to min. For example, with min=0 and max=255, the id after 255 is
    	    // 0.
    	    if (globalInvokeID > max) {
    	    	globalInvokeID = min;
    	    }
    	    // Only client transactions are checked. Server workers key on ids chosen by the remote
    	    // side, so they never block an outgoing id.
    	    if (isOutstanding(globalInvokeID)) {
    	   	    if (diagnose == 1) {
                    CommEnvironment.logError(99, "Can't use id: " + globalInvokeID + " Trying again.");
    	   	    }
                wrap = true;
    	    	// This equality is reached only after a full lap through the range, so the error
    	    	// marks that every id is currently taken.
    	    	if (startedWith == globalInvokeID) {
    	    		String msg = "Could not find available invoke id.  Current id is: " + startedWith;
    	    	    CommEnvironment.writeBACnetDebugError(msg, null);
    	    	    trace.error(msg);    	    		
    	    	}
    	    } else {
    	   	    if (wrap && diagnose == 1) {
    	   	   	    CommEnvironment.logError(99, "Using id: " + globalInvokeID);
    	   	    }
    	   	    break;
    	    }
    	}
        
        // The cast keeps the low 8 bits. Callers passing a max above 255 would get ids that
        // collide after truncation.
        return (byte) globalInvokeID;
    }
 
    /**
     * Compares only the invoke id and ignores the destination, so an id in use toward any device
     * blocks it for all devices.
     */
    private boolean isOutstanding(int invokeID) {
    	// Iterates a snapshot of the keys so that concurrent registering and unregistering cannot
    	// disturb the scan.
    	Set n = new HashSet(outstandingClientTSMs.keySet());
        Iterator it = n.iterator();
        while (it.hasNext()) {
        	BACnetPacket.PacketKey key = (BACnetPacket.PacketKey) it.next();
        	// Both sides are narrowed to byte, so the comparison matches however the stored key
        	// sign-extends.
        	if (key.invokeID == (byte)invokeID) {
        		return true;
        	}
        }
    	
    	return false;
    }


    /**
     * Cancels the matching worker and drops it from the outstanding maps. When no worker matches,
     * nothing happens.
     */
    public void cancelTSM(BACnetPacket pkt, boolean server) {
    	
    	TSM_Worker w = findOutstandingTSM(pkt, server);
    	
    	if (w != null) {
    		w.cancel();
            unregisterWorker(w);
    	}

    }
    
    /**
     * Returns null when no matching worker is outstanding.
     */
    public TSM_Worker.WorkerStates showTSMState(BACnetPacket pkt, boolean server) {
    	
    	TSM_Worker w = findOutstandingTSM(pkt, server);
    	
    	if (w != null) {
    		return w.getWorkerState();
    	}
    	
    	return null;
    }

    /**
     * Builds a diagnostic listing of every outstanding key and worker name, clients first and then
     * servers.
     */
    public String showOutstandingTSMs() {
    	StringBuffer strbuf = new StringBuffer();
    	
    	strbuf.append("Clients:\n");
    	Collection<BACnetPacket.PacketKey> keys = outstandingClientTSMs.keySet();
    	for (BACnetPacket.PacketKey w : keys)
    	{
    		// A worker removed after its key was read makes this null, and getName would then
    		// throw.
    		TSM_Worker worker = (TSM_Worker) outstandingClientTSMs.get(w);
    		strbuf.append(w.toString() + ":" + worker.getName() + "\n");
    	}
    	
    	strbuf.append("Servers:\n");
    	Collection<BACnetPacket.PacketKey> keys2 = outstandingServerTSMs.keySet();
    	for (BACnetPacket.PacketKey w : keys2)
    	{
    		TSM_Worker worker = (TSM_Worker) outstandingServerTSMs.get(w);
    		strbuf.append(w.toString() + ":" + worker.getName() + "\n");
    	}

    	return strbuf.toString();
    }
    /**
     * Removes workers from the maps while iterating their live value views. ConcurrentHashMap's
     * weakly consistent iterators allow this.
     */
    public void shutdownAllTSMs() {
    	Collection<TSM_Worker> values = outstandingClientTSMs.values();
    	for (TSM_Worker w : values)
    	{
    		w.cancel();
            unregisterWorker(w);
    	}
    	
    	values = outstandingServerTSMs.values();
    	for (TSM_Worker w : values)
    	{
    		// A server worker in WAIT_FOR_IDLE is kept by unregisterWorker, so it stays in the map
    		// even after it is cancelled here.
    		w.cancel();
            unregisterWorker(w);
    	}
    }

    /**
     * Processes all outgoing BACnet services requests.
     */
    protected BACnetPacket send_request(BACnetPacket p, byte APCI_Type)
        throws CommException
    {

    	// Sends through a client worker, which registers under the packet's worker key before the
    	// transaction starts. The call returns the worker's result packet.
    	if (trace.detail) {
    		trace.info("send_request: InvokeID="+p.getInvokeID()+" PDU="+APCI_Type);
    	}

        // Unconfirmed request: send directly without a TSM worker.
        if (APCI_Type == 16) {

            // PDU type 16 is handled as unconfirmed here: no worker is registered and null is
            // returned.
            p.setPDUType(APCI_Type);

            // Created cloned packet so we can update APCI
            // without messing up w/ referenced packet.
            BACnetPacket copy = (BACnetPacket) p.clone();
            // The APCI is built on the clone so the caller's packet keeps its own header state.
            copy.constructAPCI();
            myNetLayer.send(copy, false);
            return null;

        }

        // Registration happens before startTransaction, so a fast response can already find this
        // worker.
        TSM_Worker tsmworker = null;
        tsmworker = createClientWorker(p, APCI_Type);
        BACnetPacket preturn = tsmworker.startTransaction(exec);
        return preturn;

    }

    /**
     * Processes incoming confirmed BACnet services requests.
     */
    protected void confirmed_indication(BACnetPacket p)
        throws CommException
    {

        // Pass request off to APDU layer for processing.
    	if (trace.detail) {
    		trace.info("confirmed_indication: ");
    	}

        // Hands the request to the application layer without checking isAppCommEnabled, unlike
        // unconfirmed_indication.
        myProtocol.getAppLayer().receive_request(p);

    }

    /**
     * Reports an error indication to local TSM instances.
     * @param network - network number
     * @param msg - error message
     * @param e - exception
     */
    void report_indication(int network, String msg, Exception e)
    {
        if (!outstandingClientTSMs.isEmpty())
        {
            // Copies the values because reportDataLinkError may unregister workers while the loop
            // is running.
            Collection<TSM_Worker> workersCopy = new ArrayList<TSM_Worker>(outstandingClientTSMs.values());
            for (TSM_Worker worker : workersCopy) {
                // Only client workers aimed at the failing network are told about the data link
                // error.
                if (worker.getWorkerKey().address.getNetwork() == network)
                    worker.reportDataLinkError(msg, e);
            }
        }

    }

    /**
     * Processes incoming unconfirmed BACnet services requests.  No
     * TSM is needed to handle these packets.
     */
    protected void unconfirmed_indication(BACnetPacket p)
        throws CommException
    {
    	if (trace.detail) {
    		trace.info("unconfirmed_indication: ");
    	}

        // Unconfirmed requests are dropped silently while application communication is disabled.
        if (myProtocol.getServer().
            isAppCommEnabled(p, false, false)){

            // Pass request off to APDU layer for processing.
            myProtocol.getAppLayer().receive_request(p);

        }

    }

    /**
     * Sends a response message back to a requestor.
     */
    protected void send_response(BACnetPacket p, byte APCI_Type)
    {

    	if (trace.detail) {
    		trace.info("send_response: InvokeID="+(p.receivedInvokeID & 0xFF)+" PDU="+APCI_Type);
    	}

        // A response has to match a server worker created by SERVER_indication. Otherwise it is
        // only traced and discarded.
        TSM_Worker tsmworker =
        findOutstandingTSM(p, true);

        if (tsmworker != null) {
            // Send response for specified request.
            tsmworker.sendResponse(p, APCI_Type);
        }
        else {
            // No matching server worker, so the response is dropped.
            trace.info("send_response: TSM_WorkerServer not found for InvokeID="
                       + (p.receivedInvokeID & 0xFF) + " PDU=" + APCI_Type + " Message dropped.");
        }

    }


    /**
     * Processes an incoming packet, dispatching it either as a server
     * request or as a response to an outstanding client request.
     */
    public void processReceived(Packet genericPacket)
    {
        BACnetPacket p = (BACnetPacket) genericPacket;

    	if (trace.detail) {
    		trace.info("processReceived: parsing APCI");
    	}

        try {

            // A parse failure throws CommException and is logged below. The packet is then neither
            // dispatched nor answered.
            p.parseIncomingAPCI();

        	if (trace.detail) {
        		trace.info("processReceived: InvokeID="+(p.getReceivedInvokeID() & 0xFF));
        	}

            // Class will either be dealing with a confirmation
            // or an indication packet.
            if (p.isIncomingRequest()) {

            	if (trace.general) {
            		trace.info("Incoming Server Request: PDUType="+p.receivedPduType);
            	}

                // This is a server request not a client
                // response so process accordingly.
                if (p.receivedPduType ==
                    16) {

                    unconfirmed_indication(p);
                } else {
                    // Every non-16 incoming request goes through a server worker, including
                    // segment acks for a transaction already running.
                    SERVER_indication(p);
                }

            } else {

            	if (trace.detail) {
            		trace.info("Incoming Client Response: PDUType="+p.receivedPduType);
            	}

                // This is a response received from a client
                // request we sent earlier so process it.
                CONF_SERV_confirm(p);

            }

        } catch (CommException e) {
        	if (trace.general) {
        		trace.error("Received unknown packet type from module "+p.getSourceAddress()+".  Reason: "+e.getReason(), e);
        	}
            e.logError("Unexpected data from module " + p.getSourceAddress() +
                        ".  Failure Reason: bad packet type: " +
                        e.getReason());
        }
    }

    /**
     * This method is called to process an incoming packet
     * from a master control device.  This method looks for
     * the appropriate outstanding server TSM and reports
     * the request/confirmation to the identified server.
     */
    private void SERVER_indication(BACnetPacket p)
        throws CommException
    {

        // Locate existing worker.
    	if (trace.detail) {
    		trace.info("SERVER_indication: Received incoming packet checking for TSM Worker.");
    	}

        // If this is a new request and application layer communication is enable, then create a new server worker.
    	if (myProtocol.getServer().
            isAppCommEnabled(p, false, true)){

            // A matching server worker means a later packet in a transaction already running, for
            // example a segment.
            TSM_Worker t =
            findOutstandingTSM(p, true);

            if (t == null) {

                // Only mode 4 keeps idle-waiting workers, so expired ones are purged before a new
                // worker is added.
                if (TSM_WorkerServer.j5WaitOnIdle == 4) {
                    removeWaitOnIdleServerWorkers();  // every new message, check for expired workers waiting on idle
                }
                if (trace.detail) {
                    trace.info("SERVER_indication: Creating new TSM Worker.");
                }
                t = createServerWorker(p, p.receivedPduType);

                // startTransaction hands the worker to the fixed pool. With all NTHREADS busy, it
                // queues.
                t.startTransaction(exec);

            } else {

            	if (trace.detail) {
            		trace.info("SERVER_indication: Found existing worker, notifying.");
            	}

                // Send request to server for processing.
                if (TSM_WorkerServer.j5WaitOnIdle == 4 && t.getWorkerState() == TSM_Worker.WorkerStates.WAIT_FOR_IDLE) {
                    t.restartTransaction(p, exec);  // start up old workers that are waiting on idle
                } else {
                    t.receiveResponse(p);
                }
            }
        }
    }


    /**
     * This method is called to process an incoming packet
     * from a slave control device.  This method looks for
     * the appropriate outstanding client TSM and reports
     * the confirmation to the identified worker.
     */
    private void CONF_SERV_confirm(BACnetPacket p)
        throws CommException
    {

        // Locate the matching request to this
        // incoming respond (confirmation).
        TSM_Worker t =
            findOutstandingTSM(p, false);

        if (t == null) {

        	if (trace.general) {
        		trace.error("Incoming msg without matching waiting request. Source="+
        				p.getSourceAddress().toString() + " " +
                        (p.getReceivedInvokeID() & 0xFF));
        	}

            // Unmatched confirmations are counted as drops and otherwise ignored.
            myProtocol.getStatGroup().confInDrop();

        } else {

        	if (trace.detail) {
        		trace.info("Incoming message matched with outgoing request: "+p.receivedPduType);
        	}

            t.receiveResponse(p);

        }
    }

    /**
     * This method creates an outgoing BACnet service request.  It
     * also creates a TSM_Worker and registers it with the protocol
     * so that the TSM layer can process everything.
     */
    private TSM_Worker createClientWorker(BACnetPacket pkt, byte APCI_Type)
    {
        pkt.setPDUType(APCI_Type);
        TSM_Worker tsmworker =
        new TSM_WorkerClient(myProtocol, pkt);
        registerWorker(pkt, tsmworker, false);
        return tsmworker;
    }


    /**
     * This method is used to take a received BACnet service request
     * and configure a TSM_Worker for processing it.
     */
    private TSM_Worker createServerWorker(BACnetPacket pkt, byte APCI_Type)
    {
        pkt.setPDUType(APCI_Type);

        TSM_Worker tsmworker =
        new TSM_WorkerServer(myProtocol, pkt);

        registerWorker(pkt, tsmworker, true);

        return tsmworker;
    }


    /**
     * This method is used to register a TSM Worker with the parent
     * TSM object.  The TSM will keep track of all referenced TSM_Worker
     * objects that are currently involved in a transmission.
     *
     * NOTE:  The key used to store this worker is the worker's own key.
     */
    private void registerWorker(BACnetPacket pkt, TSM_Worker worker, boolean server)
    {

        // Build a key that can be used for looking up the worker.
        BACnetPacket.PacketKey key = worker.getWorkerKey();

        if (server) {

            if (trace.verbose) {
            	trace.info("TSMLayer RegisterWorker (server): "+this);
            }

            // A new server worker with the same key silently replaces the old one, unlike the
            // client branch below, which logs it.
            outstandingServerTSMs.put(key, worker);

            if (trace.detail) {
            	trace.info("Registered : " + worker.getName() + " size: " + worker.getSize() + " Map size: " + outstandingServerTSMs.size());
            }

        } else {

            if (trace.verbose) {
            	trace.info("TSMLayer RegisterWorker (client): "+this);
            }

            if (trace.verbose) {
            	trace.info("Register Invoke id: "+(pkt.getInvokeID() & 0xFF));
            }

            // The client key includes the invoke id. A replacement here means getNextInvokeID
            // handed out an id still in use.
            TSM_Worker t = (TSM_Worker)
                outstandingClientTSMs.put(key, worker);

            if (t != null) {
                // Error worker was found.
            	trace.error("*** Register replaced: " + t);
            }

        }

    }

    /**
     * This method removes a TSM worker for this managing TSM class
     *
     * @param worker defines the worker obj to remove
     */
    protected void unregisterWorker(TSM_Worker worker)
    {

        if (worker == null) {
            return;
        }

        // Build a key that can be used for looking up the worker.
        BACnetPacket.PacketKey key = worker.getWorkerKey();

        if (trace.verbose) {
        	trace.info("TSMLayer UnregisterWorker: "+this+" worker: "+worker);
        }
        if (worker.isClient()) {
            if (trace.verbose) {
            	trace.info("Unregister Client Invoke id: "+(key.invokeID & 0xFF));
            }
            outstandingClientTSMs.remove(key);

        } else {
            // A server worker in WAIT_FOR_IDLE is kept registered so a later packet can restart
            // it. Only removeWaitOnIdleServerWorkers resets its state and removes it.
            if (worker.getWorkerState() == TSM_Worker.WorkerStates.WAIT_FOR_IDLE) {
                // Keep as local entry and return
            	if (trace.detail) {
            		trace.info("Keeping " + worker.getName() + " size: " + worker.getSize() + " Map size="+
                        outstandingServerTSMs.size());
            	}

                return;
            }

            if (trace.verbose) {
            	trace.info("Unregister Server Invoke id: "+(key.invokeID & 0xFF));
            }

            outstandingServerTSMs.remove(key);
        }
    }

    /**
     * This method is used to find an outstanding TSM Worker
     * that has been previously created on an outgoing or incoming
     * packet request.
     */
    private TSM_Worker findOutstandingTSM
    (BACnetPacket pkt, boolean server)
    {

        BACnetPacket.PacketKey key = null;

        // Build a key that can be used for locating the worker.
        if (server) {

            if (trace.verbose) {
            	trace.info("TSMLayer FindOutstanding (server): "+this);
            }

            // The server key comes from the packet itself, while the client key is built from the
            // source address below.
            key = pkt.createOrGetPacketKey(server);

            TSM_Worker t = ( (TSM_Worker)
                            outstandingServerTSMs.get(key) );

            if (t == null && trace.detail) {
                    trace.info("TSM not found for: Key="+key);
                    trace.info("Server TreeMap TSM: "+outstandingServerTSMs.toString());
            }

            return t;

        } else {

            if (trace.verbose) {
            	trace.info("TSMLayer FindOutstanding (client): "+this);
            }

            // The client key is built from the response's source address, which must equal the
            // destination key of the original request.
            key = pkt.createFromSource();

            TSM_Worker t = ( (TSM_Worker)
                            outstandingClientTSMs.get(key) );

            if (t == null) {
                BACnetAddress srcAddress = (BACnetAddress)pkt.getSourceAddress();
                if (CommEnvironment.getBoolProperty("devicesim.forcelocal", false)) {
                    // For devicesim testing: treat a source on our own network
                    // as local (network 0) and retry the lookup.
                    if (srcAddress.getNetwork() == myProtocol.getNetworkNumber()){
                        // This changes the packet's source address object in place. The retry
                        // finds the worker only if the key refers to that same address.
                        srcAddress.setNetwork(0);
                    }
                    t = ( (TSM_Worker) outstandingClientTSMs.get(key) );
                }
                if ((t == null) && trace.detail) {
                    trace.info("TSM not found for: Key="+key);
                    trace.info("Client TreeMap TSM: " + outstandingClientTSMs.toString());
                }

            }

            return t;
        }
    }

    private void removeWaitOnIdleServerWorkers(){
        List<TSM_Worker> oldWorkers = new ArrayList<TSM_Worker>();
        if (trace.general) {
            trace.info("Looking for expired workers: " + outstandingServerTSMs.size());
        }
        // Candidates are collected first and removed afterwards, so the map is never changed while
        // the check loop runs.
        for (Object tsmWorker : outstandingServerTSMs.values()) {
            TSM_Worker serverWorker = (TSM_Worker) tsmWorker;
            if (serverWorker.isWaitForIdleDone()) {
                oldWorkers.add(serverWorker);
            }
        }
        for (TSM_Worker worker : oldWorkers) {
            if (trace.detail) {
                trace.info("Removing old worker: " + worker.getName());
            }
            // Setting the state to IDLE is what lets unregisterWorker remove the worker. A worker
            // still in WAIT_FOR_IDLE is kept by it.
            worker.obs_state.setValue(TSM_Worker.WorkerStates.IDLE);  // to make sure it goes away ...
            worker.cancel();
            unregisterWorker(worker);  // remove the worker from the outstanding list
        }
        if (outstandingServerTSMs.size() > 0  && trace.on) {
            trace.info("After looking for expired workers: " + outstandingServerTSMs.size());
        }
    }

    public void disableRequestTimeout(BACnetPacket response) {
        TSM_Worker t = findOutstandingTSM(response, true);
        if (t != null) {
            t.disableRequestTimeout();
        }
    }
}
