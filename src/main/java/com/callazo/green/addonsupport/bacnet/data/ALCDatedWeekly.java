package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

/**
 * ALCDatedWeekly is a BACnetAny that consists of a starting and ending date and a collection of boolean values, where
 * true adds this day of the week to the event schedule.
 * The sequence of each boolean value simply refers to a day of the week offset from the first day of the week.
 * So 0 = the first day of the week, 1 = the second day of the week...
 */
public class ALCDatedWeekly implements BACnetAny {

    private final BACnetDate startDate;
    private final BACnetDate endDate;
    /**
     * Bit 0 is the first day of the week, and a true bit adds that day to the schedule.
     */
    private final BACnetBitString daysOfWeek;

    public ALCDatedWeekly() {
        // Start and end both refer to one shared BACnetDate, and the bit string is empty, so no
        // day is set.
        startDate = endDate = new BACnetDate();
        daysOfWeek = new BACnetBitString();
    }

    public ALCDatedWeekly(BACnetDate startDate, BACnetDate endDate, BACnetBitString daysOfWeek) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.daysOfWeek = daysOfWeek;
    }

    public BACnetDate getStartDate() {
        return startDate;
    }

    public BACnetDate getEndDate() {
        return endDate;
    }

    public BACnetBitString getDaysOfWeek() {
        return daysOfWeek;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ALCDatedWeekly)) return false;
        ALCDatedWeekly that = (ALCDatedWeekly) o;
        return Objects.equals(startDate, that.startDate) && Objects.equals(endDate, that.endDate) && Objects.equals(daysOfWeek, that.daysOfWeek);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, endDate, daysOfWeek);
    }

    @Override
    public String toString() {

        // Days print as a string of 1s and 0s, one per day in bit order, for example 0111110.
        return "ALCDatedWeekly{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                ", daysOfWeek=" + daysOfWeek.asBinaryString() +
                '}';
    }
}
