/*
 * Static helpers for date-range schedules. They read and write the start and end dates of a
 * DatedSchedule, converting stored date content to SimpleDate or DateRule. updateToNextDay steps a
 * calendar to the next or previous day inside the range whose weekday is in a given set. Value
 * errors while reading dates are rethrown as CoreIntegrityException.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.DatedSchedule;

import java.util.Calendar;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * Factored out functionality for getting and setting date information for schedules.
 */
public class DatedRangeStrategyHelper {

	/**
	 * Private constructor: the class only holds static methods.
	 */
	private DatedRangeStrategyHelper() {
	}

	// Moves "from" to the next (or previous) day within the schedule's range that falls on one of the given days
	public static boolean updateToNextDay(@NotNull DatedSchedule dateNode, @NotNull EnumSet<DayOfWeek> days, boolean forward, @NotNull Calendar from) {

		final Calendar startDate;
		final Calendar endDate;

		try {
			// Both bounds become Calendars so the checks below can compare them with from using
			// before and after.
			startDate = dateNode.getStartDate().toCalendar();
			endDate = dateNode.getEndDate().toCalendar();
		} catch (CJDataValueException e) {
			throw new CoreIntegrityException("Error getting date from schedule", e);
		}

		if (forward) {
			// Set from to schedule start date if from is earlier
			if (from.before(startDate)) {
				// If from lies before the range, it jumps to the start date itself, not the day
				// after. set(year, month, day) leaves from's time-of-day fields unchanged.
				from.set(startDate.get(Calendar.YEAR),
						startDate.get(Calendar.MONTH),
						startDate.get(Calendar.DAY_OF_MONTH));
			} else if (from.before(endDate)) {
				// Inside the range, move one day on; from at or after the end cannot move forward
				// and gives false.
				from.add(Calendar.DAY_OF_YEAR, 1);
			} else {
				return false;
			}
		} else {
			// Set from to schedule end date if from is later
			if (from.after(endDate)) {
				// Mirror of the forward case: jump back to the end date if past it, otherwise step
				// back a day, or give false at or before the start.
				from.set(endDate.get(Calendar.YEAR),
						endDate.get(Calendar.MONTH),
						endDate.get(Calendar.DAY_OF_MONTH));
			} else if (from.after(startDate)) {
				from.add(Calendar.DAY_OF_YEAR, -1);
			} else {
				return false;
			}
		}

		// An empty day set matches nothing; without this check the loop below would never end.
		if (days.isEmpty())
			return false;

		// Walks one day at a time in the search direction until the weekday is in the set.
		// Example: going forward with only Monday allowed and from on Saturday, it steps two days
		// to Monday.
		while (!days.contains(DayOfWeek.getForNum(CJDateContent.getCompatibleDayOfWeek(from))))
			from.add(Calendar.DAY_OF_YEAR, forward ? 1 : -1);

		// The matched day must still lie within the schedule's range
		if (forward)
			return !from.after(endDate);
		else
			return !from.before(startDate);
	}

	@NotNull
	public static SimpleDate getStartDate(@NotNull DatedSchedule node) {
		// Start-date reading and error wrapping are shared with getStartDateRule through
		// getStartCJDateContent.
		return DateUtil.toSimpleDate(getStartCJDateContent(node));
	}

	@NotNull
	public static DateRule getStartDateRule(@NotNull DatedSchedule node) {
		return DateUtil.toDateRule(getStartCJDateContent(node));
	}

	@NotNull
	private static CJDateContent getStartCJDateContent(@NotNull DatedSchedule node)  {
		try {
			return node.getStartDate();
		} catch (CJDataValueException e) {
			throw new CoreIntegrityException("Error getting start date from schedule", e);
		}
	}

	@NotNull
	public static SimpleDate getEndDate(@NotNull DatedSchedule node) {

		try {
			// Same wrapping as the start date, done inline: a bad stored value becomes
			// CoreIntegrityException.
			final CJDateContent cjDate = node.getEndDate();
			return DateUtil.toSimpleDate(cjDate);
		} catch (CJDataValueException e) {
			throw new CoreIntegrityException("Error getting end date from schedule", e);
		}
	}

	public static void setStartDate(@NotNull DatedSchedule node, @NotNull DateRule date) {
		// The rule is converted to stored date content first, and the node is updated only after
		// that.
		final CJDateContent cjDate = DateUtil.toCJDateContent(date);

		node.setStartDate(cjDate);
	}

	public static void setEndDate(@NotNull DatedSchedule node, @NotNull DateRule date) {
		final CJDateContent cjDate = DateUtil.toCJDateContent(date);

		node.setEndDate(cjDate);
	}
}
