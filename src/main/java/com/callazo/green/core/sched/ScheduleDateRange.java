/*
 * Holds an optional start and end date on top of a base schedule and carries them between schedule
 * nodes and parameter maps. Dates are read from a range node at construction, written back to a
 * range node by applyScheduleDetails, and emitted as "start" and "end" entries by
 * createParameterMap. Nodes of other kinds leave both dates null or untouched.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleRangeNode;

import java.util.Map;

public class ScheduleDateRange extends Schedule
{
	/**
	 * Left package-visible so subclasses can assign it directly; null means no start date, and the
	 * apply and map methods skip it.
	 */
	CJDateContent startDate;
	CJDateContent endDate;

	public ScheduleDateRange(String category, int priority) {
		super(category,priority);
	}

	public ScheduleDateRange(CoreScheduleNode snode) throws CJException {
		super(snode);

		// A node that is not a range node still builds the base schedule, leaving both dates null.
		if (snode instanceof CoreScheduleRangeNode) {

			CoreScheduleRangeNode s = (CoreScheduleRangeNode) snode;
			startDate = s.getStartDate();
			endDate = s.getEndDate();
		}
	}

	public int getType()
	{
	    return 22;
	}

	public CJDateContent getStartDate()
	{
		return startDate;
	}

	public void setStartDate(String date)
		throws CJDataValueException
	{
		// The inherited getDateValue may throw CJDataValueException, in which case the stored date
		// is not changed.
		setStartDate(getDateValue(date));
	}

	public void setStartDate(CJDateContent startDate)
	{
		this.startDate = startDate;
	}

	public CJDateContent getEndDate()
	{
		 return endDate;
	}

	public void setEndDate(String date)
		throws CJDataValueException
	{
		setEndDate(getDateValue(date));
	}

	public void setEndDate(CJDateContent endDate)
	{
		this.endDate = endDate;
	}

	public void applyScheduleDetails(CoreScheduleNode snode)
		throws CJException
	{
		super.applyScheduleDetails(snode);

		if (snode instanceof CoreScheduleRangeNode) {

			CoreScheduleRangeNode s = (CoreScheduleRangeNode)snode;
			// Null dates are skipped so an unset value never overwrites a date already on the
			// node.
			if (getStartDate() != null) {
				s.setStartDate(getStartDate());
			}

			if (getEndDate() != null) {
				s.setEndDate(getEndDate());
			}
		}
	}

	public Map<String, String> createParameterMap()
	{
		Map<String, String> hash = super.createParameterMap();
		if (getStartDate() != null) {
			hash.put("start", getStartDate().toString());
		}
		if (getEndDate() != null) {
			hash.put("end", getEndDate().toString());
		}

		return hash;
	}
}
