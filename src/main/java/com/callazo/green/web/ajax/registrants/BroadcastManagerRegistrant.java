/*
 * Answers a browser request with the session's pending broadcast message, if there is one, passed
 * through CJIO.html and wrapped in a BroadcastMessageResponse.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.BroadcastManager;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.BroadcastMessageResponse;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.List;

public class BroadcastManagerRegistrant extends Registrant
{
    public BroadcastManagerRegistrant(WebBrowserSession wbs)
    {
        super(wbs);
    }

    @Override
    public List process(MessagePayload requestPayload)
    {
        // With no pending message the empty list is returned, so the caller gets no payload.
        List<MessagePayload> messagePayloads = new ArrayList<MessagePayload>();
        BroadcastManager broadcastManager = wbs.getBroadcastManager();
        if(broadcastManager.hasBroadcastMessage())    //only provide a response if we have something to say
        {
            BroadcastMessageResponse beanResponse = new BroadcastMessageResponse();
            beanResponse.setMessageText(CJIO.html(broadcastManager.getBroadcastMessage()));
            // The message is cleared once it is copied into the response, so the next call does
            // not send the same text again unless a new one has been set.
            broadcastManager.clearBroadcastMessage();
            messagePayloads.add(beanResponse);
        }
        return messagePayloads;
    }

}
