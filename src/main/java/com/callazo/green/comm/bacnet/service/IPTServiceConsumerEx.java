/*
 * Same contract as IPTServiceConsumer, except that process also receives a BACnetServer.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;

public interface IPTServiceConsumerEx {
    int getServiceNumber();
    void process(BACnetServer server,BACnetPacket packet);
    boolean useDeadList();
}
