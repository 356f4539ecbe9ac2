/*
 * Moves a Calendar in place to the nearest date that matches a DateRule, strictly after (forward)
 * or strictly before (backward) the calendar's starting instant. The static entry point snapshots
 * the start time and direction into a resolver, then runs day, fixed-field, month and year
 * adjusters in a set order. Each adjuster steps only while the calendar has not yet passed the
 * start or sits on a non-matching value. Finally isAllowed checks every fixed and parity
 * constraint; the method returns false when the result does not match or has not moved, and throws
 * InternalError if it lands on the wrong side of the start.
 */
package com.callazo.green.addonsupport.bacnet.impl.data.datetime;

import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;
import com.callazo.green.common.CJDateContent;

import java.util.Calendar;
import java.util.Date;

public class DateRuleResolver {
    private DateRule rule;
    /**
     * Start instant in epoch milliseconds; every isAdjusted check compares the calendar against
     * this value.
     */
    private long start;
    /**
     * True to search for later dates, false for earlier ones; every adjuster uses it to choose the
     * step sign and whether to snap to the start or end of a month.
     */
    private boolean forward;

    public DateRuleResolver(DateRule rule, long start, boolean forward) {
        this.rule = rule;
        this.start = start;
        this.forward = forward;
    }

    public static boolean updateToNextMatchDay(DateRule rule, boolean forward, Calendar calendar) {
        // Captured before any mutation, since the calendar is changed in place from here on.
        long start = calendar.getTimeInMillis();
        // Prepare to walk forward or backwards from the given date
        // Go one day forward or backward
        DateRuleResolver resolver = new DateRuleResolver(rule, start, forward);
        // The day steps first so the calendar usually moves off the start instant. Fixed fields
        // are then applied, the month is advanced, and fixed fields are applied again because a
        // month step resets the day.
        resolver.adjustDay(calendar);
        resolver.handleFixed(calendar);
        resolver.adjustMonth(calendar);
        resolver.handleFixed(calendar);
        // Do final year adjustment
        resolver.adjustYear(calendar);
        resolver.adjustMonth(calendar);
        resolver.adjustDay(calendar);
        // Not having moved past the start counts as no match, so an instant equal to the start is
        // never returned.
        if (resolver.isAdjusted(calendar)) {
            if (!resolver.isAllowed(calendar))
                return false;
            // If we've moved the wrong way give an exception
            if (forward && start >= calendar.getTimeInMillis())
                throw new InternalError("DateRuleResolver found a matching date that was in the PAST of the given date," +
                        " when a future date was reqested -- Given date: " + new Date(start) +
                        ", DateRule: " + rule +
                        ", Found date: " + calendar.getTime());
            else if (!forward && start <= calendar.getTimeInMillis())
                throw new InternalError("DateRuleResolver found a matching date that was in the FUTURE of the given date," +
                        " when a past date was reqested -- Given date: " + new Date(start) +
                        ", DateRule: " + rule +
                        ", Found date: " + calendar.getTime());
        } else
            return false;

        return true;
    }

    private boolean isAllowed(Calendar calendar) {
        // Only FIXED and DAY_OF_WEEK day rules are checked here; ANY, LAST_OF_MONTH and the parity
        // day rules are trusted to the adjusters.
        switch (rule.getDayRule()) {
            case FIXED:
                if (calendar.get(Calendar.DAY_OF_MONTH) != rule.getDay())
                    return false;
                break;
            case DAY_OF_WEEK:
                if (CJDateContent.getCompatibleDayOfWeek(calendar) != rule.getDayOfWeekNumber())
                    return false;
                break;
        }

        switch (rule.getMonthRule()) {
            case FIXED:
                // Calendar.MONTH is zero-based, so March reads 2 and compares as 3.
                if (calendar.get(Calendar.MONTH) + 1 != rule.getMonthNum())
                    return false;
                break;
            case EVEN:
                if (!isEvenMonth(calendar))
                    return false;
                break;
            case ODD:
                if (isEvenMonth(calendar))
                    return false;
                break;
        }

        if (rule.getYearRule() == YearRule.FIXED && calendar.get(Calendar.YEAR) != rule.getYear())
            return false;
        return true;
    }

