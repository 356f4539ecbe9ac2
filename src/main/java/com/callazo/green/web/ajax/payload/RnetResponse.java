/*
 * Bean payload holding a jump location and a state under the fixed type id "reqRnet", which
 * MessagePayload.setPayloadBean copies into the message type.
 */
package com.callazo.green.web.ajax.payload;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

public class RnetResponse implements MessagePayloadableInterface {

    String jumpLocation;
    String state;
    
    public String getMessageTypeId() {
        return "reqRnet";
    }

    /**
     * No-op, so every instance keeps reporting "reqRnet".
     */
    public void setMessageTypeId(String messageTypeId) {
        // do nothing
    }

    public String getJumpLocation() {
        return jumpLocation;
    }

    public void setJumpLocation(String jumpLocation) {
        this.jumpLocation = jumpLocation;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    
}
