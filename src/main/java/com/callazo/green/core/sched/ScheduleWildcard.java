/*
 * Adds a wildcard date and a week-of-month to the base Schedule fields. Built from a
 * CoreScheduleWildcardNode, it copies both, storing the week as a string. applyScheduleDetails
 * writes them back through setWildcard, and createParameterMap exposes them under the keys
 * "wildcard" and "week", leaving out any that are null.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;

import java.util.Map;

/**
 * Representation of a Wildcard schedule
 */
public class ScheduleWildcard extends Schedule {
    CJDateContent wildcard;
    String week;

    public ScheduleWildcard(String category, int priority) {
        super(category, priority);
    }

    public ScheduleWildcard(CoreScheduleNode snode) throws CJException {
        super(snode);
        CoreScheduleWildcardNode s = (CoreScheduleWildcardNode) snode;
        this.wildcard = s.getDate();
        // The week is stored as the decimal form of the node's int, so the Integer.parseInt call
        // in applyScheduleDetails reads it back unchanged.
        this.week = String.valueOf(s.getWeekOfMonth());
    }

    public int getType() {
        return 25;
    }

    public CJDateContent getWildCardDate() {
        return wildcard;
    }

    public void setWildCardDate(String wildcard) throws CJDataValueException {
        // The text is parsed by the inherited getDateValue, which may throw CJDataValueException.
        setWildCardDate(getDateValue(wildcard));
    }

    public void setWildCardDate(CJDateContent wildcard) {
        this.wildcard = wildcard;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    @Override
    public void applyScheduleDetails(CoreScheduleNode snode) throws CJException {
        super.applyScheduleDetails(snode);
        // The cast runs before the null checks, so a node of another subtype fails even when there
        // is nothing to write.
        CoreScheduleWildcardNode s = (CoreScheduleWildcardNode) snode;
        CJDateContent wildcard = getWildCardDate();
        String week = getWeek();
        if (wildcard != null || week != null) {
            // A missing week is passed as -1. For example, a set date with a null week gives
            // setWildcard(date, -1), and a null date with week "3" gives setWildcard(null, 3).
            int w = week == null ? -1 : Integer.parseInt(week);
            s.setWildcard(wildcard, w);
        }
    }

    public Map<String, String> createParameterMap() {
        Map<String, String> hash = super.createParameterMap();
        if (getWildCardDate() != null)
            hash.put("wildcard", getWildCardDate().toString());
        if (getWeek() != null)
            hash.put("week", getWeek());
        return hash;
    }
}
