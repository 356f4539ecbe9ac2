/*
 * Disconnect-Request message without a payload; SCMsgBase encodes it empty and rejects payload
 * bytes.
 */
package com.callazo.green.comm.bacnetsc.msg;

public class SCMsgDisconnectRequest extends SCMsgBase {

}
