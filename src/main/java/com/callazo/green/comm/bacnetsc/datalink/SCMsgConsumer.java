/*
 * Callback taking a packet frame together with its SCMsgBase message, the same shape as
 * SCDatalink.messageConsumer.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.comm.bacnetsc.msg.SCMsgBase;

public interface SCMsgConsumer {
    void accept(SCPacket packetFrame, SCMsgBase scMsg);
}
