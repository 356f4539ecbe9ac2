/*
 * Routes an incoming AJAX payload by its runtime type: value queries go to handleQuery and value
 * changesets go to handleChange, and subclasses supply both handlers.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.List;

public abstract class CjxRegistrant extends Registrant {

    public CjxRegistrant(WebBrowserSession wbs) {
        super(wbs);
    }
    /**
     * Any other payload type matches neither branch, so the method returns null rather than an
     * empty list.
     */
    public List process(MessagePayload requestPayload)
        {

        List messagePayloads = null;

           if(requestPayload instanceof  XValueQueryPayload){
               messagePayloads =  handleQuery((XValueQueryPayload)requestPayload);
        } else if(requestPayload instanceof XValueChangesetPayload){
               messagePayloads = handleChange((XValueChangesetPayload)requestPayload);
        }

        return messagePayloads;
    }

    public abstract List handleQuery(XValueQueryPayload requestPayload);
    public abstract List handleChange(XValueChangesetPayload requestPayload);

}
