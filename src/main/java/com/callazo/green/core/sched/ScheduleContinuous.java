/*
 * A type-50 date-range schedule that also carries a start time and an end time. The snode
 * constructor runs the parent constructor and then reads both dates and both times from a
 * CoreScheduleContNode. applyScheduleDetails and createParameterMap add the times after the
 * parent's output.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreScheduleContNode;
import com.callazo.green.core.data.CoreScheduleNode;

import java.util.Map;

/**
 * ScheduleContinuous represents a schedule entry with a start date and time
 * and an end date and time.
 *
 * @see Schedule
 */
public class ScheduleContinuous extends ScheduleDateRange {
    CJTimeContent startTime;
	CJTimeContent endTime;

	public ScheduleContinuous(String category, int priority) {
		super(category, priority);
	}

	public ScheduleContinuous(CoreScheduleNode snode)  throws CJException {
		super(snode);
		CoreScheduleContNode s = (CoreScheduleContNode)snode;
		// The dates are read again here from the continuous node, along with the times.
		startDate=s.getStartDate();
		endDate=s.getEndDate();
		startTime=s.getStartTime();
		endTime=s.getEndTime();
	}

    public int getType() {return 50;}
    public CJTimeContent getStartTime() {
        return startTime;
    }

	/**
	 * A null or empty string sets the time to null. Unparsable text throws CJDataValueException.
	 */
	public void setStartTime(String time) throws CJDataValueException {
		setStartTime(getTimeValue(time));
	}
	public void setStartTime(CJTimeContent startTime) {
        this.startTime = startTime;
	}

    public CJTimeContent getEndTime() {
		return endTime;
	}

    public void setEndTime(String time) throws CJDataValueException {
		setEndTime(getTimeValue(time));
	}
	public void setEndTime(CJTimeContent endTime) {
        this.endTime = endTime;
    }

	/**
	 * Each field is written only when non-null, so unset values keep whatever the node already
	 * holds. The cast requires a continuous schedule node.
	 */
	public void applyScheduleDetails(CoreScheduleNode snode) throws CJException {
		super.applyScheduleDetails(snode);
		CoreScheduleContNode s = (CoreScheduleContNode)snode;
		if (getStartDate()!=null)
			s.setStartDate(getStartDate());
		if (getEndDate()!=null)
			s.setEndDate(getEndDate());
		if (getStartTime()!=null)
			s.setStartTime(getStartTime());
		if (getEndTime()!=null)
			s.setEndTime(getEndTime());
	}

	/**
	 * Adds "starttime" and "endtime" only for times that are set.
	 */
	public Map<String, String> createParameterMap() {
		Map<String, String> hash = super.createParameterMap();
		if (getStartTime()!=null)
			hash.put("starttime", getStartTime().toString());
		if (getEndTime()!=null)
			hash.put("endtime", getEndTime().toString());
		return hash;
	}
}
