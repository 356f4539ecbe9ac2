/*
 * A type-23 schedule that carries a calendar name. The snode constructor reads the name from a
 * CoreScheduleCalendarNode, and applyScheduleDetails and createParameterMap write it out only when
 * it is set.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreScheduleCalendarNode;
import com.callazo.green.core.data.CoreScheduleNode;

import java.util.Map;

/**
 * ScheduleCalendar represents a schedule entry that refers to a calendar.
 *
 * @see Schedule
 */
public class ScheduleCalendar extends Schedule {
	String calendar;

	public ScheduleCalendar(String category, int priority) {
		super(category, priority);
	}

	public ScheduleCalendar(CoreScheduleNode snode)  throws CJException {
		super(snode);
		// The cast throws ClassCastException if the node is not a calendar schedule node.
		CoreScheduleCalendarNode s = (CoreScheduleCalendarNode)snode;
		calendar=s.getCalendar();
	}

    public int getType() {return 23;}
    public String getCalendar() { return calendar; }
	public void setCalendar(String calendar) {
		this.calendar=calendar;
	}

	public void applyScheduleDetails(CoreScheduleNode snode) throws CJException {
		super.applyScheduleDetails(snode);
		// A null calendar leaves the node's current calendar untouched.
		if (getCalendar()!=null) {
			CoreScheduleCalendarNode s = (CoreScheduleCalendarNode)snode;
			s.setCalendar(getCalendar());
		}
	}

	/**
	 * The "calendar" key is added to the base map only when a calendar is set.
	 */
	public Map<String, String> createParameterMap() {
		Map<String, String> hash = super.createParameterMap();
		if (getCalendar()!=null)
			hash.put("calendar", getCalendar());
		return hash;
	}
}
