package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.PortInfoHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IRouter;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Network-layer handler for a plain, non-routing device: router-related messages are ignored, and
 * only Request-Router-Port-Info gets a reply.
 */
public class IPDeviceOnePort implements IRouter {
    private static final CJTrace trace = new CJTrace(IPDeviceOnePort.class);
    BACnetProtocol protocol;

    public IPDeviceOnePort(BACnetProtocol protocol) {
        this.protocol = protocol;
    }

    public int getNetwork() {
        return protocol.getNetworkNumber();
    }

    public BACnetAddress getAddress() {
        // The address is recomputed on each call from the current network number and the data link
        // MAC, so it follows any change to either.
        return new BACnetAddress(getNetwork(), protocol.getDataLink().getAddress().getMacAddress());
    }

    @Override
    public boolean isRouter() {
        return false;
    }

    @Override
    public void processWhoIsRouter(BACnetPacket p) {
        // since we're not a router, we don't care about others being routers
    }

    @Override
    public void processRequestRouterPortInfo(BACnetPacket p) {
        String msg;

        // Let PortInfoHelper decode it
        PortInfoHelper portHelper = new PortInfoHelper(p.getSourceAddress(), protocol);
        try {
            // A decode failure is only logged; a response is still encoded and sent below, from
            // whatever state the helper is left in.
            portHelper.decodeRequest(p.getAsnBuffer());
        } catch (CommException e) {
            // not going to worry about this failing -- if it fails, then
            // the originator gave us bad data (not our concern).  Log the
            // failure to the trace for information/debugging, though
            if (trace.on) {
                msg = "Unexpected data from module " + p.getSourceAddress()
                        + ".  Failure Reason: bad network layer message: " + e.getReason();
                trace.error(msg, e);
            }
        }

        // And tell it to encode its response
        try {
            BACnetPacket responsePacket = portHelper.encodeResponse(p.getSourceAddress());
            protocol.getNetLayer().processOutgoingMessage(responsePacket);
        } catch (CommException e) {
            msg = "Could not encode our response to Port Info Request.  " + "Reason: " + e.getReason();
            if (trace.on) {
                trace.error(msg, e);
            }
            // The encode failure is logged through the exception even when the trace is off,
            // unlike the decode failure above.
            e.logError(msg);
        }
    }

    @Override
    public void processInitializeRoutingTable(BACnetPacket p) {
        // we aren't a router, so ignore
    }

    @Override
    public void processRequestServicePortRouting(BACnetPacket p) {
        // we aren't a router, so ignore
    }

}
