package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.DailyScheduleEntry;
import com.callazo.green.core.sched.Transition;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * Lists the periods of a schedule's day (its transitions): one "list-item" per period with the
 * state and its start and end time of day; a value lasting the whole day is written as the state
 * alone.
 */
class TransitionsSubRequest extends SubRequest
{
    private final Field state;
    private final Field start;
    private final Field end;

    public TransitionsSubRequest(Request parent)
    {
        super(parent);
        state = createField("state", STRING, EvaluationCost.FREE, null, null);
        start = createField("start", TIMEOFDAY, EvaluationCost.FREE, null, null);
        end = createField("end", TIMEOFDAY, EvaluationCost.FREE, null, null);
    }

    public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException
    {
        // Subclasses can override getEntry to list the transitions of other targets.
        DailyScheduleEntry entry = getEntry(targetObject);
        if (entry == null)
            return;
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "transitions");
        outputPeriods(context, location, entry.getTransitions(), targetObject);
        context.endDeferredItem(deferred);
    }

    protected DailyScheduleEntry getEntry(Object targetObject)
    {
        // Any target that is not a schedule node gives no entry, and nothing is written.
        if (!(targetObject instanceof CoreScheduleNode))
            return null;
        return new DailyScheduleEntry(((CoreScheduleNode) targetObject).getTransitionNodes());
    }

    /**
     * Writes one item per transition with a value; the period ends at the next transition or at
     * the end of the day.
     */
    protected void outputPeriods(Context context, CoreNode location, List<Transition> transitions, Object targetObject)
        throws SAXException
    {
        for (int i = 0; i < transitions.size(); i++)
        {
            Transition t = transitions.get(i);
            // A transition without a value writes no item, but it still ends the period before it.
            if (t.getValue() == null)
                continue;
            // Times are minutes of the day, and 1440 (24 * 60) is the end of the day. Transitions
            // are taken to be in time order.
            int endTime = i + 1 < transitions.size() ? transitions.get(i + 1).getTime() : 24 * 60;
            try
            {
                state.setValue(t.getValue().getDisplayName());
                // A single value from 0 to 1440 covers the whole day. Start and end stay unset, so
                // only the state is written.
                if (!(t.getTime() == 0 && endTime == 24 * 60))
                {
                    // Minutes become seconds, e.g. 480 becomes 28800, which is 08:00.
                    start.setValue(t.getTime() * 60);
                    // The end of the day is written as 86399 s (23:59:59) rather than 86400, so it
                    // stays a time of the same day.
                    end.setValue(endTime >= 24 * 60 ? 24 * 3600 - 1 : endTime * 60);
                }
                processOutputItems(context, "list-item", null, targetObject);
            }
            finally
            {
                reset();
            }
        }
    }
}
