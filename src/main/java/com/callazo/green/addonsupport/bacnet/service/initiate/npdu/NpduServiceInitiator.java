/*
 * Pairs a message type number with the raw bytes that invoke produces.
 */
package com.callazo.green.addonsupport.bacnet.service.initiate.npdu;

public interface NpduServiceInitiator {
    int getMessageType();
    byte[] invoke();
}
