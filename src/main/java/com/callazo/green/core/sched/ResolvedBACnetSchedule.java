/*
 * Collects the encoded daily schedules resolved for one module. It holds eight weekly slots
 * indexed by day, a list of exception schedules with a parallel list of descriptions, and the
 * largest transition counts seen for each. The constructor encodes a default daily schedule from
 * the category, and getWeeklySchedule returns it for any day without its own entry. The lists are
 * created on first add, so the getters cover the null case.
 */
package com.callazo.green.core.sched;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * provides storage for all daily transition lists, including Weeklys and Exceptions
 *     Weekly values are an array of the 8 Days (0-7) - null Days are Days for which no Daily was found
 *     Exceptions are an array of the Exceptions found on the Module.
 */

public class ResolvedBACnetSchedule {
    private static final CJTrace trace = new CJTrace(ResolvedBACnetSchedule.class);

    /**
     * Only ASNBuffer values are stored, and getWeeklySchedule casts them back.
     */
    Object[] weekly;  // daily schedules indexed by day of week
    ArrayList exceptions;
    ArrayList<String> exception_descriptions;
    /**
     * Remains null if encoding fails in the constructor, so unset days then yield null.
     */
    ASNBuffer defaultDailyBuffer;
    boolean containsDatedWeeklys;
    int maxWeeklyTransitionNeeded = 0;
    int maxExcepTransitionNeeded = 0;


    /**
     * Encoding failures are logged with codes 1000 or 4912 and not rethrown, so the object is
     * still built.
     */
    public ResolvedBACnetSchedule(ScheduleCategory cat, boolean useBlankDefault) {
        weekly = new Object[8];
        try {
            defaultDailyBuffer = BACnetBaseTypeEncoder.encodeDefaultDailySchedule(cat.getDefaultValueNode(), useBlankDefault);
        } catch (CoreNotFoundException e) {
            String text = "Default value has not been defined for schedule category: " + cat.getDisplayName();
            if (trace.general) trace.error(text, e);
            ErrorManager.logError(1000, text + " - " + e.getMessage());
        } catch (CommException e) {
            String msg = "Encoding of default daily schedule failed: ";
            if (trace.general) trace.error(msg, e);
            cat.getBaseNode().getSession().logError(4912, msg + e.getMessage());
        }
    }

    /**
     * dayOfWeek must be in 0 to 7. A second add for the same day replaces its buffer, but the
     * maximum keeps the larger count, so counts of 4 then 2 leave 4.
     */
    public void addWeeklySchedule(int dayOfWeek, ASNBuffer daily, int numTransitions) {
        weekly[dayOfWeek] = daily;
        maxWeeklyTransitionNeeded = Math.max(numTransitions, maxWeeklyTransitionNeeded);
    }

    public int getMaxWeeklyTransitionNeeded() {
        return maxWeeklyTransitionNeeded;
    }

    public boolean hasWeeklySchedule(int dayOfWeek) {
        return weekly[dayOfWeek] != null;
    }

    public void addExceptionSchedule(ASNBuffer exception) {
        if (exceptions == null)
            exceptions = new ArrayList();
        exceptions.add(exception);
    }

    public void addExceptionDescription(String description) {
        if (exception_descriptions == null)
            exception_descriptions = new ArrayList();
        exception_descriptions.add(description);
    }

    public void recordMaxExceptionTrans(int numTransitions) {
        maxExcepTransitionNeeded = Math.max(numTransitions, maxExcepTransitionNeeded);
    }

    public int getMaxExceptionTransitionNeeded() {
        return maxExcepTransitionNeeded;
    }

    public ASNBuffer getWeeklySchedule(int dayOfWeek) {
        // Only the upper bound is checked, so a day of 8 or more falls back to the default buffer.
        if (weekly != null && dayOfWeek < weekly.length && weekly[dayOfWeek] != null)
            return (ASNBuffer) weekly[dayOfWeek];
        else
            return defaultDailyBuffer;
    }

    public ASNBuffer getExceptionSchedule(int index) {
        // An out-of-range index yields null here, whereas descriptions yield an empty string.
        if (exceptions != null && index < exceptions.size())
            return (ASNBuffer) exceptions.get(index);
        else
            return null;
    }

    public String getExceptionDescription(int index) {
        if (exception_descriptions != null && index < exception_descriptions.size())
            return exception_descriptions.get(index);
        else
            return "";
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this object.
     */
    public List<String> getExceptionDescriptions() {
        if (exception_descriptions == null)
            return Collections.emptyList();
        else
            return exception_descriptions;
    }

}
