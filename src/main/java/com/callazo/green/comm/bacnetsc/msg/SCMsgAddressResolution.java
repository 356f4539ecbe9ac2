/*
 * Address-Resolution message without a payload; SCMsgBase encodes it empty and rejects payload
 * bytes.
 */
package com.callazo.green.comm.bacnetsc.msg;

public class SCMsgAddressResolution extends SCMsgBase {

    /*
    There is no payload.
     */

    @Override
    public String toString() {
        return "SCMsgAddressResolution{" +
                '}';
    }

}
