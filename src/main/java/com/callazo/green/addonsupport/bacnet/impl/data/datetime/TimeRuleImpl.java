/*
 * Describes a time-of-day pattern in which hour, minute, second and hundredth each carry an
 * AnyRule beside the value, and a value counts only while its rule is FIXED. The value getters
 * throw for non-FIXED fields, and toString, equals and hashCode skip the stored number for those
 * fields. When all four rules are FIXED, toSimpleTime turns the pattern into a SimpleTimeImpl with
 * the same values.
 */
package com.callazo.green.addonsupport.bacnet.impl.data.datetime;

import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRule;

import org.jetbrains.annotations.NotNull;

public class TimeRuleImpl implements TimeRule {
    @NotNull
    private final AnyRule hourRule;
    private final int hour;
    @NotNull
    private final AnyRule minuteRule;
    private final int minute;
    @NotNull
    private final AnyRule secondRule;
    private final int second;
    @NotNull
    private final AnyRule hundredthRule;
    /**
     * Each value field is paired with the rule field above it and is read only while that rule is
     * FIXED.
     */
    private final int hundredth;

    /**
     * Values are stored as given, even beside non-FIXED rules, and no range check is made.
     */
    public TimeRuleImpl(@NotNull AnyRule hourRule, int hour, @NotNull AnyRule minuteRule, int minute,
                        @NotNull AnyRule secondRule, int second, @NotNull AnyRule hundredthRule, int hundredth) {
        this.hourRule = hourRule;
        this.hour = hour;
        this.minuteRule = minuteRule;
        this.minute = minute;
        this.secondRule = secondRule;
        this.second = second;
        this.hundredthRule = hundredthRule;
        this.hundredth = hundredth;
    }

    /**
     * Throws rather than return the stored number, because that number is ignored everywhere else
     * in this class when the rule is not FIXED.
     */
    @Override
    public int getHour() throws UnsupportedOperationException {
        if(hourRule != AnyRule.FIXED)
            throw new UnsupportedOperationException("Cannot call getHour if hour has a rule other than FIXED");

        return hour;
    }

    @Override
    public int getMinute() throws UnsupportedOperationException {
        if(minuteRule != AnyRule.FIXED)
            throw new UnsupportedOperationException("Cannot call getMinute if minute has a rule other than FIXED");

        return minute;
    }

    @Override
    public int getSecond() throws UnsupportedOperationException {
        if(secondRule != AnyRule.FIXED)
            throw new UnsupportedOperationException("Cannot call getSecond if second has a rule other than FIXED");

        return second;
    }

    @Override
    public int getHundredth() throws UnsupportedOperationException {
        if(hundredthRule != AnyRule.FIXED)
            throw new UnsupportedOperationException("Cannot call getHundredth if hundredth has a rule other than FIXED");

        return hundredth;
    }

    @Override
    @NotNull
    public AnyRule getHourRule() {
        return hourRule;
    }

    @Override
    @NotNull
    public AnyRule getMinuteRule() {
        return minuteRule;
    }

    @Override
    @NotNull
    public AnyRule getSecondRule() {
        return secondRule;
    }

    @Override
    @NotNull
    public AnyRule getHundredthRule() {
        return hundredthRule;
    }

    /**
     * One non-FIXED field is enough to make the pattern non-simple.
     */
    @Override
    public boolean isSimpleTime() {
        return hourRule == AnyRule.FIXED &&
                minuteRule == AnyRule.FIXED &&
                secondRule == AnyRule.FIXED &&
                hundredthRule == AnyRule.FIXED;
    }

    @Override
    @NotNull
    public SimpleTime toSimpleTime() throws UnsupportedOperationException {
        // This check runs first so the four getters below cannot throw, because each rule is then
        // known to be FIXED.
        if(!isSimpleTime())
            throw new UnsupportedOperationException("TimeRule (" + this.toString() + ") is not simple and cannot be converted to a SimpleTime");

        return new SimpleTimeImpl(getHour(), getMinute(), getSecond(), getHundredth());
    }

    @Override
    public String toString() {
        // Prints the value for FIXED fields and the rule itself otherwise.
        return "TimeRuleImpl{" +
                "hour=" + (hourRule == AnyRule.FIXED ? hour : hourRule) +
                ", minute=" + (minuteRule == AnyRule.FIXED ? minute : minuteRule) +
                ", second=" + (secondRule == AnyRule.FIXED ? second : secondRule) +
                ", hundredth=" + (hundredthRule == AnyRule.FIXED ? hundredth : hundredthRule) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeRuleImpl timeRule = (TimeRuleImpl) o;

        // For each field the rules must match first, and values are compared only when the rule is
        // FIXED. So two patterns with the same non-FIXED hour rule but stored hours 3 and 7 are
        // still equal.
        if(hourRule != timeRule.hourRule) return false;
        if(hourRule == AnyRule.FIXED && hour != timeRule.hour) return false;

        if(minuteRule != timeRule.minuteRule) return false;
        if(minuteRule == AnyRule.FIXED && minute != timeRule.minute) return false;

        if(secondRule != timeRule.secondRule) return false;
        if(secondRule == AnyRule.FIXED && second != timeRule.second) return false;

        if(hundredthRule != timeRule.hundredthRule) return false;
        //noinspection RedundantIfStatement
        if(hundredthRule == AnyRule.FIXED && hundredth != timeRule.hundredth) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mirrors equals by folding in a value only for FIXED fields, so the equal patterns above
        // also share a hash code.
        int result = hourRule.hashCode();
        if(hourRule == AnyRule.FIXED) result = 31 * result + hour;

        result = 31 * result + minuteRule.hashCode();
        if(minuteRule == AnyRule.FIXED) result = 31 * result + minute;

        result = 31 * result + secondRule.hashCode();
        if(secondRule == AnyRule.FIXED) result = 31 * result + second;

        result = 31 * result + hundredthRule.hashCode();
        if(hundredthRule == AnyRule.FIXED) result = 31 * result + hundredth;

        return result;
    }
}
