/*
 * A type-24 schedule holding a list of dates. The snode constructor appends each date node's value
 * to the list. applyScheduleDetails hands the list to the node as an array, and createParameterMap
 * emits one key per date.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreScheduleListNode;
import com.callazo.green.core.data.CoreScheduleNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ScheduleDateList represents a schedule entry that happens when the current
 * date matches one of a list of dates.
 *
 * @see Schedule
 */
public class ScheduleDateList extends Schedule {
	/**
	 * Keeps insertion order, which sets the d0, d1 ... numbering in the parameter map.
	 */
	List<CJDateContent> dateList = new ArrayList<CJDateContent>();

	public ScheduleDateList(String category, int priority) {
		super(category, priority);
	}

	public ScheduleDateList(CoreScheduleNode snode)  throws CJException {
		super(snode);
		CoreScheduleListNode s = (CoreScheduleListNode)snode;
        List<CoreDateNode> dateNodes = s.getDates();

        for (CoreDateNode dateNode : dateNodes) {
            addDate(dateNode.getValue());
        }
	}

    public int getType() {return 24;}

    /**
     * Null or empty text adds nothing. Unparsable text throws CJDataValueException.
     */
    public void addDate(String dateStr) throws CJDataValueException {
		CJDateContent date = getDateValue(dateStr);
		if (date!=null)
			addDate(date);
	}

    public void addDate(CJDateContent date) {
        // There is no null or duplicate check here, so the same date can appear twice.
        dateList.add(date);
    }

    public List<CJDateContent> getDates() {
		return dateList;
	}

	public void applyScheduleDetails(CoreScheduleNode snode) throws CJException {
		super.applyScheduleDetails(snode);
		// An empty list writes nothing, so any dates already on the node are left as they are.
		if (getDates().size()>0) {
			CoreScheduleListNode s = (CoreScheduleListNode)snode;
			CJDateContent[] dates = new CJDateContent[getDates().size()];
			getDates().toArray(dates);
			s.setDates(dates);
		}
	}

	public Map<String, String> createParameterMap() {
		Map<String, String> hash = super.createParameterMap();
		// Dates become keys d0, d1 ... in list order, so two dates give d0 and d1.
		int counter=0;
        for (CJDateContent date : dateList) {
            hash.put("d" + counter, date.toString());
            counter++;
        }
		return hash;
	}
}
