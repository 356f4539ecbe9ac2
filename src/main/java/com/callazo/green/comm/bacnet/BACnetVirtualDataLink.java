/*
 * In-memory BACnet data link that moves packets through paired queues instead of a network, for
 * lab testing. send wraps each packet, with its link-layer destination and this link's address,
 * into a VDLPacket on the transmit queue. read takes VDLPackets from the receive queue and
 * restores the source address, and process hands packets to the protocol's network layer. Traffic
 * statistics and an optional ITrafficWatcher see both directions, and start(name, protocol)
 * supplies the network layer that process needs.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRoutingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetRoutingTableImpl;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.BaseDataLink;
import com.callazo.green.commbase.DLStatGroup;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.TimeUnit;

/**
 * This is a virtual BACnet datalink.
 * It connects to other virtual DataLinks so you can test your app in 
 * the lab.
 *
 */
public class BACnetVirtualDataLink extends BaseDataLink implements BACnetDataLink, VirtualDataLink {
	private final static CJTrace trace = new CJTrace(BACnetVirtualDataLink.class);
	private static final boolean debug = false;

	private BACnetAddress myAddress;
	/**
	 * Only txQueue is written and only rxQueue is read in this class.
	 */
	private VDLQueue rxQueue;
	private VDLQueue txQueue;
	
	private ITrafficWatcher capture;
	private BACnetNetLayer netLayer;
	private BACnetRoutingTable routingTable;

	public BACnetVirtualDataLink(BACnetAddress address) {
		super();

		this.myAddress = address;
		this.rxQueue = new VDLQueue();
		this.txQueue = new VDLQueue();
		this.DLObservable = new DLStatGroup("VirtualDataLink", 1000000);
		// The routing table is scoped to this link's own network number.
		this.routingTable = new BACnetRoutingTableImpl(myAddress.getNetwork());
	}

	public String toString() {
		return myAddress.toString();
	}
	public VDLQueue getReceiveQueue() {
		return rxQueue;
	}
	public VDLQueue getTransmitQueue() {
		return txQueue;
	}
	public void registerCapture(ITrafficWatcher capture) {
		this.capture = capture;
	}
	public void DL_CONNECT_request() {
	}
	public void DL_DISCONNECT_request() {
	}
	public BACnetRoutingTable getRoutingTable() {
		return routingTable;
	}

	public void send(BACnetPacket p) {
		send((Packet)p);
	}
	public Address getAddress() {
		return myAddress;
	}

	public void send(Packet inp) {
		BACnetPacket p = (BACnetPacket)inp;
		
		// Locking keeps the statistics update, capture call and enqueue for one packet from
		// interleaving with another sender's.
		synchronized(this) {
			DLObservable.updateRawOut(p.getData().length);

			VDLPacket vdlp = new VDLPacket( p.getDLDestinationAddress(), myAddress, p);

			if( trace.verbose) 
				trace.info("OUT("+myAddress + "->" + vdlp.getDestination()+"): "+debugDump(p));

			if (capture != null) {
				capture.watch_packet( vdlp.getSource(), vdlp.getDestination(), vdlp.getBACnetPacket() );
			}

			txQueue.send( vdlp );
		}
	}

	protected void initializeDataLink() throws CommException {
		if( toString().equals("48801:66"))
			System.out.println("here");
		System.out.println("VirtualDataLink " + this + " initialized. rq="+rxQueue + " tq="+txQueue);
	}
	protected void closeDataLink() {
	}

	protected void process(Packet p) {
		netLayer.networkProcess(p);
	}

	protected Packet read() throws InterruptedException {
		VDLPacket vdlp;
		do {
			try {
			// Waits at most three seconds per try and loops until a packet arrives. Any exception
			// from receive, not only an interrupt, is rethrown as InterruptedException.
			vdlp = rxQueue.receive(3, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new InterruptedException();
			}
		} while (vdlp == null);

		BACnetPacket p = vdlp.getBACnetPacket();

		// The sender's address travels in the wrapper, so it is copied onto the packet before the
		// network layer sees it.
		p.setSourceAddress(vdlp.getSource());
		
		if( trace.verbose ) 
			trace.info("IN("+myAddress + "): " + debugDump(p) );
		if (capture != null)
			capture.watch_packet(vdlp.getSource(), vdlp.getDestination(), p);
		DLObservable.updateRawIn(p.getPacketSize());

		return p;
	}

	public void start(String name, BACnetProtocol protocol) throws CommException {
		super.start(name);
		// netLayer is assigned only here, after the base start, and process throws
		// NullPointerException while it is still null.
		this.netLayer = protocol.getNetLayer();
	}

	public boolean isHalfRouter() {
		return false;
	}
}