    private boolean isAdjusted(Calendar calendar) {
        // The comparison is strict in both directions, so the unchanged start instant never counts
        // as adjusted.
        if (forward)
            return start < calendar.getTimeInMillis();
        else
            return start > calendar.getTimeInMillis();
    }

    private void handleFixed(Calendar calendar) {
        // When the year is forced, the month and day that are not fixed are reset to the first
        // (forward) or last (backward) of the year, so the search covers that whole year from the
        // correct end.
        if (rule.getYearRule() == YearRule.FIXED && calendar.get(Calendar.YEAR) != rule.getYear()) {
            calendar.set(Calendar.YEAR, rule.getYear());
            if (rule.getMonthRule() != MonthRule.FIXED) {
                calendar.set(Calendar.MONTH, forward ? calendar.getActualMinimum(Calendar.MONTH) : calendar.getActualMaximum(Calendar.MONTH));
                if (rule.getDayRule() != DayRule.FIXED)
                    calendar.set(Calendar.DAY_OF_MONTH, forward ? calendar.getActualMinimum(Calendar.DAY_OF_MONTH) : calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        }
        // A forced month likewise resets a non-fixed day to the month's first or last day.
        if (rule.getMonthRule() == MonthRule.FIXED && calendar.get(Calendar.MONTH) + 1 != rule.getMonthNum()) {
            calendar.set(Calendar.MONTH, rule.getMonthNum() - 1);
            if (rule.getDayRule() != DayRule.FIXED)
                calendar.set(Calendar.DAY_OF_MONTH, forward ? calendar.getActualMinimum(Calendar.DAY_OF_MONTH) : calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        if (rule.getDayRule() == DayRule.FIXED) {
            calendar.set(Calendar.DAY_OF_MONTH, rule.getDay());
        }
    }


    private void adjustYear(Calendar calendar) {
        switch (rule.getYearRule()) {
            case ANY:
                if (!isAdjusted(calendar)) {
                    doYearAdjustment(calendar, 1);
                }
                break;
            case FIXED:
                // NOOP
                // handled by handleFixed()
                break;
        }
    }

    private void doYearAdjustment(Calendar calendar, int amount) {
        // The year step is applied first, and then a non-fixed month is moved to January (forward)
        // or December (backward). For example, forward from May (MONTH 4) gives monthAmount 0-4 =
        // -4, landing on January. Backward from May gives 4-11 = -7, which doMonthAdjustment
        // negates to +7, landing on December.
        calendar.add(Calendar.YEAR, forward ? amount : -amount);
        // Make sure the month is proper
        if (rule.getMonthRule() != MonthRule.FIXED) {
            int monthAmount;
            if (forward) {
                // Set month to min if forward
                monthAmount = calendar.getActualMinimum(Calendar.MONTH) -
                        calendar.get(Calendar.MONTH);
            } else {
                // Set to max if backward
                monthAmount = calendar.get(Calendar.MONTH) -
                        calendar.getActualMaximum(Calendar.MONTH);
            }
            // Going through doMonthAdjustment also realigns the day to the new month.
            doMonthAdjustment(calendar, monthAmount);
        }
    }

    private void adjustMonth(Calendar calendar) {
        switch (rule.getMonthRule()) {
            case EVEN: {
                // Verify we have moved and are in an even month
                if (!(isAdjusted(calendar) && isEvenMonth(calendar))) {
                    // If on an odd month add 1, if on an even month add 2
                    doMonthAdjustment(calendar, isEvenMonth(calendar) ? 2 : 1);
                }
                break;
            }
            case ODD: {
                // Verify we have moved and are in an odd month
                if (!(isAdjusted(calendar) && !isEvenMonth(calendar))) {
                    // If on an odd month add 2, if on an even month add 1
                    doMonthAdjustment(calendar, isEvenMonth(calendar) ? 1 : 2);
                }
                break;
            }
            case ANY: {
                // Advances a single month only if the day step has not yet carried the calendar
                // past the start.
                if (!isAdjusted(calendar)) {
                    doMonthAdjustment(calendar, 1);
                }
                break;
            }
            case FIXED: {
                // NOOP
                // handled by handleFixed()
                break;
            }
        }
    }

    private boolean isEvenMonth(Calendar calendar) {
        // MONTH index 1 is February, so a non-zero remainder marks the even calendar months 2, 4,
        // ... 12.
        return calendar.get(Calendar.MONTH) % 2 != 0;
    }

    private void doMonthAdjustment(Calendar calendar, int amount) {
        // A FIXED day keeps its value across the step. When the landed month is too short for it
        // (for example day 31 landing in April), the month is rolled further, by 2 under EVEN or
        // ODD rules so the parity holds.
        calendar.add(Calendar.MONTH, forward ? amount : -amount);
        // Make sure the day is proper
        if (rule.getDayRule() == DayRule.FIXED) {
            int day = rule.getDay();
            // Series doesn't occur on every month so we need to adjust by 1 more if the month only occurs on EVEN or ODD months
            int iterAmount = (rule.getMonthRule() == MonthRule.EVEN || rule.getMonthRule() == MonthRule.ODD) ? 2 : 1;
            while (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < day) {
                // Short month
                // Roll over the the next month(s)
                calendar.roll(Calendar.MONTH, forward ? iterAmount : -iterAmount);
            }
        } else {
            // Non-fixed days snap to the first (forward) or last (backward) day, so the following
            // day adjusters scan the whole new month.
            calendar.set(Calendar.DAY_OF_MONTH, forward ?
                    calendar.getActualMinimum(Calendar.DAY_OF_MONTH) :
                    calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            );
        }
    }

    private void adjustDay(Calendar calendar) {
        switch (rule.getDayRule()) {
            case ANY: {
                if (!isAdjusted(calendar)) {
                    // DAY_OF_YEAR arithmetic carries across month and year ends.
                    calendar.add(Calendar.DAY_OF_YEAR, forward ? 1 : -1);
                }
                break;
            }
            case DAY_OF_WEEK: {
                // Steps at least once unless the calendar has already moved and is on the wanted
                // weekday. Weekdays use CJDateContent numbering so they compare directly with the
                // rule's day-of-week number.
                if (!(isAdjusted(calendar) &&
                            CJDateContent.getCompatibleDayOfWeek(calendar) == rule.getDayOfWeekNumber())
                        ) {
                    do {
                        calendar.add(Calendar.DAY_OF_YEAR, forward ? 1 : -1);
                    } while (CJDateContent.getCompatibleDayOfWeek(calendar) != rule.getDayOfWeekNumber());
                }
                break;
            }
            case FIXED: {
                // NOOP
                // handled by handleFixed()
                break;
            }
            case LAST_OF_MONTH: {
                // Snaps to the month's last day unconditionally, whether or not the calendar has
                // already moved.
                int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, lastDay);
                break;
            }
            case EVEN_DAY_OF_MONTH: {
                // Verify we have moved and are on an even day
                if (!(isAdjusted(calendar) && isEvenDay(calendar))) {
                    // Step one day at a time until on an even day
                    do {
                        calendar.add(Calendar.DAY_OF_YEAR, forward ? 1 : -1);
                    } while (!isEvenDay(calendar));
                }
                break;
            }
            case ODD_DAY_OF_MONTH: {
                // Verify we have moved and are on an odd day
                if (!(isAdjusted(calendar) && !isEvenDay(calendar))) {
                    // Step one day at a time until on an odd day
                    do {
                        calendar.add(Calendar.DAY_OF_YEAR, forward ? 1 : -1);
                    } while (isEvenDay(calendar));
                }
                break;
            }
        }
    }

    private boolean isEvenDay(Calendar calendar) {
        // DAY_OF_MONTH is one-based, so the 2nd, 4th and so on count as even.
        return calendar.get(Calendar.DAY_OF_MONTH) % 2 == 0;
    }
}
