/*
 * Checked exception with a text message, thrown by SCDatalink.sendBuilderPacket.
 */
package com.callazo.green.comm.bacnetsc.datalink;

public class SCException extends Exception {
        public SCException(String errdet) {
            super(errdet);
        }
    }
