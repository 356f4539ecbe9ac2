/*
 * Base for message consumers: MessageRealm builds each subclass by reflection through this
 * WebBrowserSession constructor, sets its id, passes payloads to process, and calls close when the
 * realm closes.
 */
package com.callazo.green.web.ajax.foundation;

import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.List;

public abstract class Registrant {
    /**
     * MessageRealm checks this session is active before caching a new registrant.
     */
    protected WebBrowserSession wbs; //the webbrowsersession during object construction
    private String registrantId;

    public Registrant(WebBrowserSession wbs){
        this.wbs = wbs;
    }

    public void init(){
    }

    public void close() {

    }

    /**
     * Elements must be MessagePayload or payloadable types; others are dropped.
     */
    public abstract List process(MessagePayload incomingPayload);

    public String getRegistrantId() {
        return registrantId;
    }

    public void setRegistrantId(String registrantId) {
        this.registrantId = registrantId;
    }

    public static void initialize(){
    }


}
