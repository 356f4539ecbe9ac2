/*
 * Holds an immutable date pattern in which year, month and day each carry a rule (FIXED or a
 * pattern such as ANY, EVEN or LAST_OF_MONTH), together with an optional day of week. The
 * day-of-week rule is not passed in; the constructor derives it from whether a day of week was
 * given. The getters for concrete values throw UnsupportedOperationException unless their rule is
 * FIXED, so stored values behind other rules stay hidden. equals and hashCode look only at the
 * values that the current rules make meaningful.
 */
package com.callazo.green.addonsupport.bacnet.impl.data.datetime;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleDate;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateRuleImpl implements DateRule {
    @NotNull
    private final YearRule yearRule;
    /**
     * Read only when yearRule is FIXED; under other rules this holds whatever the caller passed,
     * which DateUtil.toDateRule leaves as 0.
     */
    private final int year;
    @NotNull
    private final MonthRule monthRule;
    /**
     * Under non-FIXED month rules DateUtil.toDateRule stores January here as a placeholder, which
     * getMonth never exposes.
     */
    @NotNull
    private final Month month;
    @NotNull
    private final DayRule dayRule;
    /**
     * Under non-FIXED day rules DateUtil.toDateRule stores 1 here as a placeholder.
     */
    private final int day;
    @NotNull
    private final AnyRule dayOfWeekRule;
    @Nullable
    private final DayOfWeek dayOfWeek;

    public DateRuleImpl(@NotNull YearRule yearRule, int year,
                        @NotNull MonthRule monthRule, @NotNull Month month,
                        @NotNull DayRule dayRule, int day,
                        @Nullable DayOfWeek dayOfWeek) {
        this.yearRule = yearRule;
        this.year = year;
        this.monthRule = monthRule;
        this.month = month;
        this.dayRule = dayRule;
        this.day = day;
        this.dayOfWeek = dayOfWeek;

        // A null day of week means any weekday matches; any non-null value fixes it.
        dayOfWeekRule = dayOfWeek == null ? AnyRule.ANY : AnyRule.FIXED;
        // A DAY_OF_WEEK day rule needs an actual weekday to match; this is only checked when
        // assertions are enabled.
        assert dayRule != DayRule.DAY_OF_WEEK || dayOfWeek != null;
    }

    @Override
    public int getYear() {
        if (yearRule != YearRule.FIXED)
            throw new UnsupportedOperationException("Cannot call getYear if year has a rule other than FIXED");
        return year;
    }

    @NotNull
    @Override
    public Month getMonth() {
        if (monthRule != MonthRule.FIXED)
            throw new UnsupportedOperationException("Cannot call getMonth if month has a rule other than FIXED");
        return month;
    }

    @Override
    public int getMonthNum() {
        if (monthRule != MonthRule.FIXED)
            throw new UnsupportedOperationException("Cannot call getMonthNum if month has a rule other than FIXED");
        return month.getNum();
    }

    @Override
    public int getDay() {
        if (dayRule != DayRule.FIXED)
            throw new UnsupportedOperationException("Cannot call getDay if day has a rule other than FIXED");
        return day;
    }

    @NotNull
    @Override
    public DayOfWeek getDayOfWeek() throws UnsupportedOperationException {
        if (dayOfWeekRule != AnyRule.FIXED)
            throw new UnsupportedOperationException("Cannot call getDayOfWeek if dow has a rule other than FIXED");
        // Holds by construction, since FIXED is only chosen when dayOfWeek is non-null.
        assert dayOfWeek != null;
        return dayOfWeek;
    }

    @Override
    public int getDayOfWeekNumber() throws UnsupportedOperationException {
        // Inherits the exception from getDayOfWeek when no weekday is fixed.
        return getDayOfWeek().getNum();
    }

    @NotNull
    @Override
    public YearRule getYearRule() {
        return yearRule;
    }

    @NotNull
    @Override
    public MonthRule getMonthRule() {
        return monthRule;
    }

    @NotNull
    @Override
    public DayRule getDayRule() {
        return dayRule;
    }

    @NotNull
    @Override
    public AnyRule getDayOfWeekRule() {
        return dayOfWeekRule;
    }

    @Override
    public boolean isSimpleDate() {
        // The day-of-week rule is ignored here, so a simple date may still carry a fixed weekday.
        return yearRule == YearRule.FIXED && monthRule == MonthRule.FIXED && dayRule == DayRule.FIXED;
    }

    @Override
    public boolean isUnspecifiedDate() {
        // All four rules must be ANY; a fixed weekday alone makes the date specified.
        return yearRule == YearRule.ANY && monthRule == MonthRule.ANY && dayRule == DayRule.ANY && dayOfWeekRule == AnyRule.ANY;
    }

    @NotNull
    @Override
    public SimpleDate toSimpleDate() throws UnsupportedOperationException {
        if (!isSimpleDate())
            throw new UnsupportedOperationException("DateRule (" + toString() + ") is not simple and cannot be converted to a SimpleDate");
        // Reads the fields directly, which is valid because all three rules were just checked as
        // FIXED.
        return new SimpleDateImpl(year, month, day);
    }

    @Override
    public String toString() {
        // Each part prints its concrete value when FIXED and the rule name otherwise, for example
        // year=ANY, month=MARCH.
        return "DateRuleImpl{" +
                "year=" + (yearRule == YearRule.FIXED ? year : yearRule) +
                ", month=" + (monthRule == MonthRule.FIXED ? month : monthRule) +
                ", day=" + (dayRule == DayRule.FIXED ? day : dayRule) +
                ", dow=" + (dayOfWeekRule == AnyRule.FIXED ? dayOfWeek : dayOfWeekRule) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DateRuleImpl dateRule = (DateRuleImpl) o;

        // Rules must match exactly, and stored values are compared only where the rule makes them
        // meaningful, so two ANY-year rules holding different placeholder years are still equal.
        if (yearRule != dateRule.yearRule) return false;
        if (yearRule == YearRule.FIXED && year != dateRule.year) return false;
        if (dayRule != dateRule.dayRule) return false;
        if (dayRule == DayRule.FIXED && day != dateRule.day) return false;
        // Under DAY_OF_WEEK the weekday is the day constraint itself, so it is compared here even
        // though the derived rule check below would also catch it.
        if (dayRule == DayRule.DAY_OF_WEEK && dayOfWeek != dateRule.dayOfWeek) return false;
        if (monthRule != dateRule.monthRule) return false;
        if (monthRule == MonthRule.FIXED && month != dateRule.month) return false;
        if (dayOfWeekRule != dateRule.dayOfWeekRule) return false;
        if (dayOfWeekRule == AnyRule.FIXED && dayOfWeek != dateRule.dayOfWeek) return false;


        return true;
    }

    @Override
    public int hashCode() {
        // Folds in only values that equals also compares under the same rules, so equal rules
        // always hash alike; a fixed weekday under a non-DAY_OF_WEEK day rule is left out, which
        // only widens collisions.
        int result = yearRule.hashCode();
        if (yearRule == YearRule.FIXED)
            result = 31 * result + year;
        result = 31 * result + monthRule.hashCode();
        if (monthRule == MonthRule.FIXED)
            result = 31 * result + month.hashCode();
        result = 31 * result + dayRule.hashCode();
        if (dayRule == DayRule.FIXED)
            result = 31 * result + day;
        if (dayRule == DayRule.DAY_OF_WEEK)
            result = 31 * result + (dayOfWeek != null ? dayOfWeek.hashCode() : 0);
        return result;
    }
}
