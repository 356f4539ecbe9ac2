/*
 * Sends a BVLC request, retries it and waits for the matching reply from the receive side. Before
 * sending, the caller's notify object is registered under the destination MAC and subnet, or under
 * function 5 for an Address-Resolution broadcast. The receive path calls setResults, which removes
 * the waiter keyed by the reply's source, or by its function, and wakes it. The sender then throws
 * for no reply or for a BVLC-Result with a non-zero code, and otherwise returns the reply buffer.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetBVLCSender;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJTrace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BVLCHelper {
    private final static CJTrace trace = new CJTrace(BVLCHelper.class);
    private final BACnetBVLCSender datalink;
    /**
     * Number of send attempts, and the wait per attempt in milliseconds as Object.wait takes it.
     */
    private final int BVLCretries;
    private final int BVLCtimeout;

    public BVLCHelper(BACnetBVLCSender BVLCDatalink, int retries, int timeout) {
        this.datalink = BVLCDatalink;
        this.BVLCretries = retries;
        this.BVLCtimeout = timeout;
    }

    /**
     * The monitor on myAck is taken before registering and sending, so setResults, which
     * synchronizes on the same object, cannot notify until wait releases it and the reply cannot
     * be missed. With 3 retries and 2000 ms the request goes out at most 3 times, each a fresh
     * clone, over about 6 seconds. An interrupt just ends that wait early and uses up the attempt.
     */
    public Buffer sendBVLCMessageAndWaitWithRetries(BACnetPacket packet, byte BVLCType) throws CommNoResponseException, BACnetClientException {
        BVLCMessageNotify myAck = new BVLCMessageNotify();
        synchronized (myAck) {
            if(BVLCType == 3){
                //when doing a broadcast of Address Resolution, we send a VMAC type of address.
                registerBroadcastWaiting((byte) 5, myAck);
            } else {
                // The network-layer destination is preferred, falling back to the data-link
                // destination.
                Address destination = packet.getDestinationAddress() == null ?
                    packet.getDLDestinationAddress() : packet.getDestinationAddress();
                registerWaiting(destination, myAck);
            }
            for (int i = 0; i < BVLCretries; i++) {
                datalink.sendDataLinkMessage((BACnetPacket) packet.clone(), BVLCType);
                try {
                    myAck.wait(BVLCtimeout);
                } catch (InterruptedException e) {
                }
                if (myAck.packet != null)
                    break;
            }
            if (myAck.packet == null)
                throw new CommNoResponseException("Module failed to respond to BVLC message after " +
                    BVLCretries + " attempts in " + BVLCtimeout + " millis. ");

            if (myAck.isNak()) {
                String msg = "Response from module was NAK with code=0x" + Integer.toHexString(myAck.getErrorCode()) + ".";
                if (trace.detail)
                    trace.info(msg);
                throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE, msg);
            }
            return myAck.packet.getBuffer();
        }
    }

    public void setResults(Packet packet, byte function) {
        if (trace.detail)
            trace.info("Set Results: " + outstandingRequests.size() + " Source: " + packet.getSourceAddress() +
                " Function: " + function);

        // a simple key will be the source address of the incoming request
        IDLNotifyWithType request;
        // An Address-Resolution-ACK answers a broadcast, so it is matched by its function code
        // alone.
        if(function == 5){
            request = outstandingBroadcastRequests.remove(function);
        } else {
            Address key = null;
            Address sourceAddress = packet.getSourceAddress();
            if (sourceAddress != null) {
                // Built from MAC and subnet only, the same way registerWaiting builds its key, so
                // the two compare equal; a null source gives a null key, which matches a waiter
                // registered with a null destination.
                key = new Address(sourceAddress.getMacAddress(), sourceAddress.getSubnet());
            }
            request = outstandingRequests.remove(key);
        }

        if (request != null) {
            // Taken on the waiter's monitor, which the sender holds except while in wait, so the
            // notify reaches that waiting thread.
            synchronized (request) {
                request.setResults(packet, function);
                request.notify();
            }
        }
    }

    /**
     * One waiter per destination key: a second request to the same destination before the first
     * reply replaces the first waiter. It is synchronized so sender threads and setResults can use
     * it at the same time.
     */
    private final Map<Address, IDLNotifyWithType> outstandingRequests = Collections.synchronizedMap(new HashMap<Address, IDLNotifyWithType>());

    //only used for packet type code like BVLC-Address-Resolution-ACK when key lookup does not work.
    private final Map<Byte, IDLNotifyWithType> outstandingBroadcastRequests = Collections.synchronizedMap(new HashMap<Byte, IDLNotifyWithType>());

    void registerWaiting(Address destination, IDLNotifyWithType notifyObject) {
        // a simple key will be the source address of the incoming request
        Address key = null;
        if (destination != null) {
            key = new Address(destination.getMacAddress(), destination.getSubnet());
        }
        outstandingRequests.put(key, notifyObject);
    }

    void registerBroadcastWaiting(Byte type, IDLNotifyWithType notifyObject) {
        outstandingBroadcastRequests.put(type, notifyObject);
    }

    interface IDLNotifyWithType {
        void setResults(Object packet, byte type);
    }

    /**
     * Holds the reply handed over by setResults; packet stays null until a reply arrives, which is
     * how the sender detects a timeout.
     */
    class BVLCMessageNotify implements IDLNotifyWithType {
        BACnetPacket packet = null;
        byte type = 0;
        int errorCode = 0;

        public void setResults(Object data, byte type) {
            this.packet = (BACnetPacket) data;
            this.type = type;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /****
         * Checks whether the reply is a BVLC-Result with a non-zero result code, and records that code.
         * @return boolean true if a NAK response from a module.
         */
        public boolean isNak() {
            try {
                // Only a BVLC-Result (function 0) can be a NAK, and any other reply function
                // counts as success. The result code is the first two payload bytes, high byte
                // first: 0x00 0x30 gives 48, reported as code 0x30.
                if (type != 0)
                    return false;
                byte result1 = packet.getBuffer().readByte();
                byte result2 = packet.getBuffer().readByte();
                int result = (result1 << 8) + result2;
                if (result == 0 )
                    return false;
                else {
                    errorCode = result;
                    if (trace.detail)
                        trace.info("BVLC request failed.  Result=" + result);
                    return true;
                }
            } catch (CommException e) {
                // A payload too short to read marks the reply as a NAK with code 99.
                errorCode = 99;
                if (trace.general)
                    trace.error("BAD BVLC Message reply " + e);
                return true;
            }
        }


    }

}
