/*
 * Adds a bit string to the date range schedule, read from and written to a dated weekly node. The
 * constructor and applyScheduleDetails both cast the node without checking, so callers must pass a
 * dated weekly node. The parameter map gains a "bits" entry when the string is set.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;
import com.callazo.green.core.data.CoreScheduleNode;

import java.util.Map;

public class ScheduleDatedWeekly extends ScheduleDateRange
{
	private String bits;

	public ScheduleDatedWeekly(String category, int priority) {
		super(category, priority);
	}

	public ScheduleDatedWeekly(CoreScheduleNode snode) throws CJException {
		super(snode);

		// Reassigns both dates from the weekly node's own getters, whatever the superclass
		// constructor stored.
		CoreScheduleDatedWeeklyNode s = (CoreScheduleDatedWeeklyNode) snode;
		startDate = s.getStartDate();
		endDate = s.getEndDate();
		bits = s.getBitString();
	}

	public int getType()
	{
		return 51;
	}

	public String getBits()
	{
		return bits;
	}

	public void setBits(String bits)
	{
		this.bits = bits;
	}

	public void applyScheduleDetails(CoreScheduleNode snode)
		throws CJException
	{
		super.applyScheduleDetails(snode);

		CoreScheduleDatedWeeklyNode s = (CoreScheduleDatedWeeklyNode)snode;
		if (getStartDate() != null) {
			s.setStartDate(getStartDate());
		}

		if (getEndDate() != null) {
			s.setEndDate(getEndDate());
		}
		// A null bit string is skipped, so the node's existing bit string stays as it is.
		if (getBits() != null) {
			s.setBitString(bits);
		}
	}

	public Map<String, String> createParameterMap()
	{
		Map<String, String> hash = super.createParameterMap();
		// These puts repeat the superclass's "start" and "end" entries with the same values; only
		// "bits" is new here.
		if (getStartDate() != null) {
			hash.put("start", getStartDate().toString());
		}
		if (getEndDate() != null) {
			hash.put("end", getEndDate().toString());
		}
		if (getBits() != null) {
			hash.put("bits", getBits());
		}

		return hash;
	}
}
