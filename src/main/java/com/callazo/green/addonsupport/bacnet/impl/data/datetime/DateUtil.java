/*
 * Converts between the compact CJDateContent and CJTimeContent field encodings and the rule-based
 * DateRule, TimeRule, SimpleDate and SimpleTime objects and java.util Calendars. In the date
 * encoding, year 0 means any year; month 0 means any, 13 odd and 14 even; day 0 means any day or a
 * day of week, and 32, 33 and 34 mean last, odd and even days. In the time encoding, 255 in a time
 * field means any. toDateRule and toCJDateContent apply these mappings in opposite directions, and
 * the match-day search is delegated to DateRuleResolver.
 */
package com.callazo.green.addonsupport.bacnet.impl.data.datetime;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

public class DateUtil {
    private DateUtil() {
    }

    @NotNull
    public static DateRule toDateRule(@NotNull CJDateContent cjDate) {
        int year = cjDate.year;
        // Year 0 means any year; the 0 is still stored and is hidden by the DateRuleImpl getters.
        YearRule yearRule = YearRule.FIXED;
        if (year == 0)
            yearRule = YearRule.ANY;

        int month = cjDate.month;
        MonthRule monthRule = MonthRule.FIXED;
        if (month == 0)
            monthRule = MonthRule.ANY;
        else if (month == 14)
            monthRule = MonthRule.EVEN;
        else if (month == 13)
            monthRule = MonthRule.ODD;

        // A placeholder of 1 is stored whenever the month is not FIXED; getMonth never exposes it.
        if (monthRule != MonthRule.FIXED)
            month = 1;

        int day = cjDate.day;
        DayOfWeek dow = null;
        DayRule dayRule = DayRule.FIXED;
        // The nested if takes its own else block, so the following else-if chain belongs to the
        // day == 0 test. Day 0 with weekday 0 means any day; day 0 with a weekday means a
        // day-of-week rule.
        if (day == 0)
            if (cjDate.dayOfWeek == 0)
                dayRule = DayRule.ANY;
            else {
                dow = DayOfWeek.getForNum(cjDate.dayOfWeek);
                dayRule = DayRule.DAY_OF_WEEK;
            }
        else if (day == 32)
            dayRule = DayRule.LAST_OF_MONTH;
        else if (day == 34)
            dayRule = DayRule.EVEN_DAY_OF_MONTH;
        else if (day == 33)
            dayRule = DayRule.ODD_DAY_OF_MONTH;

        // Non-fixed day rules store the placeholder day 1.
        if (dayRule != DayRule.FIXED)
            day = 1;

        // A weekday is kept even beside a fixed day; for example day 15 with weekday 3 yields a
        // FIXED day plus a FIXED day-of-week rule.
        if (cjDate.dayOfWeek != 0)
            dow = DayOfWeek.getForNum(cjDate.dayOfWeek);

        return new DateRuleImpl(yearRule, year,
                monthRule, Month.getForNum(month),
                dayRule, day, dow);
    }

    @NotNull
    public static TimeRule toTimeRule(@NotNull CJTimeContent cjTime) {
        int hour = cjTime.hour;
        AnyRule hourRule = AnyRule.FIXED;
        // 255 marks a wildcard; the raw 255 is still passed on as the stored value.
        if (hour == 255)
            hourRule = AnyRule.ANY;

        int minute = cjTime.minute;
        AnyRule minuteRule = AnyRule.FIXED;
        if (minute == 255)
            minuteRule = AnyRule.ANY;

        int second = cjTime.second;
        AnyRule secondRule = AnyRule.FIXED;
        if (second == 255)
            secondRule = AnyRule.ANY;

        int hundred = cjTime.hundred;
        AnyRule hundredRule = AnyRule.FIXED;
        if (hundred == 255)
            hundredRule = AnyRule.ANY;

        return new TimeRuleImpl(hourRule, hour,
                minuteRule, minute,
                secondRule, second,
                hundredRule, hundred);
    }

    public static SimpleDate toSimpleDate(CJDateContent cjDate) {
        // Copies the raw fields without decoding wildcards, so the input is expected to be a fully
        // concrete date.
        return new SimpleDateImpl(cjDate.year, Month.getForNum(cjDate.month), cjDate.day);
    }

