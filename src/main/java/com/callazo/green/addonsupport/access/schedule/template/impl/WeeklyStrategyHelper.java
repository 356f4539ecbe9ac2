/*
 * Translates weekday sets between three forms: the DayOfWeek EnumSet used by callers, the indexed
 * day flags of a DailySchedule node, and the bits string given to a new weekly schedule. Setters
 * that take a node build a fresh set and write all eight flags, replacing what was there. Setters
 * that take an EnumSet clear it and refill it in place. updateToNextDay walks a calendar one day
 * at a time to the next date a weekly node applies to.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.schedule.impl.ScheduleViewPeriodImpl;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;
import com.callazo.green.core.data.DailySchedule;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class WeeklyStrategyHelper {
    private WeeklyStrategyHelper() {
    }

    /**
     * Changes the calendar in place and returns true with it on the first matching date strictly
     * past the start. The range test runs on the date before each step, so the loop can end at
     * most one day beyond the boundary. That test is also what ends the search when the node flags
     * no weekday.
     */
    public static boolean updateToNextDay(@NotNull CoreScheduleWeeklyNode node, boolean forward, @NotNull Calendar calendar) {
        // Step the date one day forward or backward (controlled by the forward flag)
        // until the node applies to it or the date leaves the schedulable range
        do {
            if (isOutOfRange(forward, calendar)) return false;
            calendar.add(Calendar.DAY_OF_YEAR, forward ? 1 : -1);
        } while (!node.appliesToDate(calendar));

        return true;
    }

    private static boolean isOutOfRange(boolean forward, Calendar calendar) {
        // The comparisons are strict, so the startOfTime and endOfTime days themselves still count
        // as in range.
        return forward ? calendar.after(ScheduleViewPeriodImpl.endOfTime) : calendar.before(ScheduleViewPeriodImpl.startOfTime);
    }

    private static void processDaysOfWeekNums(Collection<DayOfWeek> days, int... daysOfWeekNums) {
        // Adding into a set means a repeated number adds its day only once.
        for (int daysOfWeekNum : daysOfWeekNums)
            days.add(DayOfWeek.getForNum(daysOfWeekNum));
    }

    public static void setDaysOfWeek(@NotNull DailySchedule node, int... daysOfWeekNums) {
        // A fresh set on each call means the node's flags reflect only this input, never a merge
        // with earlier days.
        EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        processDaysOfWeekNums(days, daysOfWeekNums);
        saveInDatabase(node, days);
    }

    public static void setDaysOfWeek(@NotNull DailySchedule node, @NotNull DayOfWeek... daysOfWeek) {
        EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        days.addAll(Arrays.asList(daysOfWeek));
        saveInDatabase(node, days);
    }

    public static void setDaysOfWeek(@NotNull DailySchedule node, @NotNull Collection<DayOfWeek> daysOfWeek) {
        EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        days.addAll(daysOfWeek);
        saveInDatabase(node, days);
    }

    // The node indexes days 1 (Monday) through 7 (Sunday); index 0 is unused
    private static void saveInDatabase(@NotNull DailySchedule node, @NotNull EnumSet<DayOfWeek> days) {
        // Index 0 is written false on every save, so all eight flags are set each time.
        node.setDayRepresented(0, false);
        node.setDayRepresented(1, days.contains(DayOfWeek.MONDAY));
        node.setDayRepresented(2, days.contains(DayOfWeek.TUESDAY));
        node.setDayRepresented(3, days.contains(DayOfWeek.WEDNESDAY));
        node.setDayRepresented(4, days.contains(DayOfWeek.THURSDAY));
        node.setDayRepresented(5, days.contains(DayOfWeek.FRIDAY));
        node.setDayRepresented(6, days.contains(DayOfWeek.SATURDAY));
        node.setDayRepresented(7, days.contains(DayOfWeek.SUNDAY));
    }

    public static void setDaysOfWeek(@NotNull EnumSet<DayOfWeek> days, int... daysOfWeekNums) {
        // Clearing first makes this a replacement while keeping the same set object, which a
        // caller holding the set in a final field relies on.
        days.clear();
        processDaysOfWeekNums(days, daysOfWeekNums);
    }

    public static void setDaysOfWeek(@NotNull EnumSet<DayOfWeek> days, @NotNull DayOfWeek... daysOfWeek) {
        days.clear();
        days.addAll(Arrays.asList(daysOfWeek));
    }

    public static void setDaysOfWeek(@NotNull EnumSet<DayOfWeek> days, @NotNull Collection<DayOfWeek> daysOfWeek) {
        days.clear();
        days.addAll(daysOfWeek);
    }

    @NotNull
    public static EnumSet<DayOfWeek> getDaysOfWeek(@NotNull DailySchedule node) {
        // Only indexes 1 to 7 are read, so index 0 never affects the result; a node with no flags
        // yields an empty set.
        EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        if (node.isDayRepresented(1)) days.add(DayOfWeek.MONDAY);
        if (node.isDayRepresented(2)) days.add(DayOfWeek.TUESDAY);
        if (node.isDayRepresented(3)) days.add(DayOfWeek.WEDNESDAY);
        if (node.isDayRepresented(4)) days.add(DayOfWeek.THURSDAY);
        if (node.isDayRepresented(5)) days.add(DayOfWeek.FRIDAY);
        if (node.isDayRepresented(6)) days.add(DayOfWeek.SATURDAY);
        if (node.isDayRepresented(7)) days.add(DayOfWeek.SUNDAY);

        return days;
    }

    @NotNull
    public static EnumSet<DayOfWeek> getDaysOfWeek(@NotNull EnumSet<DayOfWeek> days) {
        // EnumSet.copyOf accepts an empty EnumSet too, and the copy keeps the caller's set from
        // being changed through the result.
        return EnumSet.copyOf(days);
    }

    @NotNull
    public static String convertToBits(@NotNull EnumSet<DayOfWeek> days) {
        // Produces eight characters in node flag order, with the unused leading position included;
        // Saturday and Sunday give 00000011, and an empty set gives 00000000.
        return "0" +
                (days.contains(DayOfWeek.MONDAY) ? "1" : "0") +
                (days.contains(DayOfWeek.TUESDAY) ? "1" : "0") +
                (days.contains(DayOfWeek.WEDNESDAY) ? "1" : "0") +
                (days.contains(DayOfWeek.THURSDAY) ? "1" : "0") +
                (days.contains(DayOfWeek.FRIDAY) ? "1" : "0") +
                (days.contains(DayOfWeek.SATURDAY) ? "1" : "0") +
                (days.contains(DayOfWeek.SUNDAY) ? "1" : "0");
    }
}
