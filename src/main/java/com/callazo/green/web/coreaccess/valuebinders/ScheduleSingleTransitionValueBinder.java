/*
 * Binds one schedule transition. Reading returns a node attribute. Writing either stores an
 * attribute or, when the association uses the value attribute, sets the transition's time and then
 * reorders its siblings. After a time change, all children of the parent are sorted with
 * TimeValueComparer and given consecutive sort numbers from zero. All but the last of each run of
 * equal times are queued for deletion.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ScheduleSingleTransitionValueBinder extends ValueBinder
{
    private static final CJTrace trace = new CJTrace(com.callazo.green.web.coreaccess.valuebinders.ScheduleSingleTransitionValueBinder.class);

    /**
     * Assumes the association is a CoreAssociation; any other kind fails with ClassCastException.
     */
    public String getValue(Association assoc)
    {
        CoreAssociation coreAssoc = (CoreAssociation)assoc;

        return coreAssoc.getNode().getAttribute(coreAssoc.getAttribute());
    }

    public void setValue(Association assoc, String value)
    {
        PrimitiveAssociation primAssoc = (PrimitiveAssociation)assoc;

        //after changing the transition time, re-sort the sibling transitions and drop duplicates
        if(primAssoc.usesValueAttr())
        {
            CoreTimeNode node;

            // The new time must be written before sorting, because the comparator reads each
            // node's current value.
            primAssoc.getNode().setValueString(value);

            ArrayList deleteList = new ArrayList();
            List children = primAssoc.getNode().getParent().getChildren();
            TimeValueComparer comparer = new TimeValueComparer();
            // Sorting places equal times next to each other, which the single-pass duplicate check
            // below relies on.
            Collections.sort(children,comparer);

            int sortval = 0;
            node = null;
            for (Iterator iter = children.iterator(); iter.hasNext();)
            {
                CoreTimeNode node1 = (CoreTimeNode)iter.next();
                // On the first pass node is null and compare returns 1, so nothing is queued. For
                // a run A, B, C of equal times, A and then B are queued and C is kept. Queued
                // nodes still receive a sort number here.
                if (comparer.compare(node1,node) == 0)
                    //delete duplicate
                    deleteList.add(node);

                node = node1;
                node1.setSort(sortval);
                sortval++;
            }

            // Deleting after the loop leaves the iteration over children undisturbed; if delete
            // throws, the exception is swallowed and that node stays.
            for (Iterator iter = deleteList.iterator(); iter.hasNext();)
            {
                try
                {
                    ((CoreNode)iter.next()).delete();
                }
                catch(Exception e)
                {
                }
            }
        }
        else
        {
            try
            {
                primAssoc.getNode().setAttribute(primAssoc.getAttribute(), value);
            }
            catch (CJDataValueException e)
            {
                trace.error("Attribute named " + primAssoc.getAttribute().getKey() + " value not set for node at " + primAssoc.getNode().getFullPath());
            }
        }
    }

    /**
     * Orders CoreTimeNode values by hour, then minute, second and hundredths, with null before any
     * node. For 08:30:00.00 against 08:15:59.99 the hours tie, and 30 > 15 gives 1.
     */
    static class TimeValueComparer implements Comparator
    {

        public TimeValueComparer()
        {
        }

        private int compareElement(int time1, int time2)
        {
            if(time1 > time2)
                return 1;
            if(time1 < time2)
                return -1;
            return 0;
        }

        public int compare(Object o1, Object o2)
        {
            int compVal;
            try
            {
                if(o1 == o2)
                    return 0;
                if(o1 == null)
                    return -1;
                if(o2 == null)
                    return 1;
                CJTimeContent t1 = ((CoreTimeNode)o1).getValue();
                CJTimeContent t2 = ((CoreTimeNode)o2).getValue();

                compVal = compareElement(t1.hour, t2.hour);
                if(compVal == 0)
                {
                    compVal = compareElement(t1.minute, t2.minute);
                    if(compVal == 0)
                    {
                        compVal = compareElement(t1.second, t2.second);
                        if(compVal == 0)
                            compVal = compareElement(t1.hundred, t2.hundred);
                    }
                }
            }
            catch (CJDataValueException ex)
            {
                // Comparator cannot throw checked exceptions, so a failure to read a time is
                // rethrown unchecked, which aborts the enclosing sort.
                throw new RuntimeException("An error occured in ScheduleSingleTransitionValueBinder while comparing a schedule's transition times: " + ex.toString()); 
            }
            return compVal;
        }
       
    }

}
