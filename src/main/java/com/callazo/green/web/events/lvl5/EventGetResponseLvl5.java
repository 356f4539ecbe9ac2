package com.callazo.green.web.events.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.servlets.lvl5.util.JscriptEventRecord;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AbstractContentList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers a page fetch of event records with script that reloads or extends the browser's data
 * cache.
 */
public class EventGetResponseLvl5 extends EventResponseLvl5
{             
    public EventGetResponseLvl5(EventContext eventContext)
    {
        super(eventContext);
    }

    @Override
    protected void sendResponse() throws CJException
    {
        // on initial get request for new page, purge the page contents first
        String purgeCommand = " ";
        // startID 0 marks the first fetch for a page; the server-side cache and the browser cache
        // are both reset to the records read.
        EventRangeContext evtRngCtx = EventRangeContext.getEventRangeContext(eventContext);

        if (eventContext.startID == 0)
        {
            // The first set of event records is sent; the cache is reloaded with these events.
            purgeCommand = "dataCache.purge();";

            //Get the changed records, and throw them out since the cache is reloaded below
            evtRngCtx.getEventChanges();

            // Make a copy of the records for the cache
            List<CoreEventRecordUnmodifiable> copy = new ArrayList<CoreEventRecordUnmodifiable>(eventRecords);

            // Records read backward are reversed so the cache holds them in the same order as a
            // forward read.
            if (!eventContext.after) Collections.reverse(copy);

            //Adjust the cache to contain the records read from the database
            evtRngCtx.purgeCache();
            evtRngCtx.setCache(copy);
        } else
        {
            // If the start id is non-zero then only need to load additional records
            // into the cache
            evtRngCtx.addRecordsToCache(eventRecords, eventContext.after);
        }

        final AbstractContentList list = eventContext.getGenerator().getList();

        // Now that the cache is loaded, register for event generation
        // BEFORE we send the initial records.
        CoreEventRecordManager.registerRangeListener(evtRngCtx);

        // Check for the case where there are no records to send.
        if (eventRecords == null || eventRecords.size() == 0)
        {
            // The inner startID tests below are always true on this branch, so the null variants
            // there never run.
            if (eventContext.startID == 0)
            {
                list.addItem(new JscriptSimple("// Get Records empty"));
                list.addItem(new JscriptSimple("dataCache.purge();"));
                list.addItem(new JscriptSimple("dataCache.transactionComplete();"));
                list.addItem(new JscriptSimple("finishedRequest();"));

            } else
            {
                list.addItem(new JscriptSimple("// No more records to get"));

                if (eventContext.after)
                {
                    // Mark the start record as the last event
                    if (eventContext.startID != 0)
                        list.addItem(new JscriptSimple("dataCache.setLastEvent('" + eventContext.startID + "')"));
                    else
                        list.addItem(new JscriptSimple("dataCache.setLastEvent(null)"));
                    list.addItem(new JscriptSimple("dataCache.transactionComplete();"));
                    list.addItem(new JscriptSimple("finishedRequest();"));

                } else
                {
                    // Mark the start record as the first event
                    if (eventContext.startID != 0)
                        list.addItem(new JscriptSimple("dataCache.setFirstEvent('" + eventContext.startID + "')"));
                    else
                        list.addItem(new JscriptSimple("dataCache.setFirstEvent(null)"));
                    list.addItem(new JscriptSimple("dataCache.transactionComplete();"));
                    list.addItem(new JscriptSimple("finishedRequest();"));
                }
            }

            // Initialize the counts in the parent html
            EventResponseLvl5Util.getCounts(evtRngCtx, list);
            eventContext.getGenerator().sendContent("// finished GET request");
            return;
        }

        // There were records returned from the database, so we need to send them
        // to the browser
        list.addItem(new JscriptSimple(purgeCommand));

        // Initialize the record objects in the browser
        try
        {
            int limit = eventRecords.size();
            // prev and next link each record to its neighbours in display order. Reading backward
            // flips the list direction, and the startID stands in for the neighbour beyond the
            // first record.
            for (int i = 0; i < limit; i++)
            {
                CoreEventRecordUnmodifiable record = eventRecords.get(i);
                long prev = 0;
                long next = 0;
                if (!eventContext.after)
                {
                    next = (i==0)?eventContext.startID:eventRecords.get(i - 1).getRecordID();
                    prev = (i+1 == limit)?  0 : eventRecords.get(i + 1).getRecordID();
                }
                else
                {
                    prev = (i==0)?eventContext.startID:eventRecords.get(i - 1).getRecordID();
                    next = (i+1 == limit)?  0 : eventRecords.get(i + 1).getRecordID();
                }

                processEventRecord(record, prev, next, evtRngCtx, list);
            }
            EventResponseLvl5Util.getCounts(evtRngCtx, list);
        }
        catch (CJException ex)
        {
            // The error script is queued before rethrowing, so the browser is notified even though
            // this request fails.
            sendError(ex.toString());
            throw ex;
        }

        // Initialize the parent's start & end records
        if (evtRngCtx.getStartId() != 0)
            list.addItem(new JscriptSimple("dataCache.setFirstEvent('" + evtRngCtx.getStartId() + "');"));
        else
            list.addItem(new JscriptSimple("dataCache.setFirstEvent(null)"));

        if (evtRngCtx.getEndId() != 0)
            list.addItem(new JscriptSimple("dataCache.setLastEvent('" + evtRngCtx.getEndId() + "');"));
        else
            list.addItem(new JscriptSimple("dataCache.setLastEvent(null)"));

        list.addItem(new JscriptSimple("dataCache.transactionComplete();"));
        list.addItem(new JscriptSimple("finishedRequest();"));
        eventContext.getGenerator().sendContent("// finished GET request");
    }

    protected void processEventRecord(CoreEventRecordUnmodifiable record, long prev, long next,
                                      EventRangeContext evtRngCtx, AbstractContentList list) throws CoreDatabaseException
    {
        list.addItem(new JscriptEventRecord(record, prev, next, eventContext, evtRngCtx));
    }
}
