/*
 * Static helpers that convert between a core schedule list node's stored dates and DateRule
 * values, and that search those rules for the nearest matching day. Reads go through
 * getCJDateList, which skips null values and turns value errors into CoreIntegrityException.
 * Writes replace the node's entire date array through setDates, so adding one date reads, extends
 * and rewrites the whole list.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreScheduleListNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Factored out functionality for getting and setting date information for schedules.
 */
public class DatedListStrategyHelper {

	/**
	 * Private constructor: the class only holds static methods.
	 */
	private DatedListStrategyHelper() {
	}

	// Moves "from" to the nearest matching day of any date rule in the list
	public static boolean updateToNextDay(@NotNull CoreScheduleListNode node, boolean forward, @NotNull Calendar from) {
		// Rules are rebuilt from the node on each call; an empty list leaves the loop idle and
		// returns false.
		final List<DateRule> dateList = getDateList(node);
		Calendar bestDate = null;

		for (DateRule dr : dateList) {
			// Clone the input calendar
			Calendar work = (Calendar) from.clone();

			// See if DateRule has a next/prev date
			boolean useWork = DateUtil.updateToNextMatchDay(dr, forward, work);

			// Compare the date returned to our current best match
			if (useWork && (bestDate == null ||
					( forward && work.before(bestDate)) ||
					(!forward && work.after(bestDate)))) {
				// Example: searching forward from Monday, rule A matches Wednesday and rule B
				// matches Tuesday, so Tuesday replaces Wednesday. On equal dates the earlier rule
				// wins because the comparisons are strict.
				bestDate = work;
			}
		}
		// Update to best date or return false if one is not found
		if (bestDate != null) {
			// Only the winning instant is copied into from; when nothing matched, from is left
			// exactly as passed in.
			from.setTimeInMillis(bestDate.getTimeInMillis());
			return true;
		} else
			return false;
	}

	@NotNull
	public static List<DateRule> getDateList(@NotNull CoreScheduleListNode node) {
		// Conversion keeps node order, but null values are dropped, so the result can be shorter
		// than the node's date list.
		final List<CJDateContent> cjDates = getCJDateList(node);
		final List<DateRule> dateList = new ArrayList<DateRule>(cjDates.size());
		for(CJDateContent cjDate : cjDates) {
			dateList.add(DateUtil.toDateRule(cjDate));
		}

		return dateList;
	}

	public static void clearDateList(@NotNull CoreScheduleListNode node) {
		try {
			// An empty array clears all dates; a database error is rethrown as an unchecked
			// integrity error.
			node.setDates(new CJDateContent[0]);
		} catch (CoreDatabaseException e) {
			throw new CoreIntegrityException("Error clearing date list of schedule", e);
		}
	}

	public static void addDate(@NotNull CoreScheduleListNode node, @NotNull DateRule date) {
		// A fresh list, so appending does not touch the node until setDates runs; an identical
		// date is appended again without any check.
		final List<CJDateContent> dateList = getCJDateList(node);
		dateList.add(DateUtil.toCJDateContent(date));

		try {
			node.setDates(dateList.toArray(new CJDateContent[dateList.size()]));
		} catch (CoreDatabaseException e) {
			throw new CoreIntegrityException("Error adding date to schedule", e);
		}
	}

	@NotNull
	private static List<CJDateContent> getCJDateList(@NotNull CoreScheduleListNode node) {
		final List<CoreDateNode> coreNodeList = node.getDates();
		final List<CJDateContent> dateList = new ArrayList<CJDateContent>(coreNodeList.size());
		for(CoreDateNode dateNode : coreNodeList) {
			try {
				final CJDateContent cjDate = dateNode.getValue();
				// Null date values are skipped rather than treated as errors.
				if(cjDate != null)
					dateList.add(cjDate);
			} catch (CJDataValueException e) {
				throw new CoreIntegrityException("Error getting date list of schedule", e);
			}
		}

		return dateList;
	}
}
