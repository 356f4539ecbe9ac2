/*
 * Models a calendar entry as a tagged union: choice names which of four kinds the single data
 * field holds, namely a date, a date range, a week-and-day pattern or an ALC dated-weekly value.
 * Each constructor sets the tag and the payload together. Each typed getter checks the tag before
 * casting, so reading the wrong kind fails with UnsupportedOperationException instead of a
 * ClassCastException.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

public final class BACnetCalendarEntry implements BACnetAny {

    /**
     * Each constant pairs with one constructor and one getter, so adding a kind needs all three.
     */
    public enum Choice {date, dateRange, weekNDay, ALCProprietary}

    @NotNull
    private final Choice choice;
    /**
     * Declared as Object so one field can hold any of the four payload types. Its runtime type
     * always matches choice, because only the constructors assign it.
     */
    @NotNull
    private final Object data;

    /**
     * Defaults to a date entry built by BACnetDate's no-argument constructor, which takes the
     * current date.
     */
    public BACnetCalendarEntry() {
        this(new BACnetDate());
    }

    public BACnetCalendarEntry(@NotNull ALCDatedWeekly datedWeekly) {
        this.choice = Choice.ALCProprietary;
        this.data = datedWeekly;
    }

    public BACnetCalendarEntry(@NotNull BACnetDate date) {
        this.choice = Choice.date;
        this.data = date;
    }

    public BACnetCalendarEntry(@NotNull BACnetDateRange dateRange) {
        this.choice = Choice.dateRange;
        this.data = dateRange;
    }

    public BACnetCalendarEntry(@NotNull BACnetWeekNDay weekNDay) {
        this.choice = Choice.weekNDay;
        this.data = weekNDay;
    }

    @NotNull
    public Choice getChoice() {
        return choice;
    }

    /**
     * For example, an entry made from a BACnetDateRange throws here because its choice is
     * dateRange.
     */
    @NotNull
    public BACnetDate getDate() throws UnsupportedOperationException {
        if (this.choice != Choice.date)
            throw new UnsupportedOperationException("Choice is not of type date, cannot call getDate");
        return (BACnetDate) data;
    }

    @NotNull
    public BACnetDateRange getDateRange() throws UnsupportedOperationException {
        if (this.choice != Choice.dateRange)
            throw new UnsupportedOperationException("Choice is not of type dateRange, cannot call getDateRange");
        return (BACnetDateRange) data;
    }

    @NotNull
    public BACnetWeekNDay getWeekNDay() throws UnsupportedOperationException {
        if (this.choice != Choice.weekNDay)
            throw new UnsupportedOperationException("Choice is not of type weekNDay, cannot call getWeekNDay");
        return (BACnetWeekNDay) data;
    }

    @NotNull
    public ALCDatedWeekly getDatedWeekly() throws UnsupportedOperationException {
        if (this.choice != Choice.ALCProprietary) {
            throw new UnsupportedOperationException("Choice is not of type ALCProprietary, cannot call getDatedWeekly");
        }
        return (ALCDatedWeekly) data;
    }

    @Override
    public String toString() {
        return "BACnetCalendarEntry{" +
                "choice=" + choice +
                ", data=" + data +
                '}';
    }

    /**
     * Two entries are equal only when both the tag and the payload match, with the payloads' own
     * equals deciding the payload part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetCalendarEntry that = (BACnetCalendarEntry) o;

        if (choice != that.choice) return false;
        if (!data.equals(that.data)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = choice.hashCode();
        result = 31 * result + data.hashCode();
        return result;
    }
}
