/*
 * Receives an incoming message with its apduSA value and names the message type it handles.
 */
package com.callazo.green.addonsupport.bacnet.api.service.initiator.npdu;

public interface NpduMessageHandler {

    void messageReceived(int apduSA, Object rxMessage);

    int getMessageType();

}
