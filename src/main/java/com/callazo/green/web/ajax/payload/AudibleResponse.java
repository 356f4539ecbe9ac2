/*
 * Bean payload holding a menu state and sound URI; MessagePayload.setPayloadBean takes its fixed
 * type id "alarmReq" as the message type and hands the bean to a Betwixter.
 */
package com.callazo.green.web.ajax.payload;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

public class AudibleResponse implements MessagePayloadableInterface {
    String menuState;
    String soundUri;
    
    public String getMenuState() {
        return menuState;
    }

    public void setMenuState(String menuState) {
        this.menuState = menuState;
    }

    public String getSoundUri() {
        return soundUri;
    }

    public void setSoundUri(String soundUri) {
        this.soundUri = soundUri;
    }

    public String getMessageTypeId() {
        return "alarmReq";
    }

    /**
     * Ignores the argument, so the id always stays "alarmReq".
     */
    public void setMessageTypeId(String messageTypeId) {
        // do nothing
    }

}
