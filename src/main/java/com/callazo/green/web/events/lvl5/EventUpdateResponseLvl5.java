/*
 * Builds the response to an event update request as a list of client script lines. sendResponse
 * takes the pending change notifications from the event range context and has process turn each
 * one into a script line. It then appends the counts and a finishing call, and sends the list
 * through the context's generator. GET requests also get the first and last event ids and a
 * transactionComplete call when there were changes. On GET, a failure sends an error and is
 * rethrown as CJException; other request types skip both of these steps.
 */
package com.callazo.green.web.events.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.event.EventChangeNotification;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.servlets.lvl5.util.JscriptEventRecord;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AbstractContentList;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletResponse;

public class EventUpdateResponseLvl5 extends EventResponseLvl5{

    public EventUpdateResponseLvl5(EventContext eventContext) {
        super(eventContext);
    }

    protected void sendResponse() throws CJException {
        EventRangeContext  eventRngCtx = EventRangeContext.getEventRangeContext(eventContext);
        @SuppressWarnings({"unchecked"}) Vector<EventChangeNotification> changes = eventRngCtx.getEventChanges();
        AbstractContentList list = eventContext.getGenerator().getList();
        if (eventContext.requestType.equalsIgnoreCase("GET")){

            try{
                boolean hasChanges = false;
                // The assignment keeps the result of process, so finishedUpdate below reports true
                // only when at least one notification was present.
                if (hasChanges = process(changes)){
                    // The cache bounds and transactionComplete are appended after the change
                    // records that process already added to the same list.
                    list.addItem(new JscriptSimple("dataCache.setFirstEvent('"+eventRngCtx.getStartId()+"')"));
                    list.addItem(new JscriptSimple("dataCache.setLastEvent('"+eventRngCtx.getEndId()+"')"));
                    list.addItem(new JscriptSimple("dataCache.transactionComplete()"));
                }
                EventResponseLvl5Util.getCounts(eventRngCtx, list);
                list.addItem(new JscriptSimple("finishedUpdate("+(hasChanges?"true":"false")+");"));
                eventContext.getGenerator().sendContent("// finished UPD request");
            } catch (Exception ex){
                sendError("// ERROR - Update Failed");
                throw new CJException(ex.toString());
            }
        } else {
            // Non-GET requests run the same steps without the cache bounds or the changes flag,
            // and their exceptions propagate unchanged.
            process(changes);
            EventResponseLvl5Util.getCounts(eventRngCtx, list);
            list.addItem(new JscriptSimple("finishedRequest();"));
            eventContext.getGenerator().sendContent("// finished "+eventContext.requestType+" action");
        }
    }

    protected void sendErrorResponse() throws CJException {}

    protected void setResponseHeader(ServletResponse response) throws CJException {}


    /**
     * Returns true whenever the vector is non-null and non-empty, even if no notification type
     * matches a case. Types 0, 6 and 8 add a full event record with its previous and next ids.
     * Types 1, 5 and 7 remove the event by record id. Type 4 purges the cache and asks for the
     * last row. Any other type adds nothing.
     */
    private boolean process(Vector<EventChangeNotification> changes)
            throws CoreExpressionException, CoreDatabaseException {
        AbstractContentList list = eventContext.getGenerator().getList();
        boolean changesFound = false;
        if (changes != null && changes.size() > 0){
            changesFound = true;
            for (Enumeration<EventChangeNotification> en = changes.elements();en.hasMoreElements();){
                EventChangeNotification ecn = en.nextElement();
                switch(ecn.type){
                    case 0:
                    case 6:
                    case 8:
                        list.addItem(new JscriptEventRecord(ecn.record, ecn.previousId, ecn.nextId, eventContext, EventRangeContext.getEventRangeContext(eventContext)));
                        break;
                    case 1:
                    case 5:
                    case 7:
                        list.addItem(new JscriptSimple("dataCache.removeEvent("+ecn.record.getRecordID()+");"));
                        break;
                    case 4:
                        list.addItem(new JscriptSimple("dataCache.purge();"));
                        list.addItem(new JscriptSimple("dataCache.getLastRow();"));
                        break;
                 }
            }
        }
        return changesFound;
    }

}
