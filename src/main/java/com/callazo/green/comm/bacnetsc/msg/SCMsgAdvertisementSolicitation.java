/*
 * Advertisement-Solicitation message with no payload; SCMsgBase encodes it empty and rejects
 * payload bytes.
 */
package com.callazo.green.comm.bacnetsc.msg;

public class SCMsgAdvertisementSolicitation extends SCMsgBase {
    // There is no payload.

    @Override
    public String toString() {
        return "SCMsgAdvertisementSolicitation{" +
                '}';
    }
}
