/*
 * Broadcasts a four-byte network-layer message that announces a configured network number on the
 * local data links. start schedules a timed event. After the initial delay, the event walks the
 * data link manager's list and calls send for each link in okay state. sendForNetworkChange does
 * the same for a single link. send builds the payload and hands it to NetworkServiceHelper, which
 * addresses the packet as a local broadcast and passes it to the network layer. stop unschedules
 * the pending event.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;

public class NetworkNumberIsServiceInitiate implements INetworkServiceInitiator {

    private static final CJTrace trace = new CJTrace(NetworkNumberIsServiceInitiate.class);

    private static final int SEND_INITIAL_NNI_DELAY_SECONDS = 5;  // seconds

    private static final byte NETWORK_NUMBER_IS_CONFIGURED = 1;

    private final int messageType;

    private BACnetNetLayer networkLayer;

    private BACnetProtocol protocol;

    private final TimedEvent timedEvent = new SendInitialNNI();

    /**
     * This field is static, so each constructor call overwrites the delay that start uses on every
     * instance, and the most recently built instance decides it.
     */
    private static int initialDelay;

    public NetworkNumberIsServiceInitiate(final BACnetNetLayer netLayer, final BACnetProtocol protocol) {
        this.networkLayer = netLayer;
        this.protocol = protocol;
        this.messageType = 19;

        //Set default value
        NetworkNumberIsServiceInitiate.initialDelay = SEND_INITIAL_NNI_DELAY_SECONDS;
    }

    /**
     * Creates an initiator with the given initial delay.
     */
    NetworkNumberIsServiceInitiate(final BACnetNetLayer networkLayer, final BACnetProtocol protocol, int delay) {
        this.networkLayer = networkLayer;
        this.protocol = protocol;
        NetworkNumberIsServiceInitiate.initialDelay = delay;
        this.messageType = 19;
    }

    @Override
	public void start() {
        timedEvent.schedule(initialDelay);
	}

    @Override
	public void stop() {
        timedEvent.unschedule();
	}

    @Override
	public void send(final BACnetPacket packet, final int network, final int destNetwork, final int destDLNetwork) throws CommException {
        if (network == 0x0000) {
            // Should not send 0x0000; it should only be received as the value of an
            // empty or unconfigured network number
            return;
        }

		// The payload is the message type, then the network number's high byte and low byte, then
		// the configured flag. For network 0x1234 the bytes are 19, 0x12, 0x34, 1. Only the low 16
		// bits of network are written.
		final byte[] sendPayload = new byte[] {
				(byte) messageType,
				((byte) (network >> 8)),
				((byte) network),
				NETWORK_NUMBER_IS_CONFIGURED };

		NetworkServiceHelper.NETWORK_SERVICE_HELPER.sendLocalBroadcastPacket(networkLayer, packet, sendPayload, destNetwork, destDLNetwork);
	}

	@Override
	public void sendForNetworkChange(final BACnetDataLinkManager.DataLinkInfo dataLinkInfo) throws CommException {

        if (dataLinkInfo != null) {
            final int networkNumber = dataLinkInfo.getNetworkNumber();
            // The link's own number is passed as the network, the destination network and the data
            // link destination, so the broadcast is addressed to that link's own network.
            if (networkNumber != 0x00 && dataLinkInfo.isOkayState()) {
            	send(new BACnetPacket(), networkNumber, networkNumber, networkNumber);
            }
        } else {
            final String msg = "NNI initiator sendForNetworkChange(): Null data link info.";
            if (trace.general) trace.error(msg);
        }
	}

    @Override
    public int getMessageType() {
        return this.messageType;
    }

    /**
     * This class sends the NNI message on every data link in okay state after the initial delay.
     */
    final private class SendInitialNNI extends TimedEvent {
        @Override
        public String getName() {
            return "Send initial NNI";
        }

        @Override
        public void run() {
            if (trace.detail) trace.info("Sending initial NNI");

            for (final BACnetDataLinkManager.DataLinkInfo dataLinkInfo : protocol.getDataLinkManager().getDataLinkInfoList()) {
                if (dataLinkInfo.isOkayState()) {
                    final int networkNumber = dataLinkInfo.getNetworkNumber();

                    // The catch is inside the loop, so a failure on one link is logged and the
                    // remaining links are still sent. Links whose number is 0 pass this point but
                    // are silently skipped by send.
                    try {
                        if (trace.verbose) trace.info("Send NNI : " + dataLinkInfo.networkNumber);
                        send(new BACnetPacket(), networkNumber, networkNumber, networkNumber);
                    } catch (CommException e) {
                        final String msg = "NNI initiator: Not able to send initial NNI to network " + networkNumber;
                        if (trace.general) trace.error(msg, e);
                    }
                }
            }
        }
    }
}
