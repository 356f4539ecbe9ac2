/*
 * Writes the schedules attached to a target node as one deferred "schedules" list, with a
 * "list-item" for each entry that is a CoreScheduleNode. Its getters supply the values for the
 * fields registered in the constructor: display names, a priority level name taken from the
 * schedule's category, and a type description. Transitions come from a nested
 * TransitionsSubRequest.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

class ScheduleListSubRequest extends SubRequest
{
    public ScheduleListSubRequest(Request parent)
    {
        super(parent);

        createField("description", I18N_STRING, EvaluationCost.LOW);
        createField("priority", STRING, EvaluationCost.LOW);
        createField("typestring", STRING, EvaluationCost.LOW);
        createField("schedule-category", I18N_STRING, EvaluationCost.LOW);

        // The nested transitions sub-request is built with this sub-request's parent request, not
        // with this object.
        createField("transitions", new TransitionsSubRequest(parent));
    }

    public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException
    {
        // The second argument is passed as null. A null result writes no list element at all,
        // while an empty list still writes an empty "schedules" element.
        List schedules = ScheduleUtility.getSchedulesForNode((CoreNode) targetObject, null);

        if (schedules != null)
        {
            // The deferred item opened here is closed by endDeferredItem after the loop.
            Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "schedules");

            for (Iterator it = schedules.iterator(); it.hasNext(); )
            {
                CoreNode schedNode = (CoreNode) it.next();
                // Entries of any other class are skipped without output, so only CoreScheduleNode
                // targets reach the getters below.
                if ((Object) schedNode instanceof CoreScheduleNode)
                    testAndOutput(context, "list-item", location, schedNode);
            }
            context.endDeferredItem(deferred);
        }
    }

    protected Class getTargetObjectClass()
    {
        return CoreScheduleNode.class;
    }

    public I18NField.Values getDescription(CoreScheduleNode schedNode)
    {
        I18NField.Values holder = new I18NField.Values();
        holder.value = schedNode.getDisplayName();
        // value keeps the default display name, and testValue holds the same name in the system
        // locale.
        holder.testValue = schedNode.getDisplayName(LanguageManager.getSystemLocale());
        return holder;
    }

    public String getPriority(CoreScheduleNode schedNode) throws Exception
    {
        CoreNode catNode = schedNode.getCategoryNode();
        ScheduleCategory cat = new ScheduleCategory(catNode);
        int priority = schedNode.getIntAttribute(CoreNode.PRIORITY);
        // The integer PRIORITY attribute is turned into a level name by the category the schedule
        // belongs to.
        return cat.getLevelName(priority);
    }

    public String getTypestring(CoreScheduleNode schedNode)
    {
        // Schedule data is loaded before describeType reads it.
        schedNode.loadScheduleData();
        return schedNode.describeType();
    }

    public I18NField.Values getScheduleCategory(CoreScheduleNode schedNode) throws Exception
    {
        try
        {
            I18NField.Values holder = new I18NField.Values();
            CoreNode catNode = schedNode.getCategoryNode();
            holder.value = catNode.getDisplayName();
            holder.testValue = catNode.getDisplayName(LanguageManager.getSystemLocale());
            return holder;
        }
        catch (CoreNotFoundException e)
        {
            // A schedule with no category node yields a null category instead of failing the row.
            return null;
        }
    }
}
