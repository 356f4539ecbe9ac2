/*
 * Reads and writes the week-of-month part of a CoreScheduleWildcardNode, and finds calendar days
 * that satisfy both the node's date rule and its week code. Week code 0 means any week, 1 to 5
 * mean a fixed week, and 6 to 9 mean the last through the fourth-to-last week. getWeekRule and
 * setWeekRule translate between these codes and WeekRule values. Each setter rewrites the node's
 * whole wildcard and carries the other half over unchanged.
 */
package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.schedule.impl.ScheduleViewPeriodImpl;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.core.data.CoreScheduleWildcardNode;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

public class WildcardStrategyHelper
{
    // Week-of-month codes used by CoreScheduleWildcardNode for the relative week rules.
    private static final int LAST_WEEK = 6;
    private static final int SECOND_TO_LAST_WEEK = 7;
    private static final int THIRD_TO_LAST_WEEK = 8;
    private static final int FOURTH_TO_LAST_WEEK = 9;

    /**
     * Private, so the class is used only through its static methods.
     */
    private WildcardStrategyHelper()
    {
    }

    /**
     * Moves from to the next day matching the node's date rule and week code, and returns true
     * with from on that day. It returns false once from passes the schedule view bounds or
     * DateUtil finds no further date match; a day whose week does not match makes the loop search
     * again.
     */
    public static boolean updateToNextDay(@NotNull CoreScheduleWildcardNode node, boolean forward, @NotNull Calendar from)
    {
        while (true)
        {
            // Checked on every pass, so repeated week mismatches end once from leaves the view
            // period.
            if (isOutOfRange(forward, from))
                return false;

            // The week tests below read the day of month back from from, so they apply to the day
            // this call lands on.
            boolean foundNext = DateUtil.updateToNextMatchDay(getDate(node), forward, from);

            if (!foundNext)
                return false;

            // For fixed weeks, the 8th gives (8 + 6) / 7 = 2 and the 7th gives 1. For relative
            // codes in a 31-day month, the 25th gives (31 - 25) / 7 = 0 and matches code 6 (last
            // week), while the 24th gives 1 and matches code 7.
            int week = node.getWeekOfMonth();

            if(week == 0)
                return true; //wildcard on week = any week;

            // (x + n - 1)/n is equivalent to Math.ceil(x/n) in Java only if x and n are ints.
            int calWeek = (from.get(Calendar.DAY_OF_MONTH) + 6) / 7;

            // Codes below LAST_WEEK are fixed weeks compared with calWeek; LAST_WEEK and above
            // count whole weeks back from the end of the month.
            if(week < LAST_WEEK)
                if(week == calWeek) //the cal's week of month matches the specified rule. -- FIXED
                    return true;
                else
                    continue;
            else
                //If days = 28+ in a month, the week of month gets messed with towards the end.
                if ((from.getActualMaximum(Calendar.DAY_OF_MONTH) - from.get(Calendar.DAY_OF_MONTH)) / 7 == week - LAST_WEEK)
                    return true;
        }
    }

    /**
     * A forward search stops only after ScheduleViewPeriodImpl.endOfTime and a backward one only
     * before startOfTime, so the bound instants themselves still count as in range.
     */
    private static boolean isOutOfRange( boolean forward, Calendar from ) {
        if (forward) return from.after( ScheduleViewPeriodImpl.endOfTime);
        else return from.before( ScheduleViewPeriodImpl.startOfTime);
    }

    /**
     * Codes 1 to 5, and any code not listed here, map to FIXED.
     */
    public static WeekRule getWeekRule(CoreScheduleWildcardNode node)
    {
        int week = node.getWeekOfMonth();

        if (week == 0)
            return WeekRule.ANY;
        else
            if (week == LAST_WEEK)
                return WeekRule.LAST;
            else if (week == SECOND_TO_LAST_WEEK)
                return WeekRule.SECOND_TO_LAST;
            else if (week == THIRD_TO_LAST_WEEK)
                return WeekRule.THIRD_TO_LAST;
            else if (week == FOURTH_TO_LAST_WEEK)
                return WeekRule.FOURTH_TO_LAST;
            else
                return WeekRule.FIXED;
    }

    public static int getWeekNumber(CoreScheduleWildcardNode node)
    {
        int week = node.getWeekOfMonth();

        // Only codes 0 and 6 are rejected; every other code is returned as stored.
        if (week == 0 || week == LAST_WEEK)
            throw new UnsupportedOperationException("Cannot call getWeekNumber if week has a rule other than FIXED");

        return week;
    }

    public static void setWeekNumber(CoreScheduleWildcardNode node, int weekNum)
    {
        // Only fixed weeks 1 to 5 are accepted; relative weeks are set through setWeekRule.
        if(weekNum < 1 || weekNum > 5)
            throw new IllegalArgumentException("Invalid week \"" + weekNum + "\": only weeks between 1 and 5 (inclusive) are supported");

        // The node's date is kept, and only the week code changes.
        node.setWildcard(node.getDate(), weekNum);
    }

    public static void setWeekRule( CoreScheduleWildcardNode node, WeekRule rule )
    {
        // Stays 0, the any-week code, for every rule other than the four relative ones.
        int week = 0;

        if (rule == WeekRule.LAST)
            week = LAST_WEEK;
        else if (rule == WeekRule.SECOND_TO_LAST)
            week = SECOND_TO_LAST_WEEK;
        else if (rule == WeekRule.THIRD_TO_LAST)
            week = THIRD_TO_LAST_WEEK;
        else if (rule == WeekRule.FOURTH_TO_LAST)
            week = FOURTH_TO_LAST_WEEK;

        node.setWildcard(node.getDate(), week);
   }

    public static DateRule getDate( CoreScheduleWildcardNode node)
    {
        // Converts the node's stored date content into a DateRule; setDate performs the reverse
        // conversion.
        return DateUtil.toDateRule(node.getDate());
    }

    public static void setDate( CoreScheduleWildcardNode node, DateRule date )
    {
        // Keeps the current week code while replacing the date.
        node.setWildcard(DateUtil.toCJDateContent(date), node.getWeekOfMonth());
    }
}
