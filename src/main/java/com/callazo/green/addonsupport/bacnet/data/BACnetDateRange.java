/*
 * Pairs two BACnetDate values into a range that is compared by value.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable BACnetDateRange: a start date and an end date, each of which may hold wildcards.
 * The order of the two dates is not checked.
 */
public final class BACnetDateRange implements BACnetAny {
    @NotNull
    private final BACnetDate startDate;
    @NotNull
    private final BACnetDate endDate;

    /**
     * Both dates are stored as given with no null check, so they must be non-null, because equals
     * and hashCode call methods on them.
     */
    public BACnetDateRange(@NotNull BACnetDate startDate, @NotNull BACnetDate endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @NotNull
    public BACnetDate getStartDate() {
        return startDate;
    }

    @NotNull
    public BACnetDate getEndDate() {
        return endDate;
    }

    @Override
    public String toString() {
        return "BACnetDateRange{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetDateRange that = (BACnetDateRange) o;
        // Two ranges are equal only when both start dates and both end dates are equal, so
        // swapping two different dates makes a different range.
        return startDate.equals(that.startDate) && endDate.equals(that.endDate);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 31 * start + end, so a start hash of 2 and an end hash of 5
        // give 67. Equal ranges therefore get equal hashes.
        int result = startDate.hashCode();
        result = 31 * result + endDate.hashCode();
        return result;
    }
}
