/*
 * Wraps a DateRule, which the rule's own tests report as either a simple date or not. The Date,
 * Calendar and no-argument constructors build the rule through DateRuleFactory, and the
 * no-argument one uses the current moment. Equality, hashing and the simple and unspecified checks
 * all delegate to the rule.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRuleFactory;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public final class BACnetDate implements BACnetAny {
    @NotNull
    private final DateRule dateRule;

    /**
     * new Date() captures the moment of construction, so each call takes that day's date.
     */
    public BACnetDate() {
        this(new DateRuleFactory().create(new Date()));
    }

    public BACnetDate(@NotNull Date date) {
        this(new DateRuleFactory().create(date));
    }

    public BACnetDate(@NotNull Calendar cal) {
        this(new DateRuleFactory().create(cal));
    }

    public BACnetDate(@NotNull DateRule dateRule) {
        this.dateRule = dateRule;
    }

    @NotNull
    public DateRule getDateRule() {
        return dateRule;
    }

    public boolean isSimpleDate() {
        return dateRule.isSimpleDate();
    }

    public boolean isUnspecifiedDate() {
        return dateRule.isUnspecifiedDate();
    }

    /**
     * Converts through the rule's simple-date form. The throws clause marks that this can fail,
     * and isSimpleDate lets callers check the rule first.
     */
    @NotNull
    public Date asDate() throws UnsupportedOperationException {
        return dateRule.toSimpleDate().toDate();
    }

    @NotNull
    public Calendar asCalendar() throws UnsupportedOperationException {
        return dateRule.toSimpleDate().toCalendar();
    }

    @Override
    public String toString() {
        return "BACnetDate{" +
                "dateRule=" + dateRule +
                '}';
    }

    /**
     * Two dates are equal when their rules are equal, even if they were built from different Date
     * or Calendar inputs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass() && dateRule.equals(((BACnetDate) o).dateRule);
    }

    @Override
    public int hashCode() {
        return dateRule.hashCode();
    }
}