    public static SimpleTime toSimpleTime(CJTimeContent cjTime) {
        return new SimpleTimeImpl(cjTime.hour, cjTime.minute, cjTime.second, cjTime.hundred);
    }

    public static CJDateContent toCJDateContent(DateRule rule) {
        int year;
        if (rule.getYearRule() == YearRule.ANY)
            year = 0;
        else
            year = rule.getYear();

        int month;
        if (rule.getMonthRule() == MonthRule.ANY)
            month = 0;
        else if (rule.getMonthRule() == MonthRule.EVEN)
            month = 14;
        else if (rule.getMonthRule() == MonthRule.ODD)
            month = 13;
        else
            month = rule.getMonthNum();

        // Day stays 0 for both ANY and DAY_OF_WEEK; only the weekday distinguishes them.
        int day = 0;
        int dow = 0;
        if (rule.getDayRule() == DayRule.DAY_OF_WEEK)
            dow = rule.getDayOfWeek().getNum();
        else if (rule.getDayRule() == DayRule.LAST_OF_MONTH)
            day = 32;
        else if (rule.getDayRule() == DayRule.EVEN_DAY_OF_MONTH)
            day = 34;
        else if (rule.getDayRule() == DayRule.ODD_DAY_OF_MONTH)
            day = 33;
        else if (rule.getDayRule() != DayRule.ANY)
            day = rule.getDay();

        // A non-simple rule that also fixes a weekday carries it through, for example even months
        // on Mondays.
        if (dow == 0 && !rule.isSimpleDate() && rule.getDayOfWeekRule() == AnyRule.FIXED)
            dow = rule.getDayOfWeek().getNum();

        // For a simple date the weekday is computed from the calendar, so the encoding always
        // carries the weekday matching that date.
        if (rule.isSimpleDate() && dow == 0) {
            Calendar cal = toCalendar(rule.toSimpleDate());
            dow = CJDateContent.getCompatibleDayOfWeek(cal);
        }

        return new CJDateContent(year, month, day, dow);
    }

    // Monday is 1 through Sunday 7
    public static int getDayOfWeek(DateRule rule) {
        // Throws UnsupportedOperationException through rule.getDayOfWeek when no weekday is fixed.
        switch (rule.getDayOfWeek()) {
            case MONDAY:
                return 1;
            case TUESDAY:
                return 2;
            case WEDNESDAY:
                return 3;
            case THURSDAY:
                return 4;
            case FRIDAY:
                return 5;
            case SATURDAY:
                return 6;
            case SUNDAY:
                return 7;
        }
        // Reached only for a weekday value outside the seven cases above.
        throw new IllegalArgumentException("Unexpected day of week (" + rule.getDayOfWeek() + ")");
    }

    public static CJTimeContent toCJTimeContent(Date date) {
        // The Date getters use the default time zone; hundredths are always 0.
        return new CJTimeContent(
                date.getHours(),
                date.getMinutes(),
                date.getSeconds(),
                0
        );
    }

    public static CJTimeContent toCJTimeContent(TimeRule rule) {
        // Each ANY rule is encoded as 255, reversing toTimeRule.
        int hour = (rule.getHourRule() == AnyRule.ANY) ? 255 : rule.getHour();
        int minute = (rule.getMinuteRule() == AnyRule.ANY) ? 255 : rule.getMinute();
        int second = (rule.getSecondRule() == AnyRule.ANY) ? 255 : rule.getSecond();
        int hundred = (rule.getHundredthRule() == AnyRule.ANY) ? 255 : rule.getHundredth();


        return new CJTimeContent(hour, minute, second, hundred);
    }

    public static Calendar toCalendar(SimpleDate date) {
        // GregorianCalendar months are zero-based, so month 3 becomes index 2; the calendar uses
        // the default time zone and locale.
        return new GregorianCalendar(date.getYear(), date.getMonthNum() - 1, date.getDay());
    }

    public static Calendar toCalendar(SimpleDate date, SimpleTime time) {
        // Precision stops at seconds; hundredths from the time are dropped.
        return new GregorianCalendar(date.getYear(), date.getMonthNum() - 1, date.getDay(), time.getHour(), time.getMinute(), time.getSecond());
    }

    public static boolean updateToNextMatchDay(DateRule rule, boolean forward, Calendar calendar) {
        return DateRuleResolver.updateToNextMatchDay(rule, forward, calendar);
    }
}
