/*
 * A type-21 schedule tied to a single date. The date is read from a CoreScheduleDateNode and
 * written back by applyScheduleDetails only when set.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreScheduleNode;

import java.util.Map;

/**
 * ScheduleDate represents a date-only schedule entry with no specific time of day.
 *
 * @see Schedule
 */
public class ScheduleDate extends Schedule {
	CJDateContent date;

	public ScheduleDate(String category, int priority) {
		super(category, priority);
	}

	public ScheduleDate(CoreScheduleNode snode)  throws CJException {
		super(snode);
		CoreScheduleDateNode s = (CoreScheduleDateNode)snode;
		date=s.getDate();
	}

    public int getType() {return 21;}
    public CJDateContent getDate() {
		return date;
	}

    /**
     * A null or empty string clears the date. Unparsable text throws CJDataValueException.
     */
    public void setDate(String date) throws CJDataValueException {
		setDate(getDateValue(date));
	}
	public void setDate(CJDateContent date) {
        this.date = date;
	}

	/**
	 * A null date leaves the node's date unchanged.
	 */
	public void applyScheduleDetails(CoreScheduleNode snode) throws CJException {
		super.applyScheduleDetails(snode);
		if (getDate()!=null) {
			CoreScheduleDateNode s = (CoreScheduleDateNode)snode;
			s.setDate(getDate());
		}
	}

	/**
	 * The "date" key is present only when a date is set.
	 */
	public Map<String, String> createParameterMap() {
		Map<String, String> hash = super.createParameterMap();
		if (getDate()!=null)
			hash.put("date", getDate().toString());
		return hash;
	}
}
