/*
 * Maps each named NPDU message type to a fixed integer code from 0x01 to 0x0a, and getValue
 * returns the code given to that constant's constructor.
 */
package com.callazo.green.addonsupport.bacnet.api.service.initiator.npdu;

/**
 * Network Protocol Data Unit (NPDU) message types
 */
public enum NpduMessageType {

    ICouldBeRouter(0x01),
    IAmRouter(0x02),
    RejectMessage(0x03),
    SlConnected(0x04),
    SlDisconnected(0x05),
    RouteTable(0x06),
    IAm(0x07),
    ResponseRouterPortInfo(0x08),
    IHave(0x09),
    ResponseServicePortRoutingInfo(0x0a);

    private int value;

    NpduMessageType(int val) {
        value = val;
    }

    public int getValue() {
        return value;
    }

}
