/*
 * Application layer of the BACnet stack. It hands outgoing unconfirmed requests, confirmed
 * requests and responses to the TSM layer, and queues incoming packets on the protocol's server.
 * init must run before any send, because it wires in the protocol, device and TSM layer and
 * creates the statistics the send methods update. Confirmed sends get a fresh invoke id from the
 * protocol and are timed, and a device timeout comes back as a null reply instead of an exception.
 * Stack listener registration is forwarded to the device.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackTimerStatistic;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.AppLayer;
import com.callazo.green.commbase.CommTimer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class BACnetAppLayer extends AppLayer {
	private static final CJTrace trace = new CJTrace(BACnetAppLayer.class);

	private BACnetTSMLayer myTSMLayer;
	private BACnetProtocol myProtocol;
	private BACnetDevice myDevice;


	public BACnetAppLayer() { }

	public void init(BACnetProtocol protocol) {
		myProtocol = protocol;
		// The send methods update these statistics, so they depend on init having run first.
		createStatistics(myProtocol.getStatisticsFactory());
		myDevice = protocol.getDevice();
		myTSMLayer = protocol.getTSMLayer();
		super.init();
	}
	
	private IStackMeterStatistic statUnconfirmedSend;
	private IStackTimerStatistic statConfirmedSend;

	void createStatistics(IStackStatisticsFactory factory) {
		IStackStatisticsFactory appFactory = factory.createFactory("applayer");
		statUnconfirmedSend = appFactory.createMeterStatistic("unconfirmed.send");
		statConfirmedSend = appFactory.createTimerStatistic("confirmed.send");
	}

	public void registerStackListener(StackListener obs) { myDevice.registerStackListener(obs); }
	public void unregisterStackListener(StackListener obs) { myDevice.unregisterStackListener(obs); }

	public void close() {
		// The TSM layer is closed before the base class and then dropped, so any send after close
		// finds no TSM layer and fails.
		myTSMLayer.close();

		super.close();

		myTSMLayer = null;
	}

	// Unconfirmed Outgoing packets here.
	public void sendUnconfirmed(Packet genericPacket) throws CommException {
		BACnetPacket p = (BACnetPacket)genericPacket;
		myProtocol.getStatGroup().unconfOut();
		statUnconfirmedSend.mark();
		// Passes type byte 16, unlike the 0 used for confirmed requests; no reply is used, so the
		// return value is ignored.
		myTSMLayer.send_request(p,(byte) 16);
	}

	// Set up a timing message to measure how long it takes a device to respond to our request.
	// Returns null if the protocol isn't running or the device timed out.
	public BACnetPacket sendConfirmed(BACnetPacket genericPacket) throws CommException {
		// When the protocol is stopped, returns null at once without counting or timing anything.
		if(myProtocol.isRunning() == false)
			return null;
		
		BACnetPacket preturn = null;
		BACnetPacket p = genericPacket;
		myProtocol.getStatGroup().confOut();
		statConfirmedSend.start();

		CommTimer t = new CommTimer();

		// Each confirmed request takes the next invoke id from the protocol before it is sent.
		byte invokeID = myProtocol.nextInvokeID();
		p.setInvokeID(invokeID);

		try {
			preturn = myTSMLayer.send_request(p, (byte) 0);
		} catch(BACnetException e){
			// Only the device-timeout reason becomes a null reply; every other BACnetException is
			// traced and rethrown.
			if(e.getReason() == BACnetErrorException.buildReason(BACnetErrorException.ERROR_DEVICE, BACnetErrorException.ERROR_TIMEOUT)){
				preturn = null;
			} else {
				if (trace.general) trace.error("BACnetException during communication - " + e.getMessage());
				throw(e);
			}
		} catch(CommException e) {
			if (trace.general) trace.error("CommException during communication - " + e.getMessage());
			throw(e);
		} finally {			
			// Runs on success, timeout and failure alike, so the response time is always recorded
			// and the timer statistic always closed.
			myProtocol.getStatGroup().responses(t.elapsed());
			statConfirmedSend.close();
		}
			
		return preturn;
	}

	// Send responses here.
	public void confirmed_response(BACnetPacket p, int APCI_Type) {
		// The int type is narrowed to a byte, so only its low 8 bits reach the TSM layer.
		myTSMLayer.send_response(p, (byte) APCI_Type);
	}

	// All incoming packets here.
	protected void receive_request(BACnetPacket p) {
		// Only queues the packet for the server, so this method returns without processing it.
		myProtocol.getServer().addPacketToProcess(p);
	}

}
