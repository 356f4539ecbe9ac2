/*
 * Picks the response builder for an event request: on the lvl5 UI a request classification gets a
 * get response and any other classification gets an update response, and any other UI type raises
 * CJException.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJException;
import com.callazo.green.web.events.lvl5.EventGetResponseLvl5;
import com.callazo.green.web.events.lvl5.EventUpdateResponseLvl5;

public class EventResponseFactory
{
    public static AbstractEventResponse create(EventContext currentEventContext)
        throws CJException
    {
        if (currentEventContext.isLvl5())
        {
            if (currentEventContext.getEventClassification() == EventContext.ClassRequest)
                return new EventGetResponseLvl5(currentEventContext);
            else
                return new EventUpdateResponseLvl5(currentEventContext);
        }
        else
            throw new CJException("Unrecognized UI platform ecountered when trying create a  response generator.");
    }
}
