/*
 * Body-less CHECK_ALIVE message: only the common preamble is sent, and it keeps the base ack rule.
 */
package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CheckAlive extends AlarmMessage {
    public String getType() {
        return AlarmMessage.TYPE_CHECK_ALIVE;
    }

    void encode(ObjectOutputStream os, int targetRev) throws IOException {
    }

    void decode(ObjectInputStream is, int targetRev) throws IOException {
    }

}
